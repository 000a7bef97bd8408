package com.galvinor.employee;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;

import com.galvinor.employee.database.EmployeeDatabase;
import com.galvinor.employee.prefs.KeyPrefs;
import com.galvinor.stub.StubServer;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** What every test of the app shares: the stub server, waiting for the app's work, a stored login. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.get();
    }

    @Before
    public void resetServer() {
        server.reset();
    }

    /** Lets this test's background work answer here, so that none of it lands in the next test's app. */
    @After
    public void letBackgroundWorkEnd() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil("the app's background work", () -> pool.getActiveCount() == 0);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the server has been asked so far ("GET /v321/..."), copied while its threads can't add to it. */
    protected static List<String> requests() {
        synchronized (server) {
            return new ArrayList<>(server.log);
        }
    }

    /** Runs the main looper, its clock going on as the real one does, until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The activity the given one started last, brought up as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Grants what SplashScreen asks for, one request at a time, as a user tapping "allow". */
    protected static void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest answered = null;
        for (int i = 0; i < 5; i++) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null || request == answered) {
                return;
            }
            answered = request;
            shadowOf(activity).getNextStartedActivity();   // the system's permission dialog
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** The device's part: Play services and the Play Store installed, signed by Google as the library checks. */
    protected static void installPlayServices() throws Exception {
        Object certificate = ((Object[]) ReflectionHelpers.getStaticField(Class.forName("com.google.android.gms.common.zzd$zzd"), "zzafK"))[0];
        Method bytes = Class.forName("com.google.android.gms.common.zzd$zza").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[]{new Signature((byte[]) bytes.invoke(certificate))};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(app().getPackageManager()).installPackage(info);
        }
    }

    /** Logs the employee in against the server and stores it as Login and the dashboard do. */
    protected static void signIn(String username, String password) throws Exception {
        JSONObject pegawai = server.find("pegawai", "username", username);
        JSONObject answer = server.issueTokens(pegawai.getInt("id"), new JSONObject());
        EmployeeDatabase db = new EmployeeDatabase(app());
        db.open();
        db.insertPegawai(pegawai.getInt("idperusahaan"), answer.getString("accesstoken"), answer.getString("refreshtoken"));
        db.updatePegawai(pegawai.getString("nama"), pegawai.getString("id"));
        db.close();
        KeyPrefs.saveKeys(app(), pegawai.getString("iv"), pegawai.getString("key"));
    }
}
