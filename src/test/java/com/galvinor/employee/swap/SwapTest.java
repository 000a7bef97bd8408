/*
 * Tests the shift-swap month list, status changes and creating a new swap on TukarShift, checked
 * against the stub server's jadwalshifttukar and jadwal tables. swap inserts records dated TODAY
 * carrying each side's current shift, open signs a user in and waits for the first month load, and
 * load wraps any action that reloads the list. Loads are counted as "/perbulan/" requests in the
 * server log, so every wait compares that count with its value before the action and also waits
 * for the swipe layout to be visible. row flattens a row's visible texts into one string, and
 * position maps a swap id to its list index, starting at 1 because index 0 is not a swap row.
 */
package com.galvinor.employee.swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvinor.employee.AppHarness;
import com.galvinor.employee.R;
import com.galvinor.employee.activity.tukarshift.Periode;
import com.galvinor.employee.activity.tukarshift.PilihShift;
import com.galvinor.employee.activity.tukarshift.TukarShift;
import com.galvinor.employee.database.EmployeeDatabase;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.inheriten.ContactsCompletionView;
import com.galvinor.employee.intenthelper.PhotoView;
import com.galvinor.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

/** J32 the month's swaps, J33 accept / reject / cancel, J34 a new swap; the rules they rest on. */
public class SwapTest extends AppHarness {
    /**
     * Today's date as yyyy-MM-dd; month() and substring(8) both rely on that layout.
     */
    private static final String TODAY = StubServer.date(0);

    @Test
    public void monthListPagesSearchesRefreshesAndShowsPhoto() throws Exception {
        // Sixty swaps from budi plus citra's one give andi 61 swaps this month, more than the
        // first page holds.
        for (int i = 0; i < 60; i++) {
            swap(12, 11, "d");
        }
        JSONObject citra = swap(13, 11, "w");
        server.find("pegawai", "id", 12).put("foto", "");   // budi has no photo
        TukarShift t = open("andi");
        ListView list = t.findViewById(R.id.list);
        // 51 rows: the row at index 0 plus a first page of 50 swaps.
        assertEquals(51, list.getAdapter().getCount());
        // Citra's swap, inserted last, is listed first.
        assertTrue(row(t, 1), row(t, 1).startsWith("Citra Lestari | 1013 | Status : Menunggu | Jadwal yang ditukar |"));
        View citraRow = list.getAdapter().getView(1, null, list);   // recycled for budi, it keeps neither citra's photo nor its tap
        list.getAdapter().getView(2, null, list);
        // Budi's blank photo field makes the load fail, and the row's item records that as
        // loadfotoerror y.
        waitUntil("budi's photo failed", () -> ((JsonPathHolder) list.getAdapter().getItem(2)).getValue("loadfotoerror").equals("y"));
        // Binding budi's position into citra's old view must not carry over citra's tap, so
        // nothing starts.
        list.getAdapter().getView(2, citraRow, list).findViewById(R.id.pegawai_b).performClick();
        assertNull(shadowOf(t).getNextStartedActivity());
        // Scrolling to the last row loads the next page, bringing the count to the index-0 row
        // plus all of andi's swaps in the month.
        load(t, () -> list.setSelection(50));
        assertEquals(1 + mine(month(TODAY)), list.getAdapter().getCount());

        load(t, () -> t.findViewById(R.id.previous).performClick());
        // Going back by the day of the month lands in the previous month; on the 15th, date(-15)
        // is the last day of the month before.
        String previous = month(StubServer.date(-Integer.parseInt(TODAY.substring(8))));
        assertEquals(1 + mine(previous), list.getAdapter().getCount());
        load(t, () -> t.findViewById(R.id.next).performClick());

        Menu menu = ((Toolbar) t.findViewById(R.id.toolbar)).getMenu();   // icons, where words would squeeze the title
        assertTrue(menu.findItem(R.id.menu_pencarian).getIcon() != null && menu.findItem(R.id.menu_add).getIcon() != null);
        SearchView search = (SearchView) menu.findItem(R.id.menu_pencarian).getActionView();
        load(t, () -> search.setQuery("citra", true));
        // The search leaves the index-0 row plus citra's single swap.
        assertEquals(2, list.getAdapter().getCount());

        citra.put("status", "d");   // pull to refresh shows the server's change
        // The refresh listener is read by reflection from mListener so a refresh can be run
        // without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(t.findViewById(R.id.swipe));
        load(t, refresh::onRefresh);
        // The status d set above now shows as Ditolak.
        assertTrue(row(t, 1).contains("Status : Ditolak"));

        list.getAdapter().getView(1, null, list).findViewById(R.id.pegawai_b).performClick();
        Intent photo = shadowOf(t).getNextStartedActivity();
        assertEquals(PhotoView.class.getName(), photo.getComponent().getClassName());
        // The photo viewer gets the photo URL of employee 13 and her name as its title.
        assertTrue(photo.getStringExtra("alamat").endsWith("/v321/pegawai/foto/1/13"));
        assertEquals("Citra Lestari", photo.getStringExtra("headertoolbar"));
    }

    @Test
    public void acceptRejectAndCancelChangeTheRecordAndTheList() throws Exception {
        JSONObject second = swap(12, 11, "w");
        int secondId = second.getInt("id");
        TukarShift t = open("andi");
        choose(t, 2, "Terima");
        waitUntil("accepted", () -> row(t, position(t, 2)).contains("Status : Diterima"));
        assertEquals("a", server.find("jadwalshifttukar", "id", 2).getString("status"));
        // After acceptance, today's shifts of andi and budi read 3 and 2.
        assertEquals("3 2", shift(11, TODAY) + " " + shift(12, TODAY));

        choose(t, secondId, "Tolak");
        load(t, () -> t.findViewById(R.id.previous).performClick());   // another month asked before the answer
        // The record is polled because the list now shows another month.
        waitUntil("rejected", () -> "d".equals(second.optString("status")));
        load(t, () -> t.findViewById(R.id.next).performClick());
        assertTrue(row(t, position(t, secondId)).contains("Status : Ditolak"));
        // Rejecting leaves both shifts as they were.
        assertEquals("3 2", shift(11, TODAY) + " " + shift(12, TODAY));

        // Swap 3 sits in the month of three days ahead, so the list steps forward when that month
        // differs from today's.
        if (!month(StubServer.date(3)).equals(month(TODAY))) {
            load(t, () -> t.findViewById(R.id.next).performClick());
        }
        choose(t, 3, "Batalkan");
        waitUntil("cancelled", () -> row(t, position(t, 3)).contains("Status : Dibatalkan"));
        assertEquals("c", server.find("jadwalshifttukar", "id", 3).getString("status"));
        // Cancelling leaves andi's shift on that day at 3.
        assertEquals(3, shift(11, StubServer.date(3)));
    }

    @Test
    public void newSwapReachesTheServerAndIsPendingForThePartner() throws Exception {
        TukarShift t = open("andi");
        shadowOf(t).clickMenuItem(R.id.menu_add);
        // The add item starts the period screen for result; that intent is handed back at the end.
        ShadowActivity.IntentForResult toPeriode = shadowOf(t).getNextStartedActivityForResult();
        Periode periode = Robolectric.buildActivity(Periode.class, toPeriode.intent).setup().get();
        // For each side, opens the date picker and accepts its preset date.
        for (int id : new int[]{R.id.periodepegawaia, R.id.periodepegawaib}) {
            periode.findViewById(id).performClick();
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        ContactsCompletionView partner = periode.findViewById(R.id.pencarianpegawaib);
        // The partner list holds a single colleague once loaded.
        waitUntil("the colleagues", () -> partner.getAdapter().getCount() == 1);
        partner.append("bud");
        // Typing bud and pressing Done completes to budi, whose id 12 is then the field's only
        // object.
        partner.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("12", String.valueOf(partner.getObjects().get(0)));
        periode.findViewById(R.id.btnLanjutkeform2).performClick();
        ShadowActivity.IntentForResult toPilih = shadowOf(periode).getNextStartedActivityForResult();
        PilihShift pilih;
        synchronized (server) {   // the schedules are held back: save has nothing to send yet
            pilih = Robolectric.buildActivity(PilihShift.class, toPilih.intent).setup().get();
            shadowOf(pilih).clickMenuItem(R.id.menu_save);
        }
        // One schedule fragment per employee, shown once the server answers.
        waitUntil("both schedules", () -> pilih.getSupportFragmentManager().getFragments().size() == 2);

        Menu menu = ((Toolbar) pilih.findViewById(R.id.toolbar)).getMenu();
        pilih.onPrepareOptionsMenu(menu);   // prepared again: still one save item
        assertEquals(R.id.menu_save, menu.getItem(menu.size() - 1).getItemId());
        assertTrue(menu.getItem(menu.size() - 2).getItemId() != R.id.menu_save);

        // List positions are zero-based, so on the 15th today's row is position 14.
        int day = Integer.parseInt(TODAY.substring(8)) - 1;
        for (Fragment f : pilih.getSupportFragmentManager().getFragments()) {
            RecyclerView days = f.getView().findViewById(R.id.my_recycler_view);
            days.scrollToPosition(day);
            waitUntil("today's row", () -> days.findViewHolderForAdapterPosition(day) != null);
            RecyclerView shifts = days.findViewHolderForAdapterPosition(day).itemView.findViewById(R.id.recycler_view_list);
            waitUntil("today's shift", () -> shifts.getChildCount() == 1);
            // Ticks today's only shift in each employee's schedule.
            shifts.getChildAt(0).findViewById(R.id.cbshift).performClick();
        }
        shadowOf(pilih).clickMenuItem(R.id.menu_save);
        waitUntil("saved", pilih::isFinishing);
        JSONObject saved = server.find("jadwalshifttukar", "id", 4);
        // The new swap runs from andi to budi, waits for an answer and has this month as budi's
        // period.
        assertEquals("11 12 w " + month(TODAY), saved.getInt("idpegawai_a") + " " + saved.getInt("idpegawai_b") + " " + saved.getString("status") + " " + saved.getString("periode_b"));
        // Each side's detail holds today with the shift that side ticked.
        assertEquals("[{\"tanggal\":\"" + TODAY + "\",\"idjamkerja\":2}]", saved.getJSONArray("detail_a").toString());
        assertEquals("[{\"tanggal\":\"" + TODAY + "\",\"idjamkerja\":3}]", saved.getJSONArray("detail_b").toString());

        // Results go back up the chain: the period screen finishes, then the list reloads with the
        // new swap.
        shadowOf(periode).receiveResult(toPilih.intent, Activity.RESULT_OK, null);
        assertTrue(periode.isFinishing());
        load(t, () -> shadowOf(t).receiveResult(toPeriode.intent, Activity.RESULT_OK, null));
        assertTrue(row(t, 1).startsWith("Budi Santoso | 1012 | Status : Menunggu"));
        // Budi sees the same swap from his side, still waiting.
        assertTrue(row(open("budi"), 1).startsWith("Andi Pratama | 1011 | Status : Menunggu"));
    }

    @Test
    public void refusedAnswersAndErrorAnswersAreShown() throws Exception {
        TukarShift t = open("andi");
        // answer my own request, cancel one made to me: both at once on one client, each answer to its own caller
        ApiClient client = new ApiClient(t);
        ApiClient.ApiResponse[] answer = new ApiClient.ApiResponse[2];
        client.executeAsync(2, ApiEndpoints.shiftSwapStatus + "/3/w/a", null, false, r -> answer[0] = r);
        client.executeAsync(2, ApiEndpoints.shiftSwapStatus + "/2/w/c", null, false, r -> answer[1] = r);
        // Each callback fills its own slot, so both answers are checked for their own callers.
        waitUntil("both answers", () -> answer[0] != null && answer[1] != null);
        for (ApiClient.ApiResponse r : answer) {
            assertEquals("Anda tidak berhak mengubah permintaan tukar shift ini", r.getJsonField("errormsg"));
        }
        // Both refused changes leave the records waiting.
        assertEquals("w w", server.find("jadwalshifttukar", "id", 2).getString("status") + " " + server.find("jadwalshifttukar", "id", 3).getString("status"));

        server.find("jadwalshifttukar", "id", 2).put("status", "c");   // budi cancelled meanwhile
        choose(t, 2, "Terima");
        // Accepting a swap that is no longer waiting shows the server's refusal.
        waitUntil("the refusal", () -> dialogText().contains("sudah tidak menunggu"));
        assertTrue(row(t, position(t, 2)).contains("Status : Menunggu"));
        // The row and andi's shift both stay unchanged.
        assertEquals(2, shift(11, TODAY));

        server.endTokens(11);
        load(t, () -> t.findViewById(R.id.next).performClick());
        // Ended tokens make the month request end in the re-login alert.
        assertEquals(t.getString(R.string.umum_alert_loginulang), dialogText());
        int loads = monthLoads();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two more seconds of looper time bring no further month loads, so the screen does not
        // retry after that alert.
        assertEquals(loads, monthLoads());
    }

    @Test
    public void searchesAndMonthStepsAskedWhileALoadRunsAreLoaded() throws Exception {
        swap(13, 11, "w");
        TukarShift t = open("andi");
        ListView list = t.findViewById(R.id.list);
        SearchView search = (SearchView) ((Toolbar) t.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_pencarian).getActionView();
        synchronized (server) {   // the server holds its answers back meanwhile
            search.setQuery("bud", false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));   // "bud" is searched
            search.setQuery("citra", false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));   // then "citra", while "bud" loads
        }
        // The list ends with the later search, citra, not the earlier bud.
        waitUntil("citra's swaps", () -> list.getAdapter().getCount() > 1 && row(t, 1).startsWith("Citra Lestari"));

        Calendar shown = ReflectionHelpers.getField(t, "calendarNow");   // the screen's month, as on a 31st
        // From 31 March, previous must give February.
        shown.set(2025, Calendar.MARCH, 31);
        load(t, () -> t.findViewById(R.id.previous).performClick());
        // From 31 January, next must give February rather than an overflowed March.
        shown.set(2025, Calendar.JANUARY, 31);
        load(t, () -> t.findViewById(R.id.next).performClick());
        int before = monthLoads();
        t.findViewById(R.id.next).performClick();
        // The two steps take the list from February to March and then April.
        t.findViewById(R.id.next).performClick();   // April, asked while March loads
        waitUntil("both months", () -> monthLoads() == before + 2 && t.findViewById(R.id.swipe).getVisibility() == View.VISIBLE);
        // Keeps the four yyMM digits after /perbulan/ in each month request, in log order.
        List<String> months = requests().stream().filter(r -> r.contains("/perbulan/"))
                .map(r -> r.split("/perbulan/")[1].substring(0, 4)).collect(Collectors.toList());
        // The two loads before the steps both asked for February, and the last one asked for
        // April.
        assertEquals(List.of("2502", "2502", "2504"), List.of(months.get(before - 2), months.get(before - 1), months.get(before + 1)));

        Object picasso = ReflectionHelpers.getField(ReflectionHelpers.getField(t, "adapter"), "picasso");
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(t);   // the photos' loader ends with the screen
        // Destroying the screen shuts down the adapter's Picasso instance.
        assertTrue(ReflectionHelpers.getField(picasso, "shutdown"));
    }

    // ------------------------------------------------------------------ helpers

    private static JSONObject swap(int a, int b, String status) throws Exception {
        // Both details take each employee's current shift for today from the jadwal table.
        return server.insert("jadwalshifttukar", new JSONObject().put("idperusahaan", 1).put("idpegawai_a", a).put("idpegawai_b", b)
                .put("status", status).put("waktu", TODAY + " 08:00:00")
                .put("detail_a", new JSONArray().put(new JSONObject().put("tanggal", TODAY).put("idjamkerja", shift(a, TODAY))))
                .put("detail_b", new JSONArray().put(new JSONObject().put("tanggal", TODAY).put("idjamkerja", shift(b, TODAY)))));
    }

    private static TukarShift open(String user) throws Exception {
        // Every test user's password is the username followed by 1234.
        signIn(user, user + "1234");
        int before = monthLoads();
        TukarShift t = Robolectric.buildActivity(TukarShift.class, new Intent(app(), TukarShift.class)).setup().get();
        // Waits for a month request and for the swipe layout to be visible again, meaning the
        // answer has been shown.
        waitUntil("the month's swaps", () -> monthLoads() > before && t.findViewById(R.id.swipe).getVisibility() == View.VISIBLE);
        return t;
    }

    /** Runs the action and waits until the screen shows the swaps it asked for. */
    private static void load(TukarShift t, Runnable action) {
        int before = monthLoads();
        action.run();
        waitUntil("the swaps", () -> monthLoads() > before && t.findViewById(R.id.swipe).getVisibility() == View.VISIBLE);
    }

    /** Taps the swap's row and picks the bottom sheet's item. */
    private static void choose(TukarShift t, int id, String item) {
        ListView list = t.findViewById(R.id.list);
        int position = position(t, id);
        // The row is clicked with a fresh view so the click does not depend on what the list has
        // laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The swap menu appears in the bottom sheet library's grid dialog.
        GridView sheet = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(((MenuItem) sheet.getAdapter().getItem(i)).getTitle()))) {
                // The loop does not stop early, so every item whose title matches is clicked.
                sheet.performItemClick(null, i, sheet.getAdapter().getItemId(i));
            }
        }
    }

    private static int position(TukarShift t, int id) {
        ListView list = t.findViewById(R.id.list);
        // Starts at 1, skipping the row at index 0 that holds no swap.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            if (((JsonPathHolder) list.getAdapter().getItem(i)).getValue("id").equals(String.valueOf(id))) {
                return i;
            }
        }
        throw new AssertionError("no row for swap " + id);
    }

    /** The texts of the row as shown, joined by " | ". */
    private static String row(TukarShift t, int position) {
        ListView list = t.findViewById(R.id.list);
        // Drops the leading " | " that the first visible text adds.
        return text(list.getAdapter().getView(position, null, list)).substring(3);
    }

    private static String text(View v) {
        // Only visible TextViews add text; ViewGroups are walked depth first, so texts appear in
        // layout order.
        String s = v instanceof TextView && v.getVisibility() == View.VISIBLE ? " | " + ((TextView) v).getText() : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += text(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        // Gives "" when no dialog or message view exists, so polling it never throws.
        return message == null ? "" : message.getText().toString();
    }

    private static int shift(int idPegawai, String tanggal) {
        // Gives -1 when the employee has no schedule row on that date.
        return server.select("jadwal", "idpegawai", idPegawai).stream().filter(r -> r.optString("tanggal").equals(tanggal))
                .mapToInt(r -> r.optInt("idjamkerja")).findFirst().orElse(-1);
    }

    /** How many of andi's swaps the server holds for the month. */
    private static long mine(String yyMM) {
        // Counts swaps that have andi on either side and the month in either side's period.
        return server.table("jadwalshifttukar").stream().filter(r -> (r.optInt("idpegawai_a") == 11 || r.optInt("idpegawai_b") == 11)
                && (r.optString("periode_a").equals(yyMM) || r.optString("periode_b").equals(yyMM))).count();
    }

    private static String month(String tanggal) {
        // Turns 2025-03-14 into 2503, the yyMM form used in periods and month requests.
        return tanggal.substring(2, 4) + tanggal.substring(5, 7);
    }

    private static int monthLoads() {
        // Counts all month requests in the log, so a rise shows a new load was asked for.
        return (int) requests().stream().filter(r -> r.contains("/perbulan/")).count();
    }
}
