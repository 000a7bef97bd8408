/*
 * Covers the confirmation list, the holiday list and the daily-activity web page against the stub
 * server, with each test signed in with the same stored login. Data is seeded straight into the
 * server's tables, and screens are either reached from MainActivity or built directly. Rows are
 * read by asking the list adapter for fresh views and flattening their visible texts and card
 * colour into a string through row. The confirmation test follows paging, photo loading,
 * scroll-to-top and pull-to-refresh, using waitUntil for work that completes later. The web-page
 * test talks HTTP to the page's URL itself, using the cookie that the first load returns.
 */
package com.galvinor.employee.confirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvinor.employee.AppHarness;
import com.galvinor.employee.R;
import com.galvinor.employee.activity.InputAktivitasHarian;
import com.galvinor.employee.activity.MainActivity;
import com.galvinor.employee.activity.harilibur.HariLibur;
import com.galvinor.employee.activity.konfirmasi.Konfirmasi;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.intenthelper.PhotoView;
import com.galvinor.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** J30 confirmations, J31 holidays, J12 the daily-activity page. */
public class ConfirmTest extends AppHarness {
    @Before
    public void andi() throws Exception {
        // Runs before each test, so every screen starts with a stored login.
        signIn("andi", "andi1234");
    }

    /** A row as the list draws it: its visible texts and the card's colour. */
    private static String row(ListView list, int position) {
        // getView with a null convertView inflates a new row, so the result reflects only this
        // position's binding.
        View v = list.getAdapter().getView(position, null, list);
        StringBuilder b = new StringBuilder();
        for (int id : new int[]{R.id.teks_primary, R.id.masukkeluar, R.id.teks_keterangan, R.id.teks_alasankonfirmasi}) {
            TextView t = v.findViewById(id);
            // Each visible text is followed by |, and hidden ones add nothing; with the colour int
            // appended last, two visible texts A and B on a white card give A|B|-1.
            b.append(t.getVisibility() == View.VISIBLE ? t.getText() + "|" : "");
        }
        return b.append(((CardView) v.findViewById(R.id.form)).getCardBackgroundColor().getDefaultColor()).toString();
    }

    /** A flag or forgotten check-in/out request of andi, stored as the history screens store it. */
    private static void ask(Object idLogAbsen, String flag, String waktu, String keterangan, String status) throws Exception {
        // All of these go into konfirmasiflag with an empty reason id; idLogAbsen is an Object, so
        // either a log id or an empty string can be passed, as the forgotten check-in rows do.
        server.insert("konfirmasiflag", new JSONObject().put("idpegawai", 11).put("idlogabsen", idLogAbsen).put("flag", flag)
                .put("waktu", waktu).put("idalasanmasukkeluar", "").put("keterangan", keterangan).put("status", status));
    }

    /** Lets the image loader's delayed hand-offs run. */
    private static boolean later() {
        // Moves 250 ms of looper time and returns true, so it can lead a waitUntil condition with
        // && and push time forward on each poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return true;
    }

    @Test
    public void confirmationsPageThroughTheServersRowsWithTheirStatus() throws Exception {
        JSONObject late = null;   // andi's late check-in two days ago
        // Keeps the last check-in row (masukkeluar m) dated two days back; the seeded logs must
        // hold one, since late is dereferenced right after.
        for (JSONObject log : server.select("logabsen", "idpegawai", 11)) {
            late = log.getString("waktu").startsWith(StubServer.date(-2)) && log.getString("masukkeluar").equals("m") ? log : late;
        }
        ask(late.getInt("id"), "tidak-terlambat", late.getString("waktu"), "Macet", "na");
        // Fifty forgotten check-ins dated 20 to 69 days back are added to the five other rows, so
        // the 55 rows fill a first page of 50 and a second page of 5.
        for (int i = 0; i < 50; i++) {
            ask("", "lupaabsenmasuk", StubServer.date(-20 - i) + " 07:00:00", "Lupa " + i, "c");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.civ_konfirmasi).performClick();
        Konfirmasi konfirmasi = next(main, Konfirmasi.class);
        ListView list = konfirmasi.findViewById(R.id.list);
        // Both conditions are awaited, so the assertions read a list that has finished its first
        // load and is on screen.
        waitUntil("the first page", () -> list.getAdapter().getCount() == 50 && list.getVisibility() == View.VISIBLE);

        // newest first: the pending permit, the refused flag, the check-in awaiting confirmation, the approved permit
        Konfirmasi k = konfirmasi;
        // Rows awaiting confirmation are expected on the status_c colour, while rows 3 and 4 are
        // expected on a white card, whose int value prints as -1.
        int white = 0xFFFFFFFF, pending = ContextCompat.getColor(k, R.color.status_c);
        String permit = k.getString(R.string.dashboardkonfirmasilembur_text_flagijintidakmasuk), in = k.getString(R.string.umum_label_absenmasuk);
        // The permit's range from 5 to 6 days ahead is formatted with the app's own helpers, so
        // the expected text follows the same formatting as the screen.
        assertEquals(AppUtils.formatDateRange(k, StubServer.date(5), StubServer.date(6)) + "|Kontrol ke dokter|" + permit + "|" + pending, row(list, 0));
        assertEquals(AppUtils.formatDateLong(k, late.getString("waktu")) + "|" + in + "|Macet|" + k.getString(R.string.dashboardkonfirmasilembur_text_flagtidakterlambat)
                + "|" + ContextCompat.getColor(k, R.color.status_na), row(list, 1));
        // The check-in from 3 days back at 13:57 shows both reasons, location and face sample,
        // joined by a comma in one badge.
        assertEquals(AppUtils.formatDateLong(k, StubServer.date(-3) + " 13:57:00") + "|" + in + "|" + k.getString(R.string.konfirmasi_karena_lokasi) + ","
                + k.getString(R.string.konfirmasi_karena_sampel_wajah) + "|" + pending, row(list, 2));
        assertTrue(row(list, 3), row(list, 3).endsWith("|Pulang kampung|" + permit + "|" + white));
        assertTrue(row(list, 4), row(list, 4).endsWith(k.getString(R.string.dashboard_logabsen_lupaabsenkeluar) + "|" + white));

        // the photos come from the server, and the attachment opens in PhotoView
        View log = list.getAdapter().getView(2, null, list);
        // Row 2's view is bound once and kept; because later() runs inside the condition, the
        // loader's delayed work can run until all three thumbnails are requested: the log photo,
        // the employee photo and the permit attachment.
        waitUntil("the thumbnails", () -> later() && requests().contains("GET /v321/logabsen/2/1/_thumb") && requests().contains("GET /v321/pegawai/foto/1/11/_thumb")
                && requests().contains("GET /v321/ijintidakmasuk/lampiran/fromuser/1/2/_thumb"));
        // Tapping row 0's attachment opens PhotoView, whose address is the thumbnail path without
        // _thumb, so PhotoView fetches the full image, as the wait below confirms.
        list.getAdapter().getView(0, null, list).findViewById(R.id.lampiranijintidakmasuk).performClick();
        PhotoView photo = next(konfirmasi, PhotoView.class);
        assertEquals(ContextCompat.getColor(k, R.color.warna_masuk),   // the permit's row bound later leaves this reason badge's colour
                ((GradientDrawable) log.findViewById(R.id.teks_alasankonfirmasi).getBackground()).getColor().getDefaultColor());
        assertEquals(ApiEndpoints.permitAttachmentFromUser + "/1/2", photo.getIntent().getStringExtra("alamat"));
        waitUntil("the attachment", () -> requests().contains("GET /v321/ijintidakmasuk/lampiran/fromuser/1/2"));
        log.findViewById(R.id.pegawai_foto).performClick();
        // The log photo's address ends in a slash after its two ids; it is read from the started
        // intent without building PhotoView.
        assertEquals(ApiEndpoints.attendanceLog + "/2/1/", shadowOf(konfirmasi).getNextStartedActivity().getStringExtra("alamat"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.pegawai_foto).performClick();   // the permit's row: andi's own photo
        PhotoView own = next(konfirmasi, PhotoView.class);
        assertEquals(ApiEndpoints.pegawaiPhoto + "/1/11/", own.getIntent().getStringExtra("alamat"));
        waitUntil("andi's photo", () -> requests().contains("GET /v321/pegawai/foto/1/11/"));

        // scrolling to the end asks for the next page after the last row; the button brings the list back up
        String startfrom = ((JsonPathHolder) list.getAdapter().getItem(49)).getValue("startfrom");
        // The startfrom value of row 49 is the cursor that the next page request must carry;
        // selecting the last row reaches the end and starts that load, shown by the progress bar.
        list.setSelection(49);
        waitUntil("the bar for the next page", () -> konfirmasi.findViewById(R.id.smoothprogressbar).getVisibility() == View.VISIBLE);
        ((FutureTask<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(konfirmasi, "loadTask"), "mFuture")).get(10, TimeUnit.SECONDS);
        assertEquals(50, list.getAdapter().getCount());   // the fetched page waits for the main thread, which tells the list
        // The load task's future is awaited for up to ten seconds, but the five new rows arrive
        // only once the main thread runs the hand-off, giving 50 + 5 = 55.
        waitUntil("the second page", () -> list.getAdapter().getCount() == 55);
        assertNotEquals(View.VISIBLE, konfirmasi.findViewById(R.id.smoothprogressbar).getVisibility());
        // The request path ends with row 49's startfrom value, and the oldest seeded request, Lupa
        // 49, is last at position 54.
        assertTrue(requests().contains("GET /v321/dashboard-pegawai/konfirmasi_lengkap/" + startfrom));
        assertTrue(row(list, 54), row(list, 54).contains("|Lupa 49|"));
        View top = konfirmasi.findViewById(R.id.moveToTop);
        assertEquals(View.VISIBLE, top.getVisibility());
        // The shadow's recorded position is reset to -1 first, so the check after the click can
        // only pass if the button scrolls to 0.
        ReflectionHelpers.setField(shadowOf(list), "smoothScrolledPosition", -1);
        top.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(list).getSmoothScrolledPosition());   // the shadow records the scroll
        // The button hides itself only once later() lets looper time pass for its delayed work.
        waitUntil("the button to hide itself", () -> later() && top.getVisibility() != View.VISIBLE);

        // a pull to refresh shows a request made meanwhile, from the first page again
        ask("", "lupaabsenkeluar", StubServer.date(0) + " 05:00:00", "Baru", "c");
        // The refresh listener is read from the layout's field and called directly, as a swipe
        // would; the request added for today at 05:00 must then be row 0 of the reloaded first
        // page.
        SwipeRefreshLayout swipe = konfirmasi.findViewById(R.id.swipe);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitUntil("the reload", () -> list.getAdapter().getCount() >= 50 && list.getVisibility() == View.VISIBLE);
        assertTrue(row(list, 0), row(list, 0).contains("|Baru|"));
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnReasonAndAPermitsAttachment() throws Exception {
        server.find("logabsen", "id", 2).put("konfirmasi", "f");   // the face sample alone
        // Built directly with no dashboard click; with only the seeded data, the list holds four
        // rows.
        Konfirmasi k = Robolectric.buildActivity(Konfirmasi.class, new Intent(app(), Konfirmasi.class)).setup().get();
        ListView list = k.findViewById(R.id.list);
        waitUntil("the list", () -> list.getAdapter().getCount() == 4 && list.getVisibility() == View.VISIBLE);
        View reused = list.getAdapter().getView(3, null, list);   // the forgotten check-out, with its reason
        // Binding rows 1 and 0 into the view first bound for row 3 checks that each bind resets
        // what the previous row set: row 1 must show only its single reason, and row 0 must show
        // the photo row and attachment again.
        list.getAdapter().getView(1, reused, list);   // the check-in awaiting confirmation
        assertEquals(k.getString(R.string.konfirmasi_karena_sampel_wajah), ((TextView) reused.findViewById(R.id.teks_alasankonfirmasi)).getText().toString());
        list.getAdapter().getView(0, reused, list);   // the pending permit
        assertEquals(View.VISIBLE, reused.findViewById(R.id.barisfoto).getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.lampiranijintidakmasuk).getVisibility());
    }

    @Test
    public void holidaysFromTheDashboardShowTheServersListAndASearchNarrowsIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The holiday screen is opened by a long click on its dashboard tile.
        main.findViewById(R.id.harilibur).performLongClick();
        HariLibur libur = next(main, HariLibur.class);
        ListView list = libur.findViewById(R.id.list);
        waitUntil("the holidays", () -> list.getVisibility() == View.VISIBLE);
        assertNotEquals(View.VISIBLE, libur.findViewById(R.id.smoothprogressbar).getVisibility());
        assertEquals(2, list.getAdapter().getCount());   // each once, whenever the filter answers
        SearchView search = (SearchView) ((Toolbar) libur.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        // A query set without submitting still filters at once: only Libur Hari Raya matches raya,
        // so the match ignores case.
        search.setQuery("raya", false);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Libur Hari Raya", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.keterangan)).getText().toString());
        // Clearing the query brings back both items, with Cuti Bersama first and its one-day range
        // from 10 days back formatted by the app's helper.
        search.setQuery("", false);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(AppUtils.formatDateRange(libur, StubServer.date(-10), StubServer.date(-10)), ((TextView) first.findViewById(R.id.label)).getText().toString());
        assertEquals("Cuti Bersama", ((TextView) first.findViewById(R.id.keterangan)).getText().toString());
    }

    @Test
    public void activityPageRecordsAnEntryThatTheServerLists() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View button = main.findViewById(R.id.inputaktifitasharian);
        // The activity button becomes visible only once the dashboard's setting has arrived, hence
        // the wait.
        waitUntil("the dashboard's setting", () -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        InputAktivitasHarian form = next(main, InputAktivitasHarian.class);
        WebView web = form.findViewById(R.id.form);
        // The form is a WebView that loads the server's page with the access token sent as a
        // Bearer Authorization header.
        String url = shadowOf(web).getLastLoadedUrl();
        String authorization = shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization");
        assertEquals(server.base + "/aktivitaspegawai", url);
        assertEquals("Bearer " + android.support.a.a_2.getAccessToken(app()), authorization);

        // the page's part: the first load with the token starts a session, its own posts carry the cookie
        HttpURLConnection load = (HttpURLConnection) new URL(url).openConnection();
        load.setRequestProperty("Authorization", authorization);
        assertEquals(200, load.getResponseCode());
        // Only the name=value part before the first ; of Set-Cookie is kept, as a browser sends it
        // back.
        String cookie = load.getHeaderField("Set-Cookie").split(";")[0];
        String tanggal = StubServer.date(0);
        // The activity text is url-encoded, with %26 for the ampersand; the server stores it
        // decoded, and the returned page shows it HTML-escaped as &amp;.
        HttpURLConnection posted = post(url, cookie, "tanggal=" + tanggal + "&kegiatan=Rapat+produksi+%26+laporan");
        String page = new String(posted.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("<td>" + tanggal + "</td><td>Rapat produksi &amp; laporan</td>"));
        assertEquals("Rapat produksi & laporan", server.find("aktivitas", "idpegawai", 11).getString("kegiatan"));
        assertEquals(401, post(url, "", "kegiatan=x").getResponseCode());   // no session, nothing recorded
        // The table must still hold exactly one entry, so the rejected post added nothing.
        assertEquals(1, server.table("aktivitas").size());
    }

    /** A form post as the page makes it (a browser sends the form url-encoded, as HttpURLConnection does). */
    private static HttpURLConnection post(String url, String cookie, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput(true) makes this a POST; nothing is read here, so the caller's
        // getResponseCode or getInputStream completes the exchange and picks what to inspect.
        http.setDoOutput(true);
        http.setRequestProperty("Cookie", cookie);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return http;
    }

    @Test
    public void anInactiveAccountGetsTheServersErrorOnBothLists() throws Exception {
        // With aktif set to t, the server is expected to answer both list requests with 403 and
        // its message.
        server.find("pegawai", "id", 11).put("aktif", "t");
        // Each screen is built directly and checked the same way: the error view is shown, the
        // latest dialog carries the server's text, and the list stays GONE.
        for (Class<? extends Activity> screen : new Class[]{Konfirmasi.class, HariLibur.class}) {
            Activity list = Robolectric.buildActivity(screen, new Intent(app(), screen)).setup().get();
            waitUntil("the error view", () -> list.findViewById(R.id.somethingerror).getVisibility() == View.VISIBLE);
            TextView message = ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals("403: Akun pegawai tidak aktif", message.getText().toString());
            assertEquals(View.GONE, list.findViewById(R.id.list).getVisibility());
        }
    }
}
