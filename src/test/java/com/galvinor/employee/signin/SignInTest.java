/*
 * Tests signing in, recovering a password, fetching keys at launch and refreshing tokens, driven
 * through the real screens against the stub server. login and post call the server's login
 * endpoint directly over OkHttp, outside the app, so a test can check which password the server
 * accepts at that moment. loggedIn opens and closes its own database handle on each call, which
 * lets it be polled inside waits. Tests that begin signed in call the harness's signIn and then
 * blank the stored keys with saveKeys, which forces the launch path to fetch them again.
 */
package com.galvinor.employee.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvinor.employee.AppHarness;
import com.galvinor.employee.R;
import com.galvinor.employee.activity.MainActivity;
import com.galvinor.employee.activity.SplashScreen;
import com.galvinor.employee.activity.login.ForgetPassword;
import com.galvinor.employee.activity.login.LandingPage;
import com.galvinor.employee.activity.login.Login;
import com.galvinor.employee.database.EmployeeDatabase;
import com.galvinor.employee.prefs.KeyPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

/** J3 log in, J4 forgotten password, J1's key fetch, J6 token refresh and forced re-login. */
public class SignInTest extends AppHarness {

    /**
     * Returns only the status field of the answer; the tests compare it with "OK" or "error".
     */
    private static String login(String username, String password) throws Exception {
        JSONObject answer = new JSONObject(post("/auth/pegawai/login", new JSONObject().put("username", username).put("password", password)));
        return answer.getString("status");
    }

    private static String post(String path, JSONObject body) throws Exception {
        // The server base comes from the employee.api system property, and the body is sent as a
        // JSON string.
        okhttp3.Response response = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(System.getProperty("employee.api") + path)
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), body.toString())).build()).execute();
        return response.body().string();
    }

    /** Waits for the dialog with that message (ApiClient's progress dialog comes first). */
    private static void waitForDialog(String message) {
        // Matching the message text, not just the latest dialog, skips ApiClient's progress dialog
        // and any dialog still showing from an earlier step.
        waitUntil("dialog " + message, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
            return dialog != null && dialog.isShowing() && text != null && message.equals(text.getText().toString());
        });
    }

    private static boolean loggedIn() {
        EmployeeDatabase db = new EmployeeDatabase(app());
        db.open();
        boolean in = db.isLoggedIn();
        // Closing the handle each time keeps repeated polling from piling up open databases.
        db.close();
        return in;
    }

    @Test
    public void logInStoresLoginAndKeysThenDashboardOpens() {
        LandingPage landing = Robolectric.buildActivity(LandingPage.class).setup().get();
        landing.findViewById(R.id.btnLogin).performClick();
        // Landing starts Login for result; that intent is handed back with Login's result later.
        ShadowActivity.IntentForResult started = shadowOf(landing).getNextStartedActivityForResult();
        Login login = Robolectric.buildActivity(Login.class, started.intent).setup().get();

        ((EditText) login.findViewById(R.id.username)).setText("andi");
        ((EditText) login.findViewById(R.id.password)).setText("salah");
        login.findViewById(R.id.btnLanjut).performClick();
        waitForDialog("Nama pengguna atau kata sandi salah");
        // A wrong password leaves no login in the local database.
        assertFalse(loggedIn());

        ((EditText) login.findViewById(R.id.password)).setText("andi1234");
        login.findViewById(R.id.btnLanjut).performClick();
        waitUntil("login to finish", login::isFinishing);
        assertTrue(loggedIn());
        // The key and IV stored after login must equal the values the stub server hands out.
        assertEquals("4f1c2a9b7e3d5c80", KeyPrefs.getIv(app()));
        assertEquals("9a7c3e1f5b2d4c6e8a0b1c2d3e4f5a6b", KeyPrefs.getKey(app()));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Handing Login's result back to the landing page makes it start the dashboard.
        shadowOf(landing).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void forgottenPasswordInThreeSteps() throws Exception {
        ForgetPassword screen = Robolectric.buildActivity(ForgetPassword.class).setup().get();
        ((EditText) screen.findViewById(R.id.username)).setText("andi");
        screen.findViewById(R.id.btnLanjut).performClick();
        // The second form shows once the username is accepted; the real code is then read from the
        // server record.
        waitUntil("step 2", () -> screen.findViewById(R.id.step2_form).getVisibility() == View.VISIBLE);
        String code = server.find("pegawai", "username", "andi").getString("kodeverifikasi");

        ((EditText) screen.findViewById(R.id.kode_verifikasi)).setText("000000".equals(code) ? "111111" : "000000");
        ((EditText) screen.findViewById(R.id.password_baru)).setText("baru5678");
        screen.findViewById(R.id.btnLanjut).performClick();
        waitForDialog("Kode verifikasi salah");
        // A failed verification leaves the old password working.
        assertEquals("OK", login("andi", "andi1234"));

        // Dismissing the error dialog lets waitForDialog see the next dialog rather than this one
        // still showing.
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) screen.findViewById(R.id.kode_verifikasi)).setText(code);
        screen.findViewById(R.id.btnLanjut).performClick();
        waitForDialog(app().getString(R.string.forgetpwd_alert_sukses_keterangan));
        // After a successful reset the old password is refused and only the new one works.
        assertEquals("error", login("andi", "andi1234"));
        assertEquals("OK", login("andi", "baru5678"));

        // step 3: a user who already has a code sends it with the user name
        ForgetPassword again = Robolectric.buildActivity(ForgetPassword.class).setup().get();
        again.findViewById(R.id.btnLanjut).performClick();   // nothing typed: stays, nothing sent
        assertEquals(View.VISIBLE, again.findViewById(R.id.step1_form).getVisibility());
        ((EditText) again.findViewById(R.id.username)).setText("budi");
        again.findViewById(R.id.btnLanjut).performClick();
        // Sending the username makes the server give budi a code.
        waitUntil("code for budi", () -> server.find("pegawai", "username", "budi").has("kodeverifikasi"));
        // Going back and choosing the has-code link shows the alternate fields used below.
        again.findViewById(R.id.btnKembali).performClick();
        again.findViewById(R.id.punya_kode_verifikasi).performClick();
        ((EditText) again.findViewById(R.id.username_alt)).setText("budi");
        ((EditText) again.findViewById(R.id.kode_verifikasi_alt)).setText(server.find("pegawai", "username", "budi").getString("kodeverifikasi"));
        ((EditText) again.findViewById(R.id.password_baru_alt)).setText("budi0000");
        again.findViewById(R.id.btnLanjut).performClick();
        // Polls the server record until the alternate form's request has stored the new password.
        waitUntil("budi's new password", () -> "budi0000".equals(server.find("pegawai", "username", "budi").optString("password")));
        assertEquals("OK", login("budi", "budi0000"));
    }

    @Test
    public void launchWithLoginButNoKeysFetchesThem() throws Exception {
        signIn("andi", "andi1234");
        // Blank key and IV make the splash screen treat the keys as missing.
        KeyPrefs.saveKeys(app(), "", "");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Granting the requested permissions lets the splash screen go on to its key request.
        grantRequestedPermissions(splash);
        waitUntil("keys", () -> !KeyPrefs.getKey(app()).isEmpty());
        assertEquals("4f1c2a9b7e3d5c80", KeyPrefs.getIv(app()));
        // Once the keys are stored, the splash screen opens the dashboard.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // a session the server no longer knows: the error dialog closes the app
        server.endTokens(11);
        KeyPrefs.saveKeys(app(), "", "");
        SplashScreen second = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitForDialog("Unauthorized");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's click finish the activity before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
        // The keys stay blank after the refused request.
        assertEquals("", KeyPrefs.getKey(app()));
    }

    @Test
    public void expiredTokenIsRefreshedAndAFailedRefreshSendsBackToLogin() throws Exception {
        signIn("andi", "andi1234");
        KeyPrefs.saveKeys(app(), "", "");
        EmployeeDatabase db = new EmployeeDatabase(app());
        db.open();
        // The refresh token is read before launch, so a different one afterwards shows the refresh
        // rotated it.
        String oldRefresh = db.getRefreshTokenOnly();
        db.close();
        // Expiring access tokens makes the splash screen's first call fail and go through the
        // refresh endpoint.
        server.expireAccessTokens();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        grantRequestedPermissions(splash);
        waitUntil("keys after refresh", () -> !KeyPrefs.getKey(app()).isEmpty());
        db.open();
        assertNotEquals(oldRefresh, db.getRefreshTokenOnly());
        db.close();
        assertTrue(requests().contains("POST /v321/auth/pegawai/refresh"));

        // the refresh token is used up elsewhere: the dashboard's call cannot refresh
        server.expireAccessTokens();
        db.open();
        // Marking the current refresh token as used makes the dashboard's refresh fail.
        server.useRefreshToken(db.getRefreshTokenOnly());
        db.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the main looper clock by 200 ms so delayed tasks posted by the dashboard run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitUntil("logged out", () -> !loggedIn());
        waitUntil("back to LandingPage", () -> {
            // peek rather than get keeps the intent in place while the condition is polled.
            Intent i = shadowOf(main).peekNextStartedActivity();
            return i != null && LandingPage.class.getName().equals(i.getComponent().getClassName());
        });
    }

    @Test
    public void refreshRefusedWithAnErrorAnswerIsNotAskedAgainAndAgain() throws Exception {
        signIn("andi", "andi1234");
        server.find("pegawai", "username", "andi").put("aktif", "t");   // the account was made inactive
        server.expireAccessTokens();
        Robolectric.buildActivity(MainActivity.class).setup();
        // An error answer from refresh shows the network error dialog.
        waitForDialog(app().getString(R.string.umum_label_alertnetworkerror));
        // Exactly one refresh request: an error answer is not followed by another attempt, and the
        // login is kept.
        assertEquals(1, Collections.frequency(requests(), "POST /v321/auth/pegawai/refresh"));
        assertTrue(loggedIn());
    }
}
