/*
 * Exercises the app's background work against the stub server: the GPS tracker service, push-token
 * registration, incoming push messages and crash reporting. Before each test, Play services are
 * marked as installed. Each test then either launches the app through SplashScreen with a stored
 * login or signs in and drives a service directly. Started services are not run on their own here,
 * so startedService takes a recorded service start, checks its class, then creates and starts it.
 * Asynchronous results are awaited with waitUntil or by moving the main looper's clock, then read
 * back from the server's tables, its request log, the local database and the notification manager.
 */
package com.galvinor.employee.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.galvinor.employee.AppHarness;
import com.galvinor.employee.R;
import com.galvinor.employee.activity.MainActivity;
import com.galvinor.employee.activity.SplashScreen;
import com.galvinor.employee.database.EmployeeDatabase;
import com.galvinor.employee.firebase.IDService;
import com.galvinor.employee.firebase.MessagingService;
import com.galvinor.employee.helper.App;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.trackerhelper.GpsService;
import com.galvinor.stub.StubServer;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** J13 location tracker, J14 push-token registration, J15 push messages, J16 crash reports. */
public class BackgroundTest extends AppHarness {

    /** The device's part: Play services and the Play Store installed, signed by Google as the library checks. */
    @Before
    public void playServicesInstalled() throws Exception {
        // Runs before every test in this class, including those that never launch the app.
        installPlayServices();
    }

    /** Opens the app from the launcher with andi's login stored, as a user would. */
    private static void launch() throws Exception {
        // Signing in first stores the login, so SplashScreen routes to MainActivity rather than
        // LandingPage; the 1000 ms idle fires its delayed hand-off, and the extra 100 ms runs what
        // was posted after it.
        signIn("andi", "andi1234");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        grantRequestedPermissions(splash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        next(splash, MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The system's part: brings up the service the app asked to start last. */
    private static <T extends android.app.Service> ServiceController<T> startedService(Class<T> expected) {
        // The start request is taken off the shadow application's queue, so a second call sees the
        // next recorded start; startCommand(0, 1) then delivers that same intent with start id 1.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(expected, intent).create().startCommand(0, 1);
    }

    private static int trackerLogs() {
        // Opens and closes the app's own database on each call, so a waitUntil condition can poll
        // the row count repeatedly.
        EmployeeDatabase db = new EmployeeDatabase(app());
        db.open();
        Cursor cursor = db.getTrackerLogs();
        int n = cursor.getCount();
        cursor.close();
        db.close();
        return n;
    }

    @Test
    public void trackerStoresAFixSendsItAndStopsWhenTheServerTurnsItOff() throws Exception {
        launch();
        // The service must have gone to the foreground with notification id 100, and it must
        // register itself as a location listener, which the test waits for rather than assuming it
        // is done on start.
        GpsService service = startedService(GpsService.class).get();
        assertEquals(100, shadowOf(service).getLastForegroundNotificationId());
        LocationManager lm = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        waitUntil("location updates asked", () -> shadowOf(lm).getLocationUpdateListeners().contains(service));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.2088);
        fix.setLongitude(106.8456);
        fix.setTime(System.currentTimeMillis());
        // A simulated GPS fix must be stored locally at once, as exactly one tracker log row,
        // before anything is sent.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, trackerLogs());

        // the next round, 5 minutes on (the server's interval): the point is sent, then deleted
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // After five minutes of looper time the round runs, but the send may finish later, so the
        // test polls until the local row is gone and then expects one server point with the same
        // coordinates to within 1e-9.
        waitUntil("point sent and deleted", () -> trackerLogs() == 0);
        List<JSONObject> points = server.select("trackerpoint", "idpegawai", 11);
        assertEquals(1, points.size());
        assertEquals(-6.2088, points.get(0).getDouble("lat"), 1e-9);
        assertEquals(106.8456, points.get(0).getDouble("lon"), 1e-9);

        // the server turns tracking off: the next round stops the service
        server.find("tracker", "idpegawai", 11).put("status", "off");
        // Another five-minute round reads the status that was changed on the server; the stop is
        // polled for because it may complete after the idle returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitUntil("tracker stopped", () -> shadowOf(service).isStoppedBySelf());

        // on again, but the setting has expired: the tracker stops at its first check
        server.find("tracker", "idpegawai", 11).put("status", "on").put("expired", StubServer.date(-1) + " 17:00:00");
        // StubServer.date(-1) with 17:00:00 puts the expiry on the previous day, so any time today
        // is past it; the app's helper starts the service again, and the new instance must stop
        // itself at its first check.
        AppUtils.startGpsService(app());
        GpsService again = startedService(GpsService.class).get();
        waitUntil("expired tracker stopped", () -> shadowOf(again).isStoppedBySelf());
    }

    @Test
    public void pushTokenReachesTheServerAndTheCompanyTopicIsSubscribed() throws Exception {
        launch();
        // The token comes from the same Firebase instance the app uses; the server's row for id 11
        // must end up holding it in gcmid, and a topic named pegawai_1 must be subscribed.
        String token = FirebaseInstanceId.getInstance().getToken();
        waitUntil("token stored", () -> token.equals(server.find("pegawai", "id", 11).optString("gcmid")));
        waitUntil("topic", () -> FirebaseMessaging.getInstance().getSubscribedTopics().contains("pegawai_1"));

        // the push service hands out a new token: it reaches the server the same way
        app().getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE).edit().putString("token", "token-baru").commit();
        Robolectric.buildService(IDService.class).create().startCommand(0, 1);
        waitUntil("new token stored", () -> "token-baru".equals(server.find("pegawai", "id", 11).optString("gcmid")));
    }

    private static Notification push(String cmd, String msg) {
        // The intent carries the MESSAGING_EVENT action with cmd and msg extras and goes straight
        // to the messaging service; every command checked here is expected to post under
        // notification id 0, so getNotification(0) returns the latest one.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("sender", "server").putExtra("cmd", cmd).putExtra("msg", msg);
        Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing title or text into the word null, so a failed assertion
        // shows a readable value instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void eachPushCommandPostsItsNotification() throws Exception {
        signIn("andi", "andi1234");
        // The message is split on |: the first and third fields select the two title strings
        // joined with ": ", and the last field, Cuti tahunan, becomes the body.
        Notification n = push("konfirmasi", "ijintidakmasuk|4|a|Cuti tahunan");
        assertEquals(app().getString(R.string.notifikasi_ijintidakmasuk) + ": " + app().getString(R.string.notifikasi_ijintidakmasuk_a), title(n));
        assertEquals("Cuti tahunan", text(n));

        n = push("tukarshift_konfirmasi", "Budi Santoso");
        assertEquals(app().getString(R.string.tukarshift_notification_title), title(n));
        assertEquals(app().getString(R.string.tukarshift_notification_message) + " Budi Santoso", text(n));

        // A date|result message: approve selects the accepted title, and the date is appended to
        // the accepted message.
        n = push("tukarshift_status", "2024-03-07|approve");
        assertEquals(app().getString(R.string.tukarshift_notification_title_diterima), title(n));
        assertEquals(app().getString(R.string.tukarshift_notification_message_diterima) + " 2024-03-07", text(n));

        // a check-in: the photo of log 1 from the server as the round icon, and the tracker starts
        push("info_absen_masuk", "1|m|20240307081530");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The check-in notification is posted asynchronously, so the test polls until notification
        // 0 carries the check-in title instead of the previous notification's.
        waitUntil("check-in notification", () -> {
            Notification last = shadowOf(nm).getNotification(0);
            return app().getString(R.string.umum_label_masuk).equals(title(last));
        });
        n = shadowOf(nm).getNotification(0);
        // From the time field 20240307081530, only the tail " 2024, 08:15:30" is checked, leaving
        // the formatted day and month unchecked.
        assertTrue(text(n).endsWith(" 2024, 08:15:30"));
        assertNotNull(n.getLargeIcon());
        assertTrue(requests().contains("GET /v321/logabsen/1"));
        // The check-in also starts the tracker service, which must be the next recorded service
        // start.
        assertEquals(GpsService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void crashReportReachesTheServer() throws Exception {
        // a new process, as on a device: Robolectric keeps ACRA's statics from earlier tests, so App sets it up again
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        ((App) app()).onCreate();

        // With ACRA set up again, handling an exception must queue SenderService; starting it
        // sends the report, and the server's crashreport table must receive the stack trace and
        // the app's version name.
        ACRA.getErrorReporter().handleException(new IllegalStateException("uji laporan"));
        startedService(SenderService.class);
        waitUntil("report stored", () -> !server.table("crashreport").isEmpty());
        JSONObject report = server.table("crashreport").get(0);
        assertTrue(report.getString("STACK_TRACE").contains("uji laporan"));
        assertEquals("3.2.1", report.getString("APP_VERSION_NAME"));
    }
}
