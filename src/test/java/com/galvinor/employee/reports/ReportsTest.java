/*
 * Robolectric tests of the employee app's report screens, run against a stub server with a user
 * signed in before each test. Each test opens a screen, waits until its request is answered, and
 * compares what the views show with rows the stub server returns. Helpers flatten view trees into
 * "|"-joined text so whole rows compare as strings. Other helpers step month lists with the
 * previous and next buttons, drive toolbar menus, search and date pickers, and tap popup items
 * through the window manager's views. Expected dates come from the stub server's day offsets, so
 * they follow the current date. A few tests build fragments or the week calendar directly in bare
 * host activities.
 */
package com.galvinor.employee.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.a.a_2.CalendarDay;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galvinor.employee.AppHarness;
import com.galvinor.employee.R;
import com.galvinor.employee.activity.MainActivity;
import com.galvinor.employee.activity.jadwalshift.JadwalShift;
import com.galvinor.employee.activity.jamkerja.AttendanceDetailFragment;
import com.galvinor.employee.activity.jamkerja.DetailRekapAbsen;
import com.galvinor.employee.activity.jamkerja.JamKerja;
import com.galvinor.employee.activity.jamkerja.LaporanPdf;
import com.galvinor.employee.activity.jamkerja.RekapHasilFragment;
import com.galvinor.employee.activity.jamkerja.ScheduleDetailFragment;
import com.galvinor.employee.activity.terlambat.Terlambat;
import com.galvinor.employee.activity.tidakmasuk.TidakMasuk;
import com.galvinor.employee.database.EmployeeDatabase;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.inheriten.WeekCalendar;
import com.galvinor.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/** J17 work hours, J18 day recap, J19 PDF report, J20 late list, J21 absence list, J22 shift schedule, J42 week calendar. */
public class ReportsTest extends AppHarness {

    /** andi has removed the ads: the ads 8.4.0 banner can't be measured in this build (it needs basement 8.4.0). */
    @Before
    public void signedIn() throws Exception {
        signIn("andi", "andi1234");
    }

    /**
     * The stub server's date string for that day offset, parsed as yyyy-MM-dd, so the time is
     * midnight. Month arithmetic such as add(MONTH, -1) and getActualMaximum then works on that
     * calendar date.
     */
    private static Calendar day(int offset) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(StubServer.date(offset)));
        return c;
    }

    /**
     * Runs the tasks queued on the main looper, so clicks, menu actions and posted view updates
     * take effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's request is answered (its progress dialog is gone). */
    private static void settle() {
        // The condition also holds when no dialog was ever shown, or the latest one is another
        // kind of dialog, so a screen that shows no progress settles at once.
        waitUntil("answer", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    /**
     * The explicit Intent gives the activity its component; setup() takes it to the visible state
     * before the wait for its first request.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, new Intent(app(), screen)).setup().get();
        settle();
        return activity;
    }

    /** The shown texts of a view tree, each followed by "|". */
    private static String text(View v) {
        // Hidden and gone views add nothing, so expected strings leave out placeholders the rows
        // hide.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Any TextView, buttons included, ends the recursion; it counts as one text even if it has
        // children.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder b = new StringBuilder();
        // The guard also covers leaf views that are neither TextView nor ViewGroup; they give "".
        // For example, a row with visible texts "1 Jan" and "15 menit" gives "1 Jan|15 menit|".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        // Each row is rendered by the adapter with no recycled view instead of being read from the
        // ListView's children, so rows outside the laid-out area count too; each row ends with a
        // newline.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            b.append(text(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return b.toString();
    }

    /** Back, then forward while the first answer is still coming: the list shows the shown month's rows again. */
    private static void backAndForth(Activity a) {
        // The rows are captured before the clicks. Previous and next fire with no settle between
        // them, so the earlier month's answer can arrive after the later one's; the check proves
        // the list ends on the month first shown.
        ListView list = a.findViewById(R.id.list);
        String shown = rows(list);
        a.findViewById(R.id.previous).performClick();
        a.findViewById(R.id.next).performClick();
        settle();
        assertEquals(shown, rows(list));
    }

    /** Steps the month list back until it shows the month of the given day. */
    private static ListView monthOf(Activity a, Calendar day) {
        // The loop only steps back, so the day must lie in the shown month or an earlier one; the
        // title is compared in the default locale's "MMMM yyyy" form.
        while (!DateFormat.format("MMMM yyyy", day).toString().equals(text(a, R.id.title))) {
            a.findViewById(R.id.previous).performClick();
            settle();
        }
        return a.findViewById(R.id.list);
    }

    private static void menu(Activity a, int item) {
        // Queued work runs before the toolbar menu is read and again after the action, so its
        // effects are visible to the caller.
        idle();
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private static void search(Activity a, String query) {
        ((SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_pencarian).getActionView()).setQuery(query, false);
        idle();
    }

    /** Picks the start date of the PDF report in its date picker. */
    private static void pickStart(LaporanPdf pdf, Calendar date) {
        // Clicking the start field shows a DatePickerDialog, taken as the latest dialog;
        // updateDate takes a zero-based month like Calendar.MONTH, so the values pass through
        // unchanged.
        pdf.findViewById(R.id.tanggal_awal).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void workHoursShowTheMonthsDaysSearchAndStepBack() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.jamkerja_dash).performClick();
        JamKerja jamKerja = next(main, JamKerja.class);
        settle();
        ListView list = jamKerja.findViewById(R.id.list);
        // The current month's list has one row per day up to today; on the 17th it has 17 rows.
        assertEquals(day(0).get(Calendar.DAY_OF_MONTH), list.getAdapter().getCount());

        // This steps back only when two days ago falls in the previous month, for example on the
        // 1st or 2nd.
        monthOf(jamKerja, day(-2));
        String late = AppUtils.formatDateShort(jamKerja, StubServer.date(-2));
        // Searching for that day's short date leaves its single row; the stub record for it is 15
        // minutes late in and 5 minutes late out.
        search(jamKerja, late);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(rows(list), rows(list).contains(late + "|Terlambat|:|15 menit|Pulang Terlambat|:|5 menit|"));

        // The search is cleared first, so the filter hides nothing. A full past month then has one
        // row per day, for example 30 for April.
        Calendar before = day(-2);
        before.add(Calendar.MONTH, -1);
        search(jamKerja, "");
        monthOf(jamKerja, before);
        assertEquals(before.getActualMaximum(Calendar.DAY_OF_MONTH), list.getAdapter().getCount());
        backAndForth(jamKerja);
    }

    @Test
    public void rowPopupOpensTheDaysRecap() throws Exception {
        JamKerja jamKerja = open(JamKerja.class);
        ListView list = monthOf(jamKerja, day(-2));
        search(jamKerja, AppUtils.formatDateShort(jamKerja, StubServer.date(-2)));
        // The first child is the only row left after the search; its menu button opens a popup
        // menu.
        list.getChildAt(0).findViewById(R.id.menu_log_absen).performClick();
        idle();
        tapPopupItem("Detail");
        DetailRekapAbsen recap = next(jamKerja, DetailRekapAbsen.class);
        settle();

        assertEquals(AppUtils.formatDateShort(recap, StubServer.date(-2)), text(recap, R.id.tvtanggal));
        assertEquals("Siang", text(recap, R.id.tvjamkerja));
        assertEquals("Terlambat", text(recap, R.id.textselisihmasuk));
        assertEquals("15 menit", text(recap, R.id.tvselisihmasuk));
        assertTrue(text(recap, R.id.tvwaktumasuk).endsWith("14:15:00"));
        ImageView photo = recap.findViewById(R.id.foto_asli);   // the server's photo, resized (the placeholder is smaller)
        // The dimension converted to pixels; the wait below polls until the decoded bitmap has
        // that width.
        int size = (int) recap.getResources().getDimension(R.dimen.umum_158dp);
        waitUntil("photo", () -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == size);
        assertTrue(requests().contains("GET /v321/pegawai/foto"));
        List<String> tabs = new ArrayList<>();
        // One entry per fragment in manager order; a fragment with no list adds "" so positions
        // stay aligned.
        for (Fragment f : recap.getSupportFragmentManager().getFragments()) {
            ListView tab = f.getView().findViewById(R.id.list);
            tabs.add(tab == null ? "" : rows(tab));
        }
        assertEquals(4, tabs.size());   // schedule, logs, and the times counted (late in by the log, out by the schedule)
        // Joined with "#", the first empty entry makes the string start with "#". Then come the
        // schedule (14:00 to 22:00), the logs (14:15 to 22:05), and the counted times: 14:15 from
        // attendance and 22:00 from the schedule. (?s) lets "." cross row newlines.
        assertTrue(tabs.toString(), String.join("#", tabs).matches("(?s)#.*14:00:00\\|.*22:00:00\\|.*#.*14:15:00\\|.*22:05:00\\|.*"
                + "#.*14:15:00\\|.*Kehadiran\\|.*Pegawai\\|.*22:00:00\\|.*Jadwal\\|.*"));
    }

    @Test
    public void recapTabsShowAllValuesOfARowReusedFromAnEmptyOne() throws Exception {
        // The full row is copied through toString, so the keys added to it leave the empty row
        // holding only waktu.
        JSONObject empty = new JSONObject().put("waktu", StubServer.date(-2) + " 14:00:00"), full = new JSONObject(empty.toString());
        for (String key : new String[]{"masukkeluar", "alasan", "terhitungkerja", "terhitung", "flag", "shiftsambungan"}) {
            full.put(key, "k");
        }
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Each tab fragment gets the same two-row JSON array under the "data" argument.
        for (Fragment tab : new Fragment[]{new ScheduleDetailFragment(), new AttendanceDetailFragment(), new RekapHasilFragment()}) {
            Bundle data = new Bundle();
            data.putString("data", "[" + empty + "," + full + "]");
            tab.setArguments(data);
            // The tab is added with no container; commitNow runs its lifecycle at once, so
            // getView() is ready on the next line.
            host.getSupportFragmentManager().beginTransaction().add(tab, null).commitNow();
            ListView list = tab.getView().findViewById(R.id.list);
            waitUntil("the rows", () -> list.getAdapter().getCount() == 2);
            // Row 1 is rendered into the view first made for the empty row 0. It must equal a
            // fresh render, so rebinding has to show every field the full row sets rather than
            // keep row 0's hidden or stale state.
            View reused = list.getAdapter().getView(0, null, list);
            assertEquals(text(list.getAdapter().getView(1, null, list)), text(list.getAdapter().getView(1, reused, list)));
        }
    }

    /** Taps the item of the shown popup menu whose title is given. */
    private static void tapPopupItem(String title) throws Exception {
        // A popup menu lives in its own window outside the activity's view tree;
        // WindowManagerGlobal's mViews list holds the root of each window and is read by
        // reflection.
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        for (View root : ReflectionHelpers.<List<View>>getField(windows, "mViews")) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            // The walk goes up from the first view with that text until its parent is a ListView,
            // the popup's item list, then clicks that item at its position. If no window has a
            // match, the error below is thrown.
            for (View v = found.isEmpty() ? null : found.get(0); v != null && v.getParent() instanceof View; v = (View) v.getParent()) {
                if (v.getParent() instanceof ListView) {
                    ListView items = (ListView) v.getParent();
                    items.performItemClick(v, items.getPositionForView(v), 0);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    @Test
    public void pdfReportOfAPickedRangeIsHandedToAViewer() throws Exception {
        JamKerja jamKerja = open(JamKerja.class);
        menu(jamKerja, R.id.menu_downloadreport);
        LaporanPdf pdf = next(jamKerja, LaporanPdf.class);
        pickStart(pdf, day(-3));
        menu(pdf, R.id.simpan);
        // The screen finishes once it has handed the report on, so finishing marks the end of the
        // request.
        waitUntil("viewer", pdf::isFinishing);

        Intent view = shadowOf(pdf).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer's data URL is fetched directly. ISO_8859_1 maps each byte to one char, so the
        // binary parts of the PDF don't break the string searches.
        HttpURLConnection http = (HttpURLConnection) new URL(view.getDataString()).openConnection();
        assertEquals("application/pdf", http.getContentType());
        String document = new String(http.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        assertTrue(document.startsWith("%PDF-") && document.trim().endsWith("%%EOF"));
        // PDF text strings sit in parentheses; the title covers the picked start date up to today.
        assertTrue(document.contains("(Laporan Kehadiran Andi Pratama " + StubServer.date(-3) + " s/d " + StubServer.date(0) + ")"));
        // Worked numbers: in 14:15 and out 22:05 give 7:50 of work; against the 14:00 to 22:00
        // schedule that is 0:15 late and 0:05 overtime.
        assertTrue(document, document.contains("(" + StubServer.date(-2) + "  Siang, masuk 14:15:00, keluar 22:05:00, lama kerja 7:50, terlambat 0:15, lembur 0:05)"));
    }

    /** A month list shows the server's rows of the month of that day, and none the month before. */
    private static void monthList(Class<? extends Activity> screen, int offset, Function<Activity, String> rows) throws Exception {
        Activity a = open(screen);
        // The expected text is built from the activity after it is open, since the date formats
        // need a context.
        ListView list = monthOf(a, day(offset));
        assertEquals(rows.apply(a), rows(list));
        backAndForth(a);
        a.findViewById(R.id.previous).performClick();
        settle();
        // The month before the row's month has no server rows, so the list is empty and the
        // no-data view shows.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.halaman_tidak_ada_data).getVisibility());
    }

    @Test
    public void lateListShowsTheMonthsLateDays() throws Exception {
        // One late day, two days ago, with 15 minutes late.
        monthList(Terlambat.class, -2, a -> AppUtils.formatDateShort(a, StubServer.date(-2)) + "|15 menit|\n");
    }

    @Test
    public void absenceListShowsTheMonthsAbsencesWithThePermitsReason() throws Exception {
        // A one-day absence permit for four days ago; the list should show its keterangan text as
        // the reason.
        server.insert("ijintidakmasuk", new JSONObject().put("idpegawai", 11).put("tanggalawal", StubServer.date(-4))
                .put("tanggalakhir", StubServer.date(-4)).put("idalasantidakmasuk", "").put("keterangan", "Sakit demam").put("status", "a"));
        monthList(TidakMasuk.class, -4, a -> AppUtils.formatDateNoTime(a, StubServer.date(-4)) + "|Sakit demam|\n");
    }

    @Test
    public void shiftScheduleShowsEveryDayOfThisMonth() throws Exception {
        JadwalShift jadwal = open(JadwalShift.class);
        RecyclerView days = jadwal.findViewById(R.id.my_recycler_view);
        // The shift schedule has one row per day of the whole current month, future days included.
        assertEquals(day(0).getActualMaximum(Calendar.DAY_OF_MONTH), days.getAdapter().getItemCount());
        // Zero-based position of today in the list.
        int today = day(0).get(Calendar.DAY_OF_MONTH) - 1;
        // andi works Pagi, Pagi, Siang, Siang, then a day off, from 15 days ago: today is Pagi
        assertEquals(AppUtils.getDayName(jadwal, day(0).get(Calendar.DAY_OF_WEEK)) + ", " + AppUtils.formatDateShort(jadwal, StubServer.date(0))
                + "|Pagi 06:00 - 14:00|", text(row(days, today)));
        // The five-day cycle starts 15 days ago, and 15 mod 5 is 0, so today is Pagi. Both today+4
        // and today-1 fall on the fifth cycle day, the day off; today-1 is used near the month's
        // end.
        assertTrue(text(row(days, today + 4 < days.getAdapter().getItemCount() ? today + 4 : today - 1)).endsWith("|Libur|"));
    }

    /** The row the list shows at that position, as it binds it when scrolled there. */
    private static View row(RecyclerView list, int position) {
        // The holder is created with view type 0 and bound off-screen, then measured at 480px wide
        // with unbounded height and laid out, so rows outside the visible area can be read too.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        holder.itemView.layout(0, 0, 480, holder.itemView.getMeasuredHeight());
        return holder.itemView;
    }

    @Test
    public void weekCalendarShowsThisWeekAndReportsATappedDay() throws Exception {
        // The activity is only created, so the calendar can be set as content and fixed before
        // start and resume.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create();
        WeekCalendar calendar = new WeekCalendar(screen.get(), Robolectric.buildAttributeSet().build());
        screen.get().setContentView(calendar);
        // Android's ViewAnimator shows child 0 after addView(grid, 0); Robolectric's shadow of it
        // leaves "child 1" (none) shown, so the real state is set again here
        ((ViewFlipper) calendar.findViewById(R.id.rv_day)).setDisplayedChild(0);
        screen.start().resume().visible();
        idle();
        Calendar today = day(0);
        // Calendar.DAY_OF_WEEK counts Sunday as 1, so Sunday maps to column 0 of the seven-day
        // grid.
        int column = today.get(Calendar.DAY_OF_WEEK) - 1;
        GridView week = (GridView) ((ViewGroup) calendar.findViewById(R.id.rv_day)).getChildAt(0);
        assertEquals(7, week.getChildCount());
        assertTrue(text(week.getChildAt(column)).endsWith("|" + today.get(Calendar.DAY_OF_MONTH) + "|"));
        assertEquals(AppUtils.getMonthName(screen.get(), String.valueOf(today.get(Calendar.MONTH) + 1)) + " " + today.get(Calendar.YEAR),
                text(screen.get(), R.id.tv_year_mouth));
        // Before any tap, the selected date is today.
        assertEquals(StubServer.date(0), calendar.getSelectedDateString());

        // A one-element array serves as a counter the lambda can change.
        int[] reported = {0};
        calendar.setDateListener(() -> reported[0]++);
        // A neighbour in the same week: the next column, or Friday when today is Saturday. The
        // expected offset is tapped minus column; for column 6 that is date(-1).
        int tapped = column == 6 ? 5 : column + 1;
        week.getChildAt(tapped).findViewById(R.id.tv_calendar_day).performClick();
        assertEquals(1, reported[0]);
        assertEquals(StubServer.date(tapped - column), calendar.getSelectedDateString());

        // a grey day of the month before, tapped in a month's first week, then swipes on past that
        // month's last week: the month after it comes
        ViewGroup flipper = calendar.findViewById(R.id.rv_day);
        // As the test uses them, a positive dx steps to earlier weeks and a negative one to later
        // weeks. The loop stops, within 20 swipes, when the shown week's first cell is a grey day
        // of the month before.
        for (int i = 0; i < 20 && !((CalendarDay) ((GridView) flipper.getChildAt(0)).getAdapter().getItem(0)).isLastMonthDay; i++) {
            swipe(calendar, 100);
        }
        GridView first = (GridView) flipper.getChildAt(0);
        CalendarDay grey = (CalendarDay) first.getAdapter().getItem(0);
        assertTrue(grey.isLastMonthDay);
        first.getAdapter().getView(0, null, first).findViewById(R.id.tv_calendar_day).performClick();
        // Six swipes forward pass that month's last week whatever its length.
        for (int i = 0; i < 6; i++) {
            swipe(calendar, -100);
        }
        Calendar after = Calendar.getInstance();
        // For example, a grey day in February (month 2) in March's first week gives set(year, 2 +
        // 1, 1), April 1, the month after March. Calendar rolls month 12 into January of the next
        // year.
        after.set(grey.year, grey.month + 1, 1);   // grey.month counts from 1
        assertEquals(AppUtils.getMonthName(screen.get(), String.valueOf(after.get(Calendar.MONTH) + 1)) + " " + after.get(Calendar.YEAR),
                text(screen.get(), R.id.tv_year_mouth));
    }

    /** A finger put down on the calendar and dragged sideways by dx pixels. */
    private static void swipe(WeekCalendar calendar, float dx) {
        // Only the intercept path gets the down and move events, at the same height 300 and 300 +
        // dx pixels across, so the calendar's own gesture handling decides whether the week
        // changes.
        calendar.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 50, 0));
        calendar.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300 + dx, 50, 0));
    }

    @Test
    public void monthsStepAcrossTheYearAndAFutureMonthIsEmpty() throws Exception {
        JamKerja jamKerja = open(JamKerja.class);
        Calendar month = day(0);
        // back is the number of clicks to reach last December: in March (MONTH 2) it is 3, for
        // February, January and December. The remaining back + 1 clicks go forward to April, one
        // month past the current one.
        int back = month.get(Calendar.MONTH) + 1;
        for (int i = 0; i < 2 * back + 1; i++) {
            jamKerja.findViewById(i < back ? R.id.previous : R.id.next).performClick();
            settle();
        }
        List<String> asked = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        for (String request : requests()) {
            if (request.startsWith("GET /v321/dashboard-pegawai/jamkerja/")) {
                asked.add(request.substring(request.lastIndexOf('/') + 1));
                expected.add(DateFormat.format("yyMM", month).toString());
                // Trace for back 3: one entry for the opening month, then three steps back to
                // December, then four steps forward, eight in all. The direction turns once the
                // list holds back + 1 months.
                month.add(Calendar.MONTH, expected.size() <= back ? -1 : 1);
            }
        }
        assertEquals(expected, asked);
        // Index back is last year's December, for example "2412".
        assertEquals(String.format("%02d12", day(0).get(Calendar.YEAR) % 100 - 1), asked.get(back));
        // The future month ends the walk and has no rows.
        assertEquals(0, ((ListView) jamKerja.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, jamKerja.findViewById(R.id.halaman_tidak_ada_data).getVisibility());
    }

    @Test
    public void refusedRecapAndAReversedRangeShowTheirErrors() throws Exception {
        // The recap id is not the signed-in user's, so the server refuses it and an error dialog
        // shows in place of the tabs.
        DetailRekapAbsen recap = Robolectric.buildActivity(DetailRekapAbsen.class,
                new Intent(app(), DetailRekapAbsen.class).putExtra("id", "1209000")).setup().get();   // budi's recap
        settle();
        assertEquals("Rekap absen tidak ditemukan", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).replace("|", ""));
        assertNull(((ViewPager) recap.findViewById(R.id.pager)).getAdapter());

        LaporanPdf pdf = Robolectric.buildActivity(LaporanPdf.class).setup().get();
        // A start date of tomorrow, later than the range's end, has to raise the wrong-range alert
        // without requesting the report.
        pickStart(pdf, day(1));
        menu(pdf, R.id.simpan);
        assertEquals(pdf.getString(R.string.umum_alert_tanggalawalakhirsalah) + "|", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        assertFalse(requests().toString().contains("laporan/pdf"));
    }
}
