/*
 * Drives the app's first screens under Robolectric with no stored login. SplashScreen must show
 * its version label, ask for permissions and, once they are granted, start LandingPage at exactly
 * the one-second mark. A denied permission must leave the last request in place, and LandingPage
 * must page through three slides and route its two buttons. Each test builds its activity with
 * setup(), then moves the main looper's clock by hand, so posted work runs only when the test
 * allows it.
 */
package com.galvinor.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.galvinor.employee.activity.SplashScreen;
import com.galvinor.employee.activity.login.ForgetPassword;
import com.galvinor.employee.activity.login.LandingPage;
import com.galvinor.employee.activity.login.Login;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** J1 launch without a stored login, J2 the intro slides and their two routes. */
public class LaunchTest extends AppHarness {

    @Test
    public void splashAsksPermissionsThenOpensLandingPage() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals("Versi 3.2.1", ((TextView) splash.findViewById(R.id.versi)).getText().toString());

        grantRequestedPermissions(splash);
        // Idling 999 ms starts nothing and one more millisecond starts LandingPage, so the
        // hand-off is pinned to a delay of exactly 1000 ms of looper time; a shorter or longer
        // delay fails one of the two checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        next(splash, LandingPage.class);
    }

    @Test
    public void aDeniedPermissionIsNotAskedAgainAtOnce() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowActivity.PermissionsRequest camera = shadowOf(splash).getLastRequestedPermission();
        // Only a denial is answered here, and afterwards the shadow's last request must be the
        // very same object, so the denial must not lead to a new permission request.
        splash.onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(camera, shadowOf(splash).getLastRequestedPermission());
    }

    @Test
    public void landingPagePagesSlidesAndRoutes() {
        LandingPage landing = Robolectric.buildActivity(LandingPage.class).setup().get();
        ViewPager pager = landing.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        String[] headers = {"Absensi di Genggaman", "Ajukan dengan Mudah", "Terhubung dengan Web"};
        for (int i = 0; i < 3; i++) {
            // Jumping without animation and then idling lets the pager lay out the page just
            // reached before that page's header is read from child i.
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            TextView header = pager.getChildAt(i).findViewById(R.id.keteranganHeader);
            assertEquals(headers[i], header.getText().toString());
        }

        landing.findViewById(R.id.btnLogin).performClick();
        // The login button starts Login for a result with request code 100, unlike the
        // forgot-password button, whose plain start is checked through next.
        ShadowActivity.IntentForResult login = shadowOf(landing).getNextStartedActivityForResult();
        assertEquals(Login.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(100, login.requestCode);
        landing.findViewById(R.id.btnForgetPwd).performClick();
        next(landing, ForgetPassword.class);
    }
}
