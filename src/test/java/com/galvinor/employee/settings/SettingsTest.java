/*
 * Robolectric tests drive the account settings screen and the screens it opens against the
 * harness's stub server, checking both what the UI shows and what the server tables hold
 * afterwards. Most tests start with openSettings, which signs in through the harness and then
 * builds the settings activity with the extras the dashboard would pass. Child screens are reached
 * by clicking a row and taking the next started activity, and results are handed back with
 * receiveResult so the calling screen reacts as it would on a device. HostProvider is a static
 * fake provider shared across tests: deviceImages fills its image cursor and registers it for the
 * media store, and the connection test registers it again under the capture app's authority to
 * record inserted rows.
 */
package com.galvinor.employee.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.database.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.a.a_2;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.*;

import com.alsalix.activity.ImagePickerActivity;
import com.alsalix.model.Photo;
import com.galvinor.employee.AppHarness;
import com.galvinor.employee.R;
import com.galvinor.employee.activity.MainActivity;
import com.galvinor.employee.activity.pengaturan.*;
import com.galvinor.employee.database.EmployeeDatabase;
import com.galvinor.employee.prefs.KeyPrefs;
import com.galvinor.employee.trackerhelper.GpsService;
import com.galvinor.stub.StubServer;

import org.json.JSONObject;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

/** J23 settings, J24 photo, J41 picker, J25 password, J26 re-post, J27 slip, J5 log out, J28 remove ads, J29 Data Capture. */
public class SettingsTest extends AppHarness {

    /** The platform's spinner selection (Robolectric's default reports setSelection(-1) as a selection). */
    @Before
    public void realSpinnerSelection() {
        // Set before each test rather than once per class, so it is in place before any activity
        // is built and is removed again by the matching after hook.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        // Clearing the property keeps the setting from leaking into other test classes that run in
        // the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * The name extra is what the first test expects on screen, and the attribute extra matches
     * what the photo test reads after reaching settings from the dashboard.
     */
    private static Intent settingsIntent() {
        return new Intent(app(), PengaturanAkun.class).putExtra("nama", "Andi Pratama").putExtra("atribut", "Operator Produksi");
    }

    /** Signs andi in and opens settings as the dashboard's button does. */
    private static PengaturanAkun openSettings() throws Exception {
        // Signing in first stores a login and tokens, so the screen's own server calls, such as
        // the photo and flag requests, can succeed during setup.
        signIn("andi", "andi1234");
        return Robolectric.buildActivity(PengaturanAkun.class, settingsIntent()).setup().get();
    }

    private static EmployeeDatabase db() {
        // Each call opens a new handle and does not close it; the tests only read login and
        // purchase flags through it.
        EmployeeDatabase db = new EmployeeDatabase(app());
        db.open();
        return db;
    }

    /**
     * The row is clicked first so that next() has a started intent to resolve into the screen of
     * the given class.
     */
    private static <T extends Activity> T open(Activity settings, int row, Class<T> screen) {
        settings.findViewById(row).performClick();
        return next(settings, screen);
    }

    private static String dialogMessage() {
        // Progress dialogs are skipped because ApiClient shows one before the answer, so a
        // ProgressDialog as the latest dialog means the answer has not arrived yet.
        waitUntil("a dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && !(d instanceof ProgressDialog) && d.isShowing();
        });
        // Reading android.R.id.message works for any alert dialog built on the platform's message
        // layout.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void clickMenu(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The wait covers a toolbar whose menu has not been inflated yet; performIdentifierAction
        // on a missing id would simply do nothing and the test would stall later.
        waitUntil("the menu", () -> toolbar.getMenu().findItem(id) != null);
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void idle() {
        // Runs the main looper's queued tasks, so posted clicks and callbacks take effect before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsScreenShowsServerFlagAndPhoto() throws Exception {
        PengaturanAkun settings = openSettings();
        assertEquals("Andi Pratama", ((TextView) settings.findViewById(R.id.nama)).getText().toString());
        // Waits rather than asserting, because the row's visibility follows a server flag that
        // arrives after setup.
        waitUntil("the Data Capture row the server allows", () -> settings.findViewById(R.id.sambungkedatacapture).getVisibility() == View.VISIBLE);
        // The thumbnail request in the server log is the evidence that the photo was asked for.
        waitUntil("the photo", () -> requests().contains("GET /v321/pegawai/foto/1/11/_thumb"));
    }

    /** The hosts' providers as the test plays them: the media store's images, the Data Capture app's licence rows. */
    public static final class HostProvider extends ContentProvider {
        /**
         * Replaced by every deviceImages call; query ignores all its arguments and returns this
         * same cursor for any query on a registered authority.
         */
        static MatrixCursor images;
        /**
         * Collects inserts across tests, which is why the connection test clears it before
         * registering the provider again.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return images; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Returning the given uri instead of a row uri is enough, since the tests only read the
         * stored values.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return uri; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Writes three PNGs in two folders and lists them newest first: DATE_ADDED falls by one per
     * index, so a.png is newest and c.png oldest.
     */
    private static File[] deviceImages() throws Exception {
        String[] names = {"Camera/a.png", "Camera/b.png", "Download/c.png"};
        File[] files = new File[3];
        HostProvider.images = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED});
        for (int i = 0; i < 3; i++) {
            files[i] = new File(app().getExternalFilesDir(null), names[i]);
            files[i].getParentFile().mkdirs();
            // A different colour per file makes the bytes differ, so the upload test can match the
            // server's copy to images[1].
            Files.write(files[i].toPath(), StubServer.png("#0000F" + i).data);
            HostProvider.images.addRow(new Object[]{files[i].getPath(), files[i].getName(), 1700000000 - i});
        }
        // Registering under MediaStore.AUTHORITY routes the picker's media queries to
        // HostProvider.
        Robolectric.setupContentProvider(HostProvider.class, MediaStore.AUTHORITY);
        return files;
    }

    private static ImagePickerActivity picker(Activity from) {
        // Takes the next intent started for result from the host, so each call consumes one
        // started picker.
        return Robolectric.buildActivity(ImagePickerActivity.class, shadowOf(from).getNextStartedActivityForResult().intent).setup().get();
    }

    private static View cell(ImagePickerActivity picker, int position) {
        RecyclerView grid = picker.findViewById(R.id.recyclerView);
        // An unbound or not yet laid out position has no view holder, so the wait keeps the click
        // from failing on null.
        waitUntil("cell " + position, () -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(ImagePickerActivity picker, int... positions) {
        for (int position : positions) {
            cell(picker, position).performClick();
            // Idling after each tap lets the selection update before the next tap reads the grid.
            idle();
        }
    }

    @Test
    public void pickedPhotoIsUploadedAndBothScreensReloadIt() throws Exception {
        File[] images = deviceImages();
        openSettings();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A non-empty attribute field shows the dashboard has loaded, so its settings row is ready
        // to be clicked.
        waitUntil("the dashboard", () -> ((TextView) main.findViewById(R.id.atribut)).length() > 0);
        PengaturanAkun settings = open(main, R.id.setting_account, PengaturanAkun.class);
        assertEquals("Operator Produksi", ((TextView) settings.findViewById(R.id.atribut)).getText().toString());
        settings.findViewById(R.id.foto_profile).performClick();
        ShadowActivity.IntentForResult toPhoto = shadowOf(settings).getNextStartedActivityForResult();
        // The same intent is handed back to settings at the end, with this request code as the
        // result's key.
        assertEquals(102, toPhoto.requestCode);
        ProfilFoto profil = Robolectric.buildActivity(ProfilFoto.class, toPhoto.intent).setup().get();
        profil.findViewById(R.id.ubah_foto).performClick();
        ImagePickerActivity picker = picker(profil);
        tap(picker, 1);
        // Delivers the picker's result code and intent to the photo screen as if the picker had
        // finished, which starts the upload.
        shadowOf(profil).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitUntil("the screen's answer", () -> shadowOf(profil).getResultCode() == Activity.RESULT_OK);
        // images[1] is b.png, listed at position 1 because the grid shows a, b, c newest first.
        assertArrayEquals(Files.readAllBytes(images[1].toPath()), server.files.get("pegawai/11").data);
        // The log entries are matched exactly; a GET after the POST shows the photo was fetched
        // again after the upload.
        waitUntil("the new photo", () -> requests().lastIndexOf("GET /v321/pegawai/foto") > requests().indexOf("POST /v321/pegawai/foto"));

        // Clearing the log means the next wait sees only the reloads caused by the returned
        // result.
        server.log.clear();
        // RESULT_OK for the photo request makes settings reload both its own thumbnail and the
        // general one.
        shadowOf(settings).receiveResult(toPhoto.intent, Activity.RESULT_OK, null);
        waitUntil("both photos reloaded", () -> requests().contains("GET /v321/pegawai/foto/1/11/_thumb") && requests().contains("GET /v321/pegawai/foto/_thumb"));
    }

    @Test
    public void pickerListsFoldersAndReturnsSeveralImages() throws Exception {
        File[] images = deviceImages();
        ProfilFoto host = Robolectric.buildActivity(ProfilFoto.class).setup().get();
        new a_2(host).setFolderMode(true).startPicker(7);
        // picker() builds the picker from the intent the call above started for result.
        ImagePickerActivity picker = picker(host);
        // Download at position 1 leaves Camera, holding a and b, at position 0.
        assertEquals("Download", ((TextView) cell(picker, 1).findViewById(R.id.nama)).getText().toString());
        tap(picker, 0, 0, 1, 0, 0);   // Camera, then a on, b on, a off, a on
        ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_selesai, 0);
        ArrayList<Photo> photos = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("selectedImages");
        // Five taps leave two images selected, since a is turned off and on again.
        assertEquals(2, photos.size());
        // The result follows selection order: a was reselected after b, so b comes first; both
        // paths are joined to compare in one assertion.
        assertEquals(images[1].getPath() + images[0].getPath(), photos.get(0).getPath() + photos.get(1).getPath());
    }

    /** A wrong old password is refused and changes nothing; the right one stores the new password and tokens. */
    @Test
    public void changePassword() throws Exception {
        // The access token is kept so the end can show that a successful change replaced it.
        UbahSandi screen = open(openSettings(), R.id.ubah_password, UbahSandi.class);
        String oldToken = a_2.getAccessToken(app());
        type(screen, R.id.pass_lama, "salah123");
        type(screen, R.id.pass_baru, "rahasia99");
        screen.findViewById(R.id.ubah_sandi_button).performClick();
        assertEquals("Kata sandi lama salah", dialogMessage());
        // The refused attempt leaves the server's stored password unchanged.
        assertEquals("andi1234", server.find("pegawai", "id", 11).getString("password"));

        // Only the old password is retyped; the new-password field still holds rahasia99.
        type(screen, R.id.pass_lama, "andi1234");
        screen.findViewById(R.id.ubah_sandi_button).performClick();
        waitUntil("the screen to close", screen::isFinishing);
        assertEquals("rahasia99", server.find("pegawai", "id", 11).getString("password"));
        // A successful change also gives the app new tokens, so the stored access token differs.
        assertNotEquals(oldToken, a_2.getAccessToken(app()));
    }

    /**
     * updateDate takes a zero-based month, so 2 is March, which gives the 2024-03 dates checked in
     * the posting test.
     */
    private static void pickDate(EditText field, int day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 2, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void postingDataRefusesAReversedRangeThenPostsIt() throws Exception {
        PostingData screen = open(openSettings(), R.id.postingdata, PostingData.class);
        pickDate(screen.findViewById(R.id.tanggal_awal), 20);
        // Start on the 20th and end on the 5th makes the range reversed.
        pickDate(screen.findViewById(R.id.tanggal_akhir), 5);
        clickMenu(screen, R.id.simpan);
        assertEquals("Tanggal awal tidak boleh melebihi tanggal akhir", dialogMessage());
        // The refusal happens before any request, so the posting table stays empty.
        assertTrue(server.table("posting").isEmpty());

        // Only the start changes; the end stays on the 5th, giving 2024-03-01 to 2024-03-05.
        pickDate(screen.findViewById(R.id.tanggal_awal), 1);
        clickMenu(screen, R.id.simpan);
        waitUntil("the screen to close", screen::isFinishing);
        JSONObject posting = server.table("posting").get(0);
        assertEquals("11 2024-03-01 2024-03-05", posting.get("idpegawai") + " " + posting.get("tanggalawal") + " " + posting.get("tanggalakhir"));
    }

    /** A wrong password is refused; the right one opens the slip of the picked period, served without a token. */
    @Test
    public void salarySlip() throws Exception {
        SlipGaji screen = open(openSettings(), R.id.slipgaji, SlipGaji.class);
        Spinner periode = screen.findViewById(R.id.periode);
        // The wait covers the three periods the server answers with, which arrive after setup.
        waitUntil("the periods", () -> periode.getCount() == 3);
        periode.setSelection(1);
        // Idling runs the spinner's selection callback before the password is checked.
        idle();
        type(screen, R.id.password, "salah");
        clickMenu(screen, R.id.menu_downloadreport);
        assertEquals("Kata sandi salah", dialogMessage());
        // A refused password starts no activity.
        assertNull(shadowOf(screen).getNextStartedActivity());

        type(screen, R.id.password, "andi1234");
        clickMenu(screen, R.id.menu_downloadreport);
        waitUntil("the slip to open", screen::isFinishing);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URL is opened with a plain connection carrying no Authorization header, so success
        // proves the slip is served without a token.
        try (InputStream in = new URL(view.getDataString()).openStream()) {
            // ISO-8859-1 maps each byte to one character, so the binary PDF survives into a string
            // for the prefix and text checks.
            String pdf = new String(in.readAllBytes(), "ISO-8859-1");
            assertTrue(pdf.startsWith("%PDF") && pdf.contains("Andi Pratama") && pdf.contains("Rp 5300000"));
        }
    }

    private static void logOut(PengaturanAkun settings) {
        // The click shows a confirmation dialog; its positive button sends the logout.
        settings.findViewById(R.id.log_out).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void logOutEndsTokensClearsLoginAndStopsTracker() throws Exception {
        PengaturanAkun settings = openSettings();
        String oldToken = a_2.getAccessToken(app());
        logOut(settings);
        waitUntil("the screen to close", settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // After logout the local database has no login and the stored key is empty.
        assertFalse(db().isLoggedIn());
        assertEquals("", KeyPrefs.getKey(app()));
        // The tracker service is the next service the app stopped.
        assertEquals(GpsService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // Calling an authorized endpoint with the old token and getting 401 shows the server ended
        // that token.
        HttpURLConnection call = (HttpURLConnection) new URL(server.base + "/v321/cmd/extra").openConnection();
        call.setRequestProperty("Authorization", "Bearer " + oldToken);
        assertEquals(401, call.getResponseCode());
    }

    @Test
    public void logOutRefusedByServerKeepsLogin() throws Exception {
        PengaturanAkun settings = openSettings();
        // Ending the tokens first makes the server refuse the logout call itself.
        server.endTokens(11);
        logOut(settings);
        assertEquals("Sesi Anda telah berakhir, silakan login ulang", dialogMessage());
        // The refused logout keeps the screen open and the local login intact.
        assertFalse(settings.isFinishing());
        assertTrue(db().isLoggedIn());
    }

    @Test
    public void removeAdsOffersPurchaseThatEndsUnpaid() throws Exception {
        PengaturanAkun settings = openSettings();
        View row = settings.findViewById(R.id.hapus_iklan);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        idle();
        // Purchasing is not available in the test run, so the purchase fails with this toast.
        assertEquals("Billing unavailable: com.galvinor.employee.akuntanpaiklan was not bought.", ShadowToast.getTextOfLatestToast());
        // The row stays visible because nothing was bought.
        assertEquals(View.VISIBLE, row.getVisibility());
        EmployeeDatabase db = db();
        assertFalse(db.isRemoveAds() || db.isRemoveAdsPurchased());
        // The server's removeads value is left as it was.
        assertEquals("t", server.find("pegawai", "id", 11).getString("removeads"));
    }

    @Test
    public void dataCaptureAppIsAskedForThenConnected() throws Exception {
        PengaturanAkun settings = openSettings();
        // With the capture app not installed, the click shows an install prompt instead of
        // connecting.
        settings.findViewById(R.id.sambungkedatacapture).performClick();
        assertEquals("Harap pasang aplikasi Data Capture terlebih dahulu", dialogMessage());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The prompt's positive button opens the store page, and no machine row is created yet.
        assertEquals("market://details?id=com.galvinor.datacapture", shadowOf(settings).getNextStartedActivity().getDataString());
        assertTrue(server.table("mesin").isEmpty());

        PackageInfo dataCapture = new PackageInfo();
        dataCapture.packageName = "com.galvinor.datacapture";
        // Installing a PackageInfo with that package name makes the package manager report the app
        // as present.
        shadowOf(app().getPackageManager()).installPackage(dataCapture);
        // Clears rows from earlier tests and registers HostProvider under the app's provider
        // authority, so the values the screen inserts are captured.
        HostProvider.rows.clear();
        Robolectric.setupContentProvider(HostProvider.class, "com.galvinor.datacapture.provider");
        settings.findViewById(R.id.sambungkedatacapture).performClick();
        assertEquals("Berhasil menyambungkan aplikasi Data Capture", dialogMessage());
        JSONObject mesin = server.find("mesin", "idpegawai", 11);
        // The devcode and licence written to the provider must match the new mesin row the server
        // created for employee 11.
        assertEquals(mesin.getString("devcode") + mesin.getString("license"), HostProvider.rows.get(0).getAsString("devcode") + HostProvider.rows.get(0).getAsString("license"));
        // The connection also adds an account of the app's type; [0] is its first account.
        Account account = AccountManager.get(app()).getAccountsByType("com.galvinor.datacapture")[0];
        assertEquals(mesin.getString("deviceid"), account.name);
        // The auth token stored under type absen is the access token from the server's mesin row.
        assertEquals(mesin.getString("accesstoken"), AccountManager.get(app()).peekAuthToken(account, "absen"));
    }
}
