/*
 * Tests the attendance history screen and its two request forms against the stub server, driving
 * the app as a user would and then checking the rows the server stored. `open` signs in and builds
 * the history screen directly, waiting for its first page. `rowMenu` taps a row's menu and waits
 * for both a fresh dashboard request and the popup, because the menu's items depend on that
 * answer. `choose` clicks a popup item by title. Request forms are built from the intent the
 * history started; `reloadsOnResult` then hands their result back and waits for the list to be
 * fetched again.
 */
package com.galvinor.employee.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galvinor.employee.AppHarness;
import com.galvinor.employee.R;
import com.galvinor.employee.activity.riwayatkehadiran.RiwayatKehadiran;
import com.galvinor.employee.activity.riwayatkehadiran.RiwayatKehadiran_Detail;
import com.galvinor.employee.activity.riwayatkehadiran.RiwayatKehadiran_PengajuanFlag;
import com.galvinor.employee.activity.riwayatkehadiran.RiwayatKehadiran_PengajuanLupaAbsen;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.intenthelper.PhotoView;
import com.galvinor.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/** J35 the attendance history and a log's detail, J36 a flag request, J37 a forgotten check-in; their rules. */
public class HistoryTest extends AppHarness {

    @Test
    public void historyShowsTheServersLogsPagedAndOpensPhotoAndDetail() throws Exception {
        // Adds 40 check-outs, 31 to 70 days back, so the employee has more logs than one page
        // holds.
        for (int i = 1; i <= 40; i++) {   // older logs, so the history has a second page
            server.insert("logabsen", new JSONObject().put("idpegawai", 11).put("waktu", StubServer.date(-30 - i) + " 08:00:00")
                    .put("masukkeluar", "k").put("mesin", "Mesin Gudang").put("alasan", "").put("flag", "")
                    .put("flagketerangan", "").put("status", "v").put("terhitungkerja", "y"));
        }
        // Counts all of employee 11's logs, the 40 just added and those already present; after the
        // second page the list must hold exactly this many.
        int logs = server.select("logabsen", "idpegawai", 11).size();
        RiwayatKehadiran history = open("andi");
        ListView list = history.findViewById(R.id.list);
        // One page is 50 rows.
        assertEquals(50, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);   // today's check-in, the newest
        assertEquals("Andi Pratama", text(first, R.id.nama_pegawai));
        assertEquals("Absen Masuk", text(first, R.id.masukkeluar));
        // The actual text is the failure message, so a mismatch shows what was displayed.
        assertTrue(text(first, R.id.tanggal), text(first, R.id.tanggal).endsWith(", 05:58:00"));
        assertEquals("Mesin Lobi", text(first, R.id.mesin));
        // Binds the first check-out among the 50 rows into a view of its own and discards it;
        // `getAsInt` throws if there is none.
        list.getAdapter().getView(IntStream.range(0, 50).filter(i -> row(list, i).getValue("masukkeluar").equals("k")).findFirst().getAsInt(), null, list);
        assertEquals(ContextCompat.getColor(history, R.color.warna_masuk),   // a check-out bound later leaves this badge's colour
                ((GradientDrawable) first.findViewById(R.id.masukkeluar).getBackground()).getColor().getDefaultColor());

        // The last row's time is the cursor for the next page.
        String last = row(list, 49).getValue("waktu");
        list.setSelection(49);
        waitUntil("the second page", () -> list.getAdapter().getCount() == logs);
        // The page request carries that time with every dash, colon and space removed.
        assertTrue(requests().contains("GET /v321/logabsen/" + last.replaceAll("[-: ]", "")));
        // The oldest added log, 70 days back, ends the list.
        assertEquals(StubServer.date(-70) + " 08:00:00", row(list, logs - 1).getValue("waktu"));

        // Row 0 is log 1; its photo opens at full size, without "_thumb".
        list.getAdapter().getView(0, null, list).findViewById(R.id.pegawai_foto).performClick();
        PhotoView photo = next(history, PhotoView.class);
        assertEquals(server.base + "/v321/logabsen/1/1", photo.getIntent().getStringExtra("alamat"));

        List<String> offered = rowMenu(history, 0);
        // Both items are offered while the employee may still file a flag.
        assertEquals(List.of("Detail Kehadiran", "Pengajuan Flag"), offered);
        choose("Detail Kehadiran", offered);
        RiwayatKehadiran_Detail detail = next(history, RiwayatKehadiran_Detail.class);
        View shown = detail.getWindow().getDecorView();
        assertEquals(text(first, R.id.tanggal), text(shown, R.id.waktu));
        assertEquals("Absen Masuk", text(shown, R.id.masukkeluar));
        // Once both pages are loaded, the detail receives one location per log in the list.
        assertEquals(logs, detail.getIntent().getParcelableArrayListExtra("lokasi").size());
        waitUntil("the log's photo", () -> requests().contains("GET /v321/logabsen/1/1"));
        // Reads the adapter's image loader before the screen is destroyed, so its state can be
        // checked afterwards.
        Object picasso = ReflectionHelpers.getField(ReflectionHelpers.getField(history, "riwayatAdapter"), "picasso");
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(history);   // the thumbnails' loader ends with the screen
        assertTrue(ReflectionHelpers.getField(picasso, "shutdown"));
    }

    @Test
    public void flagRequestReachesTheServerWithTheChosenReasonAndTheListReloads() throws Exception {
        int seeded = server.table("konfirmasiflag").size();
        RiwayatKehadiran history = open("andi");
        ShadowActivity.IntentForResult started = flagRequest(history);
        // Builds the form from the captured intent, as the system would have started it.
        RiwayatKehadiran_PengajuanFlag form = Robolectric.buildActivity(RiwayatKehadiran_PengajuanFlag.class, started.intent).setup().get();
        Spinner reasons = form.findViewById(R.id.flag_alasanmasukkeluar);
        waitUntil("the reasons", () -> reasons.getCount() == 4);   // a blank, then the three active ones
        assertEquals("Rapat dengan pelanggan", reasons.getItemAtPosition(2));
        // Position 2 is stored as reason id "3" (checked below), so a position in the spinner is
        // not a reason id.
        reasons.setSelection(2);
        ((EditText) form.findViewById(R.id.flag_keterangan)).setText("Sudah izin atasan");
        form.findViewById(R.id.ok_btn_id).performClick();
        waitUntil("the request", () -> form.isFinishing());

        assertEquals(seeded + 1, server.table("konfirmasiflag").size());
        JSONObject asked = server.table("konfirmasiflag").get(seeded);
        // Row 0, the request's subject, is log 1.
        assertEquals("1", asked.getString("idlogabsen"));
        assertEquals("tidak-terlambat", asked.getString("flag"));
        assertEquals("3", asked.getString("idalasanmasukkeluar"));
        assertEquals("Sudah izin atasan", asked.getString("keterangan"));
        // A new request is stored with status "c".
        assertEquals("c", asked.getString("status"));
        reloadsOnResult(history, started, form);
        // After the reload, row 0 carries the remark just sent.
        assertEquals("Sudah izin atasan", row(history.findViewById(R.id.list), 0).getValue("flagketerangan"));
    }

    @Test
    public void forgottenCheckInReachesTheServerWithItsTime() throws Exception {
        int seeded = server.table("konfirmasiflag").size();
        RiwayatKehadiran history = open("andi");
        shadowOf(history).clickMenuItem(R.id.menu_add);
        ShadowActivity.IntentForResult started = shadowOf(history).getNextStartedActivityForResult();
        RiwayatKehadiran_PengajuanLupaAbsen form = Robolectric.buildActivity(RiwayatKehadiran_PengajuanLupaAbsen.class, started.intent).setup().get();
        ((Spinner) form.findViewById(R.id.lupaabsen)).setSelection(1);   // check-in
        String yesterday = StubServer.date(-1);
        form.findViewById(R.id.tgldanjam).performClick();
        // The picker takes a zero-based month, so the month from the date string is reduced by
        // one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(Integer.parseInt(yesterday.substring(0, 4)),
                Integer.parseInt(yesterday.substring(5, 7)) - 1, Integer.parseInt(yesterday.substring(8)));
        ((TimePicker) dialog.findViewById(R.id.time_picker)).setHour(7);
        ((TimePicker) dialog.findViewById(R.id.time_picker)).setMinute(45);
        // Confirms the dialog, which writes the chosen date and time into the form's field.
        dialog.findViewById(R.id.date_time_set).performClick();
        ((EditText) form.findViewById(R.id.keterangan)).setText("Lupa absen, kartu tertinggal");
        form.findViewById(R.id.ok_btn_id).performClick();
        waitUntil("the request", () -> form.isFinishing());

        assertEquals(seeded + 1, server.table("konfirmasiflag").size());
        JSONObject asked = server.table("konfirmasiflag").get(seeded);
        assertEquals("lupaabsenmasuk", asked.getString("flag"));
        // Seconds are added to the picked hour and minute.
        assertEquals(yesterday + " 07:45:00", asked.getString("waktu"));
        // Left empty: this request has no existing log behind it.
        assertEquals("", asked.getString("idlogabsen"));
        assertEquals("Lupa absen, kartu tertinggal", asked.getString("keterangan"));
        reloadsOnResult(history, started, form);
    }

    @Test
    public void anEmptyRemarkIsRefusedOnScreen() throws Exception {
        RiwayatKehadiran history = open("andi");
        RiwayatKehadiran_PengajuanFlag flag = Robolectric.buildActivity(RiwayatKehadiran_PengajuanFlag.class, flagRequest(history).intent).setup().get();
        waitUntil("the reasons", () -> ((Spinner) flag.findViewById(R.id.flag_alasanmasukkeluar)).getCount() == 4);
        // Taps OK with the remark left empty.
        flag.findViewById(R.id.ok_btn_id).performClick();
        assertEquals("Kolom ini harus diisi", ((EditText) flag.findViewById(R.id.flag_keterangan)).getError().toString());

        shadowOf(history).clickMenuItem(R.id.menu_add);
        // A screen started for a result also appears among started activities, so `next` finds the
        // form.
        RiwayatKehadiran_PengajuanLupaAbsen lupa = next(history, RiwayatKehadiran_PengajuanLupaAbsen.class);
        lupa.findViewById(R.id.ok_btn_id).performClick();
        assertEquals("Harus diisi", ((EditText) lupa.findViewById(R.id.tgldanjam)).getError().toString());
        assertEquals("Harus diisi", ((EditText) lupa.findViewById(R.id.keterangan)).getError().toString());
        // Runs any queued work first, so a request sent late would still be caught by the check
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(requests().stream().noneMatch(r -> r.startsWith("POST")));
    }

    @Test
    public void aFlagNotAllowedIsNotOfferedAndIsRefusedByTheServer() throws Exception {
        JSONObject andi = server.find("pegawai", "id", 11);
        int seeded = server.table("konfirmasiflag").size();
        RiwayatKehadiran history = open("andi");
        ShadowActivity.IntentForResult started = flagRequest(history);   // allowed when the menu opened
        // Revokes the permission on the server after the form's intent was captured.
        andi.put("employee_ijinkanpengajuantidakterlambat", "t");
        // `rowMenu` waits for a new dashboard answer, so the menu is built from the revoked
        // permission.
        assertEquals(List.of("Detail Kehadiran"), rowMenu(history, 0));

        // The form opened before the revocation can still submit; the server must refuse it.
        RiwayatKehadiran_PengajuanFlag form = Robolectric.buildActivity(RiwayatKehadiran_PengajuanFlag.class, started.intent).setup().get();
        waitUntil("the reasons", () -> ((Spinner) form.findViewById(R.id.flag_alasanmasukkeluar)).getCount() == 4);
        ((EditText) form.findViewById(R.id.flag_keterangan)).setText("Sudah izin atasan");
        form.findViewById(R.id.ok_btn_id).performClick();
        // The form shows its error step together with the server's message.
        waitUntil("the refusal", () -> form.findViewById(R.id.steperror).getVisibility() == View.VISIBLE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Pengajuan ini tidak diizinkan", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No request row was added, and the form stays open.
        assertEquals(seeded, server.table("konfirmasiflag").size());
        assertFalse(form.isFinishing());
    }

    // ------------------------------------------------------------------ the user's steps

    /** The history as the dashboard's button opens it, first page loaded. */
    private static RiwayatKehadiran open(String user) throws Exception {
        // The password is the user name followed by "1234".
        signIn(user, user + "1234");
        RiwayatKehadiran history = Robolectric.buildActivity(RiwayatKehadiran.class, new Intent(app(), RiwayatKehadiran.class)).setup().get();
        ListView list = history.findViewById(R.id.list);
        // Waits for the list to be both visible and non-empty.
        waitUntil("the history", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
        return history;
    }

    /**
     * Each list item is a `JsonPathHolder`; its `getValue` returns fields as strings.
     */
    private static JsonPathHolder row(ListView list, int position) {
        return (JsonPathHolder) list.getAdapter().getItem(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the row's menu; answers the titles it offers once the dashboard's flags are known. */
    private static List<String> rowMenu(RiwayatKehadiran history, int position) {
        ListView list = history.findViewById(R.id.list);
        // A dashboard GET sent after the tap lands at an index of at least `before`: with 30
        // requests logged, the new one is at index 30 or later.
        int before = requests().size();
        list.getAdapter().getView(position, null, list).findViewById(R.id.menu_log_absen).performClick();
        waitUntil("the row menu", () -> requests().lastIndexOf("GET /v321/dashboard-pegawai") >= before
                && shadowOf(app()).getLatestPopupWindow() != null && shadowOf(app()).getLatestPopupWindow().isShowing());
        List<String> titles = new ArrayList<>();
        // `menu` reads the latest popup each time it is called.
        for (int i = 0; i < menu().getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) menu().getItemAtPosition(i)).getTitle()));
        }
        return titles;
    }

    private static ListView menu() {
        return (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    private static void choose(String title, List<String> titles) {
        // Clicks by the title's index in the list `rowMenu` returned; a title missing from that
        // list gives -1.
        menu().performItemClick(null, titles.indexOf(title), 0);
    }

    private static ShadowActivity.IntentForResult flagRequest(RiwayatKehadiran history) {
        choose("Pengajuan Flag", rowMenu(history, 0));
        ShadowActivity.IntentForResult started = shadowOf(history).getNextStartedActivityForResult();
        assertEquals(RiwayatKehadiran_PengajuanFlag.class.getName(), started.intent.getComponent().getClassName());
        // A non-negative request code means the form was started for a result.
        assertTrue(started.requestCode >= 0);   // a result comes back
        return started;
    }

    /** The request screen's RESULT_OK reaches the history, which loads again from the server. */
    private static void reloadsOnResult(RiwayatKehadiran history, ShadowActivity.IntentForResult started, Activity form) {
        // Checks the form has set OK before its result is delivered to the history.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        int before = requests().size();
        shadowOf(history).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        ListView list = history.findViewById(R.id.list);
        // The reload counts only if a logs GET appears at or after `before` and the list is
        // visible again.
        waitUntil("the reload", () -> requests().lastIndexOf("GET /v321/logabsen") >= before
                && list.getVisibility() == View.VISIBLE);
    }
}
