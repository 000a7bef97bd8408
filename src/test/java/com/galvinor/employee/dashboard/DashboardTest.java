/*
 * Runs the employee app's main screen under Robolectric against the stub HTTP server held in the
 * inherited `server` field. Each test first edits the server's tables, then launches the app from
 * its splash screen as a user would. It waits for background work by polling the list of requests
 * the server has recorded, then checks views, dialogs, started intents and broadcasts. The request
 * list only grows within a test, so `open` and `waitLoaded` take the total number of dashboard
 * loads expected so far, not the number for one launch. Later steps in a test rely on the state
 * earlier steps left on the server and in the activity.
 */
package com.galvinor.employee.dashboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.db.chart.model.ChartSet;
import com.db.chart.view.LineChartView;
import com.galvinor.employee.AppHarness;
import com.galvinor.employee.R;
import com.galvinor.employee.activity.*;
import com.galvinor.employee.activity.ijintidakmasuk.IjinTidakMasuk;
import com.galvinor.employee.activity.jadwalshift.JadwalShift;
import com.galvinor.employee.activity.jamkerja.JamKerja;
import com.galvinor.employee.activity.konfirmasi.Konfirmasi;
import com.galvinor.employee.activity.login.LandingPage;
import com.galvinor.employee.activity.pengaturan.PengaturanAkun;
import com.galvinor.employee.activity.riwayatkehadiran.RiwayatKehadiran;
import com.galvinor.employee.activity.terlambat.Terlambat;
import com.galvinor.employee.activity.tidakmasuk.TidakMasuk;
import com.galvinor.employee.activity.tukarshift.TukarShift;
import com.galvinor.employee.inheriten.TabBadgeView;
import com.galvinor.employee.intenthelper.PhotoView;
import com.galvinor.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

/** J7 dashboard load and refresh, J8 update check, J9 swap badge, J10 photo viewer, J11 navigation. */
public class DashboardTest extends AppHarness {
    /**
     * Read once when the class loads. Tests append a time to it to build a log's timestamp, and
     * its characters from index 8 on are compared with the chart's label for today.
     */
    private static final String TODAY = StubServer.date(0);
    /**
     * The latest-log card's three text views, in the order `shows` expects: direction, time,
     * reason.
     */
    private static final int[] CARD = {R.id.absen_masukkeluar, R.id.absen_waktu, R.id.absen_alasan};

    /** The device's part: Play services and the Play Store installed, signed by Google as the library checks. */
    @Before
    public void playServicesInstalled() throws Exception {
        installPlayServices();
    }

    /** Signs andi in and opens the app from the launcher, as a user would; waits for the first load. */
    private static MainActivity launch() throws Exception {
        // The splash reaches `MainActivity` only while a login is stored; the last test shows it
        // going on to the landing page once the login is gone.
        signIn("andi", "andi1234");
        return open(1);
    }

    /**
     * `loads` is a running total: a second launch in the same test must pass 2, because the first
     * launch's dashboard request is still in the log.
     */
    private static MainActivity open(int loads) {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        grantRequestedPermissions(splash);
        // Advances the main looper's virtual clock by one second, so whatever the splash scheduled
        // within that time runs before `next` looks for the activity it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        MainActivity main = next(splash, MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitLoaded(main, loads);
        return main;
    }

    /**
     * The request count alone is met as soon as the GET arrives, before its answer is applied.
     * This helper treats the swipe layout being enabled again as the end of the load.
     */
    private static void waitLoaded(MainActivity main, int loads) {
        waitUntil("dashboard load " + loads, () -> count("GET /v321/dashboard-pegawai") >= loads
                && main.findViewById(R.id.swipe).isEnabled());
    }

    /** A pull on the dashboard. */
    private static void refresh(MainActivity main) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(main.findViewById(R.id.swipe), "mListener")).onRefresh();
    }

    /** Picasso's dispatcher threads alive, one for each image loader not shut down. */
    private static long imageLoaders() {
        // Counts threads by exact name across the whole JVM. Loaders left by earlier activities in
        // the same test are included, so the value is only used as a before and after comparison.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    private static int count(String request) {
        // Exact string match: a request whose path has anything appended, such as a query or a
        // longer path, is not counted.
        return Collections.frequency(requests(), request);
    }

    /**
     * Pairs ids and texts by index. Extra texts are ignored, and fewer texts than ids throws an
     * `ArrayIndexOutOfBoundsException`.
     */
    private static void shows(Activity activity, int[] ids, String... texts) {
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], text(activity.getWindow().getDecorView(), ids[i]));
        }
    }

    /**
     * Throws if the id is absent under `root` or the view is not a `TextView`.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Another of andi's logs of today, like the seed's one; answers its id. */
    private static int addLog(String waktu, String masukKeluar, String alasan) throws Exception {
        // Copies row 1 through its string form, so the new row keeps row 1's other fields while
        // the `put` calls leave row 1 itself unchanged. `insert` hands back the stored row with
        // its assigned id.
        return server.insert("logabsen", new JSONObject(server.find("logabsen", "id", 1).toString())
                .put("waktu", TODAY + " " + waktu).put("masukkeluar", masukKeluar).put("alasan", alasan)).getInt("id");
    }

    @Test
    public void dashboardShowsTheMonthComputedByTheServerAndRefreshes() throws Exception {
        // andi's month is only today (Pagi, 06:00-14:00): in 20 minutes late, out 30 minutes over
        server.table("jadwal").removeIf(r -> r.optInt("idpegawai") == 11 && !TODAY.equals(r.optString("tanggal")));
        // Together with the schedule trim above, this leaves only today's entries for employee 11,
        // so every monthly figure comes from one day.
        server.table("logabsen").removeIf(r -> r.optInt("idpegawai") == 11 && !r.optString("waktu").startsWith(TODAY));
        // Moves log 1 to 06:20, 20 minutes after the 06:00 start: one late arrival of 20 minutes.
        server.find("logabsen", "id", 1).put("waktu", TODAY + " 06:20:00");
        // Out at 14:30, 30 minutes after the 14:00 end. Worked time 06:20 to 14:30 is 490 minutes:
        // shown as "8:10" and "8.2 jam", and 490 / 60 = 8.17 on the chart.
        int keluar = addLog("14:30:00", "k", "Lembur");
        // A one-day holiday three days ahead; it should appear among the coming holidays.
        server.insert("harilibur", new JSONObject().put("idperusahaan", 1).put("tanggalawal", StubServer.date(3))
                .put("tanggalakhir", StubServer.date(3)).put("keterangan", "Libur Daerah"));
        // Both rows above were changed before launch, so the first dashboard load already reflects
        // them.
        MainActivity main = launch();

        // rank 3: budi and citra came in late for less time
        shows(main, new int[]{R.id.nama, R.id.atribut, R.id.persen_kehadiran, R.id.posisi_peringkat, R.id.jumlah_terlambat,
                R.id.jumlah_tidakmasuk, R.id.jumlah_jamkerja, R.id.sisacuti, R.id.masuk_kerja, R.id.lama_kerja, R.id.terlambat,
                R.id.pulang_awal, R.id.lamalembur}, "Andi Pratama", "Operator Produksi", "100 %", "3", "1", "0", "8:10", "12",
                "1 hari", "8.2 jam", "1 kali (20 menit)", "0 kali (0 detik)", "30 menit");
        assertEquals(View.VISIBLE, main.findViewById(R.id.inputaktifitasharian).getVisibility());

        // today's timeline: the last event in the card, the earlier ones below
        shows(main, CARD, "Keluar", "14:30:00", "Lembur");
        // The timeline holds only the earlier events; with two logs today it has one row, the
        // 06:20 check-in.
        TableLayout timeline = main.findViewById(R.id.list_absen_hari_ini);
        assertEquals(1, timeline.getChildCount());
        assertEquals("Masuk", text(timeline.getChildAt(0), R.id.masukKeluar));
        assertTrue(text(timeline.getChildAt(0), R.id.waktu).endsWith("06:20:00"));

        // the chart: one point per day of the month, today's hours of work and of lateness
        ChartSet kerja = ((LineChartView) main.findViewById(R.id.chart1)).getData().get(0);
        ChartSet telat = ((LineChartView) main.findViewById(R.id.chart1)).getData().get(1);
        // Chart index 0 is day 1, so today's point sits at index day - 1, and the set has one
        // entry per day of the month.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), kerja.size());
        assertEquals(TODAY.substring(8), kerja.getLabel(day - 1));
        assertEquals(8.17f, kerja.getValue(day - 1), 0.001f);
        // Lateness in hours: 20 / 60 = 0.33.
        assertEquals(0.33f, telat.getValue(day - 1), 0.001f);

        // the coming holidays, soonest first (the past one is left out); a tap expands the table
        TableLayout holidays = main.findViewById(R.id.harilibur);
        assertEquals(7, holidays.getChildCount());
        assertEquals("Libur Daerah", ((TextView) holidays.getChildAt(3)).getText().toString());
        assertEquals("Libur Hari Raya", ((TextView) holidays.getChildAt(6)).getText().toString());
        // One collapsed height in pixels; the first tap doubles it and the second tap restores it.
        int row = (int) main.getResources().getDimension(R.dimen.umum_100dp);
        holidays.performClick();
        assertEquals(2 * row, holidays.getLayoutParams().height);
        holidays.performClick();
        assertEquals(row, holidays.getLayoutParams().height);

        // Waits until three images are fetched: the 14:30 log's thumbnail, shown in the card,
        // exactly once; the employee photo's thumbnail; and the company logo exactly once.
        waitUntil("the photos", () -> count("GET /v321/logabsen/" + keluar + "/1/_thumb") == 1
                && count("GET /v321/pegawai/foto/_thumb") >= 1 && count("GET /v321/perusahaan/logo/employee_app") == 1);

        // a check-in made after the load shows after a pull to refresh, whose image loaders replace the first load's
        long loaders = imageLoaders();
        // An empty reason, which the card shows as "-".
        int id = addLog("15:05:00", "m", "");
        refresh(main);
        // 2 is cumulative: the launch made the first load and the pull the second.
        waitLoaded(main, 2);
        shows(main, CARD, "Masuk", "15:05:00", "-");
        // The 06:20 and 14:30 logs now both sit below the card.
        assertEquals(2, timeline.getChildCount());
        waitUntil("the new photo", () -> count("GET /v321/logabsen/" + id + "/1/_thumb") == 1);
        // The thread count falling back to its earlier level shows the first load's loaders were
        // shut down, not left running beside the new ones.
        waitUntil("the first load's loaders to end", () -> imageLoaders() <= loaders);
    }

    @Test
    public void updateDialogOnlyForAnOlderVersion() throws Exception {
        MainActivity main = launch();
        // Reads the activity's private task field so the test can wait for it without knowing its
        // timing.
        AsyncTask<?, ?, ?> check = ReflectionHelpers.getField(main, "updateCheckTask");
        waitUntil("the update check", () -> check.getStatus() == AsyncTask.Status.FINISHED);
        // The request path carries the app's own version.
        assertEquals(1, count("GET /v321/etc/versi/employee/3.2.1"));
        assertNull(ShadowDialog.getLatestDialog());

        // "3.10.0" sorts before "3.2.1" as text, so the dialog appearing shows the versions are
        // compared part by part as numbers. "harusupdate" set to "y" makes the update forced.
        server.insert("versi", new JSONObject().put("versi", "3.10.0").put("harusupdate", "y").put("keterangan", "Perbaikan absen"));
        // A second launch, so the cumulative dashboard count is 2.
        MainActivity again = open(2);
        waitUntil("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tersedia versi baru 3.10.0\n\nPerbaikan absen", text(dialog.getWindow().getDecorView(), android.R.id.message));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.galvinor.employee", shadowOf(again).getNextStartedActivity().getDataString());
        assertTrue(dialog.isShowing());   // a forced update stays until the app is closed
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the posted work from the negative click, after which the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void swapBadgeShowsTheServersCount() throws Exception {
        // Registers a launcher receiver for the badge broadcast action, so the package manager
        // resolves the broadcast that `launcherBadge` later reads.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.android.launcher3";
        launcher.activityInfo.name = "com.android.launcher3.BadgeReceiver";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        MainActivity main = launch();
        View swap = main.findViewById(R.id.tomboltukarshift);
        // The badge is the second child of the swap button's parent.
        TabBadgeView badge = (TabBadgeView) ((ViewGroup) swap.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());   // budi's request waits for andi
        // `launcherBadge` reads the last broadcast that carries a count.
        assertEquals(1, launcherBadge());

        // A waiting request from employee 13 to employee 11, which raises the pending count from 1
        // to 2.
        server.insert("jadwalshifttukar", new JSONObject().put("idperusahaan", 1).put("idpegawai_a", 13).put("idpegawai_b", 11)
                .put("status", "w").put("waktu", TODAY + " 08:00:00"));
        swap.performClick();
        ShadowActivity.IntentForResult tukar = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TukarShift.class.getName(), tukar.intent.getComponent().getClassName());
        // Even a cancelled return from the swap screen makes the dashboard fetch the count again.
        shadowOf(main).receiveResult(tukar.intent, Activity.RESULT_CANCELED, null);
        waitUntil("the new count", () -> "2".equals(badge.getText().toString()));
        // Only one count request was made, on the return, so the launch's figure of 1 came without
        // this endpoint.
        assertEquals(1, count("GET /v321/jadwalshifttukar/frompegawai/getjumlah"));
        assertEquals(2, launcherBadge());

        // Marks every request to employee 11 as "a", leaving none waiting, so the next count is 0
        // and the badge hides.
        for (JSONObject r : server.select("jadwalshifttukar", "idpegawai_b", 11)) {
            r.put("status", "a");
        }
        swap.performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitUntil("no requests left", () -> badge.getVisibility() != View.VISIBLE);
        assertEquals(0, launcherBadge());
    }

    /**
     * Returns the count from the last broadcast that has the extra, defaulting to -1. It throws a
     * `NullPointerException` if no broadcast carried one.
     */
    private static int launcherBadge() {
        Intent last = null;
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            last = i.hasExtra("badge_count") ? i : last;
        }
        return last.getIntExtra("badge_count", -1);
    }

    @Test
    public void photoViewLoadsTheImageItWasGiven() throws Exception {
        MainActivity main = launch();
        // Opens the full image of log 1: the URL has no "_thumb" suffix.
        main.findViewById(R.id.foto_absen).performClick();
        PhotoView photo = next(main, PhotoView.class);
        assertEquals(server.base + "/v321/logabsen/1/1", photo.getIntent().getStringExtra("alamat"));
        assertEquals("Andi Pratama", photo.getSupportActionBar().getTitle());
        ImageView image = photo.findViewById(R.id.foto);
        // the server's 32 px image in place of the placeholder
        waitUntil("the full photo", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));   // Picasso hands results over after a delay
            // A width of 32 is the server's picture; any other drawable is still the placeholder.
            return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 32;
        });
        // The full image is fetched once, not again on each poll.
        assertEquals(1, count("GET /v321/logabsen/1/1"));
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        MainActivity main = launch();
        int[] ids = {R.id.terlambat_dash, R.id.tidakmasuk_dash, R.id.jamkerja_dash, R.id.civ_riwayatabsen, R.id.civ_konfirmasi,
                R.id.civ_ijin_tidak_masuk, R.id.tomboljadwalshift, R.id.inputaktifitasharian, R.id.setting_account};
        Class<?>[] screens = {Terlambat.class, TidakMasuk.class, JamKerja.class, RiwayatKehadiran.class, Konfirmasi.class,
                IjinTidakMasuk.class, JadwalShift.class, InputAktivitasHarian.class, PengaturanAkun.class};
        // Each click starts one activity, and the next started activity is taken in that order, so
        // ids and screens must stay aligned by index.
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // The settings screen is started for a result, so it also waits in the for-result queue,
        // with request code 101 and the employee's name.
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, settings.requestCode);
        assertEquals("Andi Pratama", settings.intent.getStringExtra("nama"));
        // An OK result from settings makes the dashboard go to the landing page and finish.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);   // logged out there
        next(main, LandingPage.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void errorAnswerShowsItsMessageAndAnEndedSessionLogsOut() throws Exception {
        // Marks employee 11 as inactive; the dashboard's error answer carries the message shown in
        // the dialog below.
        server.find("pegawai", "id", 11).put("aktif", "t");
        MainActivity main = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Akun pegawai tidak aktif", text(dialog.getWindow().getDecorView(), android.R.id.message));

        // Clears the flag so the next load fails only on the token.
        server.find("pegawai", "id", 11).remove("aktif");
        server.endTokens(11);   // the stored token is no longer known: 401
        refresh(main);
        // The 401 answer still counts as a dashboard request, and the swipe is enabled again
        // afterwards.
        waitLoaded(main, 2);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.umum_alert_loginulang), text(dialog.getWindow().getDecorView(), android.R.id.message));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted work from the dialog click, which starts the splash.
        shadowOf(Looper.getMainLooper()).idle();
        SplashScreen splash = next(main, SplashScreen.class);   // the login is gone: on to the landing page
        // Gives the splash its second of virtual time, after which it starts the landing page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        next(splash, LandingPage.class);
    }
}
