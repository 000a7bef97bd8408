package com.galvinor.employee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.galvinor.employee.activity.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app as its launcher icon would (README, "Start"): the stub server is up, SplashScreen
 * is launched, the user allows each permission, and the first screen is printed and saved.
 * Run it with: mvn -q test -Dtest=StartApp (a stored login is not kept between runs).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHarness {

    @Test
    public void start() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity front = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        grantRequestedPermissions(front);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent started;
        while ((started = shadowOf(front).getNextStartedActivity()) != null) {
            front = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        View root = front.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + front.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("In front: " + front.getClass().getName() + " (picture: " + out + ")");
    }
}
