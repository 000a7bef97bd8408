/*
 * Application class that sets up crash reporting and multidex for the process and keeps a static
 * handle on the main activity. Crash reports go through ACRA as JSON POSTs, using the
 * employee.acra system property as the report URL when set and otherwise the formUri declared in
 * @ReportsCrashes, with the HTTPS key store supplied by MyKeyStoreFactory. initDisplaySize stores
 * the given MainActivity and reads the default display's width and height, using Display.getSize
 * on API 13 and later and getWidth/getHeight before that.
 */
package com.galvinor.employee.helper;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.view.Display;
import android.view.WindowManager;

import com.galvinor.employee.activity.MainActivity;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.HttpSender;

@ReportsCrashes(
        formUri = "https://203.0.113.104:9321/v321/etc/crashreport/employee",
        httpMethod = HttpSender.Method.POST,
        reportType = HttpSender.Type.JSON,
        keyStoreFactoryClass = MyKeyStoreFactory.class
)
public class App extends Application {

    @SuppressLint("StaticFieldLeak")
    public static MainActivity mainActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Reading the annotation at runtime keeps the default report URL declared in one place.
        ACRA.init(this, new ConfigurationBuilder(this).setFormUri(System.getProperty("employee.acra", App.class.getAnnotation(ReportsCrashes.class).formUri())));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing multidex here, before onCreate, loads the secondary dex files before any
        // class in them is needed.
        MultiDex.install(base);
    }

    public static void initDisplaySize(MainActivity mainActivity) {
        App.mainActivity = mainActivity;
        int width, height;
        Display display;
        WindowManager mWindowManager = (WindowManager)
                mainActivity.getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        assert mWindowManager != null;
        display = mWindowManager.getDefaultDisplay();
        // Same version split as the height step below: getSize exists from API 13, older devices
        // use the older getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();
        }

        mWindowManager = (WindowManager) App.mainActivity.getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        assert mWindowManager != null;
        display = mWindowManager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
        } else {
            height = display.getHeight();
        }
    }
}
