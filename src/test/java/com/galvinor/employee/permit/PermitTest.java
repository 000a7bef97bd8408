/*
 * Tests the leave-permit list and its add and edit form against the stub server: paging, deleting,
 * a new permit with a picture, editing, the form's own checks and one upload refused by the
 * server. `open` signs in and builds the list screen. `choose` acts on a row through its bottom
 * sheet, and `form` builds the form and waits for its reasons. `reload` runs an action and then
 * waits for a fresh list request. `text` flattens a row's visible texts so one assertion covers a
 * whole row. Dates are given as offsets from today and converted both through `StubServer.date`
 * and through the app's own formatters.
 */
package com.galvinor.employee.permit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.a.a_2;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvinor.employee.AppHarness;
import com.galvinor.employee.R;
import com.galvinor.employee.activity.ijintidakmasuk.IjinTidakMasuk;
import com.galvinor.employee.activity.ijintidakmasuk.IjinTidakMasuk_AddEdit;
import com.galvinor.employee.database.EmployeeDatabase;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.intenthelper.PhotoView;
import com.galvinor.stub.StubServer;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

/** J38 the permit list and delete, J39 a new permit with an encrypted picture, J40 editing one; the rules they rest on. */
public class PermitTest extends AppHarness {

    /**
     * Adds 55 approved permits starting 20 to 74 days back, so the list needs a second page.
     */
    @Test
    public void listPagesThroughThePermitsAndDeleteRemovesAPendingOne() throws Exception {
        for (int i = 0; i < 55; i++) {
            permit(-20 - i, "a");
        }
        // A pending permit three days ahead; it is approved on the server further down, after the
        // list has loaded.
        JSONObject approvedMeanwhile = permit(3, "c");
        IjinTidakMasuk list = open();
        ListView rows = list.findViewById(R.id.list);
        assertEquals(50, rows.getCount());
        // Sorted by start date, latest first: 12 to 13 days ahead, then 5 to 6, then the added
        // permit at 3.
        assertEquals(range(list, 12, 13) + "|Pulang kampung|Disetujui|", text(rows, 0));   // the latest start first
        assertEquals(range(list, 5, 6) + "|Kontrol ke dokter|Menunggu konfirmasi|", text(rows, 1));
        // The last row's "startfrom" value is the next page's cursor.
        String cursor = ((JsonPathHolder) rows.getItemAtPosition(49)).getValue("startfrom");
        rows.setSelection(49);
        // 58 is all of this employee's permits: the 56 added here plus two the server already
        // held.
        waitUntil("the second page", () -> rows.getCount() == 58);
        assertTrue(requests().contains("GET /v321/ijintidakmasuk/" + cursor));

        // Row 1 is permit id 2, still pending.
        choose(list, 1, "Hapus");
        confirm();
        waitUntil("the permit deleted", () -> server.find("ijintidakmasuk", "id", 2) == null && rows.getCount() == 57);
        // Deleting the permit also removes its stored file.
        assertFalse(server.files.containsKey("ijintidakmasuk/2"));

        // The list still shows it as pending, so it offers delete; the server refuses because it
        // is now approved.
        approvedMeanwhile.put("status", "a");
        // Locates the row by id rather than by position.
        choose(list, position(rows, approvedMeanwhile.getInt("id")), "Hapus");
        confirm();
        waitUntil("the refusal", () -> "Ijin sudah diproses, tidak dapat dihapus".equals(message()));
        assertEquals(57, rows.getCount());   // the refused permit stays in the list
        assertTrue(server.table("ijintidakmasuk").contains(approvedMeanwhile));
    }

    @Test
    public void aNewPermitWithAPictureReachesTheServerDecryptedAndShowsInTheList() throws Exception {
        IjinTidakMasuk list = open();
        shadowOf(list).clickMenuItem(R.id.menu_add);
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        IjinTidakMasuk_AddEdit form = form(add.intent);
        // A permit from 3 to 4 days ahead.
        pick(form, R.id.tanggal_awal, 3);
        pick(form, R.id.tanggal_akhir, 4);
        ((EditText) form.findViewById(R.id.keterangan)).setText("Sakit gigi");
        // Turns the attachment on, which enables the change button that opens the gallery.
        form.findViewById(R.id.lampirkandokumen).performClick();
        form.findViewById(R.id.btn_ubah).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK + " 2000", gallery.intent.getAction() + " " + gallery.requestCode);
        // Writes a 40 by 30 JPEG to the cache and returns its file URI as the gallery's pick.
        File jpeg = new File(app().getCacheDir(), "IMG_0001.jpg");
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));

        shadowOf(form).clickMenuItem(R.id.menu_save);
        waitUntil("the permit sent", form::isFinishing);
        JSONObject stored = server.find("ijintidakmasuk", "keterangan", "Sakit gigi");
        assertEquals("c " + StubServer.date(3) + " " + StubServer.date(4), stored.getString("status") + " "
                + stored.getString("tanggalawal") + " " + stored.getString("tanggalakhir"));
        byte[] sent = Files.readAllBytes(new File(app().getApplicationInfo().dataDir, "temp_raw").toPath());   // the JPEG the app encrypted
        // The server's stored file equals the app's raw JPEG, so what was uploaded encrypted
        // arrives decrypted.
        assertArrayEquals(sent, server.files.get("ijintidakmasuk/" + stored.getInt("id")).data);

        // Delivers the form's own result code and intent to the list, then waits for the list to
        // load again.
        reload(list, () -> shadowOf(list).receiveResult(add.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent()));
        ListView rows = list.findViewById(R.id.list);
        int at = position(rows, stored.getInt("id"));
        assertEquals(range(list, 3, 4) + "|Sakit gigi|Menunggu konfirmasi|", text(rows, at));
        ImageView thumb = rows.getAdapter().getView(at, null, rows).findViewById(R.id.lampiranijintidakmasuk);
        // A width of 16, not 40, shows that the row loads the server's thumbnail.
        waitUntil("the thumbnail", () -> width(thumb) == 16);
        thumb.performClick();
        ImageView full = next(list, PhotoView.class).findViewById(R.id.foto);
        // The viewer shows the picture at its full width of 40.
        waitUntil("the full picture", () -> width(full) == 40);
    }

    @Test
    public void editingAPendingPermitChangesTheServersRecord() throws Exception {
        IjinTidakMasuk list = open();
        // Opens permit id 2 for editing through its row's sheet.
        choose(list, 1, "Ubah");
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        IjinTidakMasuk_AddEdit form = form(edit.intent);
        EditText keterangan = form.findViewById(R.id.keterangan);
        Spinner alasan = form.findViewById(R.id.alasan_tidak_masuk);
        // The form fills in after fetching the stored permit, so the test waits for its text.
        waitUntil("the stored permit", () -> keterangan.getText().toString().equals("Kontrol ke dokter"));
        // The stored reason and end date, formatted as the form shows them.
        assertEquals("Sakit " + AppUtils.formatDateShort(form, StubServer.date(6)), alasan.getSelectedItem() + " "
                + ((EditText) form.findViewById(R.id.tanggal_akhir)).getText());

        // Position 2 is stored as reason id "2" here.
        alasan.setSelection(2);
        keterangan.setText("Kontrol ulang ke dokter");
        // Only the end moves, to 7 days ahead; the start stays at 5.
        pick(form, R.id.tanggal_akhir, 7);
        shadowOf(form).clickMenuItem(R.id.menu_save);
        waitUntil("the permit changed", form::isFinishing);
        JSONObject stored = server.find("ijintidakmasuk", "id", 2);
        assertEquals("2 Kontrol ulang ke dokter " + StubServer.date(5) + " " + StubServer.date(7), stored.getString("idalasantidakmasuk") + " "
                + stored.getString("keterangan") + " " + stored.getString("tanggalawal") + " " + stored.getString("tanggalakhir"));
        reload(list, () -> shadowOf(list).receiveResult(edit.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent()));
        // Row 1 now spans 5 to 7 days.
        assertEquals(range(list, 5, 7) + "|Kontrol ulang ke dokter|Menunggu konfirmasi|", text(list.findViewById(R.id.list), 1));
    }

    @Test
    public void theFormsRulesAndTheServersChecksumCheck() throws Exception {
        open();
        // A blank form built directly from an intent.
        IjinTidakMasuk_AddEdit form = form(new Intent(app(), IjinTidakMasuk_AddEdit.class).putExtra("todo", 1));
        Spinner alasan = form.findViewById(R.id.alasan_tidak_masuk);
        ((EditText) form.findViewById(R.id.keterangan)).setText("Sakit");
        // The start after the end triggers the date error, with a valid reason chosen so that this
        // check is the one that fails.
        pick(form, R.id.tanggal_awal, 5);
        pick(form, R.id.tanggal_akhir, 3);
        alasan.setSelection(1);
        // Each save returns the dialog's message, so every rule is checked one at a time, in
        // order.
        assertEquals(form.getString(R.string.umum_alert_tanggalawalakhirsalah), save(form));
        pick(form, R.id.tanggal_akhir, 5);
        alasan.setSelection(0);
        assertEquals(form.getString(R.string.umum_alert_alasantidakmasuk), save(form));
        form.findViewById(R.id.lampirkandokumen).performClick();
        // Attachment on but no picture chosen.
        assertEquals(form.getString(R.string.umum_alert_harusmeyertakanlampiran), save(form));
        // None of the refused saves reached the server.
        assertFalse(requests().toString().contains("POST"));
        form.findViewById(R.id.lampirkandokumen).performClick();   // a reason, no attachment, and the network fails
        alasan.setSelection(1);
        // With the server down, saving shows the general error and the form stays open.
        server.down = true;
        shadowOf(form).clickMenuItem(R.id.menu_save);
        waitUntil("the failure told", () -> form.getString(R.string.umum_kesalahanumum).equals(message()));
        server.down = false;
        assertFalse(form.isFinishing());

        // Sends an upload straight to the server with 32 zero bytes and a checksum that does not
        // match them.
        RequestBody file = RequestBody.create(okhttp3.MediaType.parse("image/jpg"), new byte[32]);
        String answer = new OkHttpClient().newCall(new Request.Builder().url(server.base + "/v321/ijintidakmasuk/frompegawai")
                .header("Authorization", "Bearer " + a_2.getAccessToken(app()))
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("idpegawai", "11")
                        .addFormDataPart("tanggalawal", StubServer.date(1)).addFormDataPart("tanggalakhir", StubServer.date(1))
                        .addFormDataPart("idalasantidakmasuk", "").addFormDataPart("keterangan", "Sakit").addFormDataPart("status", "c")
                        .addFormDataPart("filename", "temp_encrypt", file).addFormDataPart("checksum", "0123456789abcdef0123456789abcdef")
                        .build()).build()).execute().body().string();
        // The server refuses with this message and stores nothing: the table still has its 3 rows.
        assertEquals("Checksum lampiran tidak sesuai", new JSONObject(answer).getString("errormsg"));
        assertEquals(3, server.table("ijintidakmasuk").size());
    }

    /** The list as the dashboard's permit button starts it. */
    private static IjinTidakMasuk open() throws Exception {
        signIn("andi", "andi1234");
        IjinTidakMasuk list = Robolectric.buildActivity(IjinTidakMasuk.class, new Intent(app(), IjinTidakMasuk.class)).setup().get();
        // Waits only for the list to be visible.
        waitUntil("the permits", () -> list.findViewById(R.id.list).getVisibility() == View.VISIBLE);
        return list;
    }

    /**
     * Only requests made after `before` count, and the path must match exactly, that is, the first
     * page without a cursor.
     */
    private static void reload(IjinTidakMasuk list, Runnable action) {
        int before = requests().size();
        action.run();
        waitUntil("the permits again", () -> requests().subList(before, requests().size()).contains("GET /v321/ijintidakmasuk")
                && list.findViewById(R.id.list).getVisibility() == View.VISIBLE);
    }

    private static IjinTidakMasuk_AddEdit form(Intent intent) {
        IjinTidakMasuk_AddEdit form = Robolectric.buildActivity(IjinTidakMasuk_AddEdit.class, intent).setup().get();
        Spinner alasan = form.findViewById(R.id.alasan_tidak_masuk);
        // Waits for the four reasons and for the latest dialog to be closed; if no dialog was ever
        // shown, `getLatestDialog` returns null and this throws.
        waitUntil("the reasons", () -> alasan.getCount() == 4 && !ShadowDialog.getLatestDialog().isShowing());
        return form;
    }

    /**
     * A one-day permit for employee 11 with reason 1.
     */
    private static JSONObject permit(int day, String status) throws Exception {
        return server.insert("ijintidakmasuk", new JSONObject().put("idpegawai", 11).put("tanggalawal", StubServer.date(day))
                .put("tanggalakhir", StubServer.date(day)).put("idalasantidakmasuk", 1).put("keterangan", "Sakit").put("status", status));
    }

    /** Picks today plus the given days in the field's date picker. */
    private static void pick(Activity form, int field, int days) {
        form.findViewById(field).performClick();
        Calendar day = Calendar.getInstance();
        // `Calendar.add` carries over month and year ends.
        day.add(Calendar.DATE, days);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Confirming runs the field's listener; `idle` lets its posted work finish.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the dialog message the save produced, or "" if none is showing.
     */
    private static String save(Activity form) {
        shadowOf(form).clickMenuItem(R.id.menu_save);
        return message();
    }

    private static void choose(IjinTidakMasuk list, int position, String item) {
        ListView rows = list.findViewById(R.id.list);
        // The item click opens the row's bottom sheet.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        GridView sheet = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        // Clicks every entry with that title, so duplicate titles are each clicked.
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(((MenuItem) sheet.getAdapter().getItem(i)).getTitle()))) {
                sheet.performItemClick(null, i, sheet.getAdapter().getItemId(i));
            }
        }
    }

    private static void confirm() {
        // `button1` is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // "" when there is no dialog, it is closed, or it has no message view.
        TextView message = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /**
     * A linear search by id; it throws an `AssertionError` if that row is not in the list.
     */
    private static int position(ListView rows, int id) {
        for (int i = 0; i < rows.getCount(); i++) {
            if (((JsonPathHolder) rows.getItemAtPosition(i)).getValue("id").equals(String.valueOf(id))) {
                return i;
            }
        }
        throw new AssertionError("no row for permit " + id);
    }

    /**
     * Joins the visible texts, each followed by "|", and skips hidden ones, giving for example
     * "range|Sakit gigi|Menunggu konfirmasi|".
     */
    private static String text(ListView rows, int position) {
        View row = rows.getAdapter().getView(position, null, rows);
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.teks_primary, R.id.teks_keterangan, R.id.teks_status}) {
            TextView t = row.findViewById(id);
            s.append(t.getVisibility() == View.VISIBLE ? t.getText() + "|" : "");
        }
        return s.toString();
    }

    /**
     * Formats the range with the app's own formatter, so expected and shown text match whatever
     * the locale.
     */
    private static String range(Activity a, int from, int to) {
        return AppUtils.formatDateRange(a, StubServer.date(from), StubServer.date(to));
    }

    /** The width of the picture shown; Picasso hands results over after a delay. */
    private static int width(ImageView image) {
        // Runs 50 ms of the main looper on each call; returns -1 while no bitmap is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : -1;
    }
}
