/*
 * Runs the employee dashboard screen. onCreate wires up the views and navigation buttons and
 * starts a background version check. When Google Play Services is usable, it also registers the
 * push token and starts GPS tracking, then schedules the first dashboard load 100 ms later.
 * DataLoadTask fetches either the full dashboard or just the shift-swap count off the UI thread,
 * and its onPostExecute rebuilds the profile, today's attendance timeline, chart, holiday list,
 * shift buttons and ranking card. The isLoading flag stops the refresh gesture, the delayed start
 * and a swap-shift result from starting a second load while one runs. UpdateCheckTask asks the
 * server about the installed version and may show an optional or forced update dialog.
 */
package com.galvinor.employee.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvinor.employee.R;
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
import com.galvinor.employee.database.EmployeeDatabase;
import com.galvinor.employee.firebase.TokenRegistrar;
import com.galvinor.employee.helper.AesCipher;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.App;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.inheriten._TableRow;
import com.galvinor.employee.inheriten.LineChartPanel;
import com.galvinor.employee.inheriten.TabBadgeView;
import com.galvinor.employee.intenthelper.PhotoView;
import com.galvinor.employee.trackerhelper.GpsService;
import com.db.chart.view.LineChartView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private CircleImageView profileImage;
    private CircleImageView absenPhoto;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout formLayout;
    private CardView rankCard;
    private TextView nameText;
    private TextView attributeText;
    private TextView attendancePercent;
    private TextView rankPosition;
    private TextView lateCount;
    private TextView absentCount;
    private TextView workHoursText;
    private TextView lastAbsenceType;
    private TextView lastAbsenceTime;
    private TextView lastAbsenceReason;
    private TextView employeeName;
    private TextView joinDate;
    private TextView workDuration;
    private TextView lateDuration;
    private TextView leaveEarlyCount;
    private TextView overtimeDuration;
    private TextView leaveBalance;

    private TableLayout holidayTable;
    private TableLayout todayAbsenceTable;
    private RelativeLayout todayAbsenceLayout;
    private RelativeLayout lateDashboard;
    private RelativeLayout absentDashboard;
    private RelativeLayout workHoursDashboard;
    private RelativeLayout chartLayout;
    private CircleImageView historyButton;
    private CircleImageView confirmButton;
    private CircleImageView settingsButton;
    private CircleImageView leaveRequestButton;

    private Button shiftScheduleButton;
    private Button swapShiftButton;
    private Button dailyActivityButton;


    /**
     * Opened and closed around each read or write rather than held open. DataLoadTask.onPreExecute
     * replaces this field with a fresh instance before every load, and all later open/close pairs
     * in the activity use that instance.
     */
    private EmployeeDatabase localDb;
    /**
     * Holds the last successful full dashboard response. It starts as an empty holder and is
     * replaced whole in doInBackground, then read by onPostExecute and by the settings button,
     * which passes three of its values on as extras.
     */
    private JsonPathHolder employeeData;
    /**
     * Created in onCreate only if the swap-shift button is visible at that moment. onPostExecute
     * shows it with the pending swap count or hides it.
     */
    private TabBadgeView swapBadge;


    /**
     * Kept so that finish() can cancel the version check if it is still running.
     */
    private UpdateCheckTask updateCheckTask;
    /**
     * Set true just before a DataLoadTask starts and cleared in its onPostExecute. Each of the
     * three entry points checks it first, so a second load is never started while one is running.
     */
    private boolean isLoading = false;
    /**
     * Pending shift-swap requests from the last load. onPreExecute resets it to 0, so a failed
     * load clears both the launcher badge and the button badge.
     */
    private int shiftSwapCount = 0;
    /** The image loaders built since the last full load; the next full load and onDestroy shut them down. */
    private final List<Picasso> photoLoaders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        employeeName = findViewById(R.id.nama_pegawai);
        joinDate = findViewById(R.id.masuk_kerja);
        workDuration = findViewById(R.id.lama_kerja);
        lateDuration = findViewById(R.id.terlambat);
        leaveEarlyCount = findViewById(R.id.pulang_awal);
        overtimeDuration = findViewById(R.id.lamalembur);
        leaveBalance = findViewById(R.id.sisacuti);

        rankCard = findViewById(R.id.detailPeringkat);
        // Shown at start; a full load hides it again when the response has no ranking details.
        rankCard.setVisibility(View.VISIBLE);

        App.initDisplaySize(this);

        // Runs the version check on the thread pool alongside the dashboard load. If starting it
        // throws, the error is only printed and the screen carries on without the check.
        try {
            updateCheckTask = new UpdateCheckTask();
            updateCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }

        employeeData = new JsonPathHolder();
        localDb = new EmployeeDatabase(this);
        chartLayout = findViewById(R.id.rlChart);

        formLayout = findViewById(R.id.form);
        formLayout.setVisibility(View.INVISIBLE);

        nameText = findViewById(R.id.nama);
        attributeText = findViewById(R.id.atribut);

        todayAbsenceTable = findViewById(R.id.list_absen_hari_ini);
        // Both attendance views stay hidden until a full load returns at least one attendance
        // entry.
        todayAbsenceTable.setVisibility(View.GONE);

        todayAbsenceLayout = findViewById(R.id.absen_hari_ini);
        todayAbsenceLayout.setVisibility(View.GONE);

        lastAbsenceType = findViewById(R.id.absen_masukkeluar);
        lastAbsenceTime = findViewById(R.id.absen_waktu);
        lastAbsenceReason = findViewById(R.id.absen_alasan);

        lateDashboard = findViewById(R.id.terlambat_dash);
        // The three summary tiles open the late, absent and work-hours detail screens.
        lateDashboard.setOnClickListener(v -> {
            Intent i = new Intent(MainActivity.this, Terlambat.class);
            startActivity(i);
        });

        absentDashboard = findViewById(R.id.tidakmasuk_dash);
        absentDashboard.setOnClickListener(v -> {
            Intent i = new Intent(MainActivity.this, TidakMasuk.class);
            startActivity(i);
        });

        workHoursDashboard = findViewById(R.id.jamkerja_dash);
        workHoursDashboard.setOnClickListener(v -> {
            Intent i = new Intent(MainActivity.this, JamKerja.class);
            startActivity(i);
        });

        nameText = findViewById(R.id.nama);
        attributeText = findViewById(R.id.atribut);
        attendancePercent = findViewById(R.id.persen_kehadiran);
        rankPosition = findViewById(R.id.posisi_peringkat);
        lateCount = findViewById(R.id.jumlah_terlambat);
        absentCount = findViewById(R.id.jumlah_tidakmasuk);
        workHoursText = findViewById(R.id.jumlah_jamkerja);

        holidayTable = findViewById(R.id.harilibur);
        // A long press opens the full holiday screen; the short click behaviour is set again by
        // each full load.
        holidayTable.setOnLongClickListener(v -> { startActivity(new Intent(this, com.galvinor.employee.activity.harilibur.HariLibur.class)); return true; });

        // The name is read once here, so the photo viewer header below keeps this value even after
        // a later load changes the stored name.
        localDb.open();
        String name = localDb.getNama();
        localDb.close();

        profileImage = findViewById(R.id.imageView);
        profileImage.setOnClickListener(v -> {
            Intent i = new Intent(v.getContext(), PhotoView.class);
            i.putExtra("alamat", ApiEndpoints.pegawaiPhoto);
            i.putExtra("headertoolbar", name);
            i.putExtra("placeholder", R.drawable.nopic);
            startActivity(i);
        });

        // First profile photo load; its image loader is released and replaced when the first full
        // load finishes.
        loadProfilePhoto();

        absenPhoto = findViewById(R.id.foto_absen);

        // Each round shortcut button below works the same way: a long press shows its label as a
        // toast, and a tap opens its screen.
        historyButton = findViewById(R.id.civ_riwayatabsen);
        historyButton.setOnLongClickListener(view -> {
            Toast.makeText(view.getContext(), getString(R.string.umum_label_logabsen), Toast.LENGTH_SHORT).show();
            return true;
        });
        historyButton.setOnClickListener(view -> {
            Intent i = new Intent(MainActivity.this, RiwayatKehadiran.class);
            startActivity(i);
        });

        confirmButton = findViewById(R.id.civ_konfirmasi);
        confirmButton.setOnLongClickListener(view -> {
            Toast.makeText(view.getContext(), getString(R.string.konfirmasi_label_toolbar), Toast.LENGTH_SHORT).show();
            return true;
        });
        confirmButton.setOnClickListener(view -> {
            Intent i = new Intent(MainActivity.this, Konfirmasi.class);
            startActivity(i);
        });

        leaveRequestButton = findViewById(R.id.civ_ijin_tidak_masuk);
        leaveRequestButton.setOnLongClickListener(view -> {
            Toast.makeText(view.getContext(), getString(R.string.ijintidakmasuk_label_toolbar), Toast.LENGTH_SHORT).show();
            return true;
        });
        leaveRequestButton.setOnClickListener(view -> {
            Intent i = new Intent(MainActivity.this, IjinTidakMasuk.class);
            startActivity(i);
        });

        settingsButton = findViewById(R.id.setting_account);
        settingsButton.setOnLongClickListener(view -> {
            Toast.makeText(view.getContext(), getString(R.string.settingaccount_label_toolbarsetting), Toast.LENGTH_SHORT).show();
            return true;
        });
        // Opened with request code 101; onActivityResult goes back to the landing page when this
        // screen returns RESULT_OK. Before the first load the extras are read from the empty
        // holder.
        settingsButton.setOnClickListener(view -> {
            Intent i = new Intent(MainActivity.this, PengaturanAkun.class);
            i.putExtra("nama", employeeData.getValue("namapegawai"));
            i.putExtra("atribut", employeeData.getValue("atribut"));
            i.putExtra("employee_ijinkansambungdatacapture", employeeData.getValue("employee_ijinkansambungdatacapture"));
            startActivityForResult(i, 101);
        });

        refreshLayout = findViewById(R.id.swipe);
        AppUtils.setupSwipeRefresh(refreshLayout);
        // The spinner is stopped and the gesture disabled straight away, because
        // AppUtils.showProgress shows the loading state instead; onPostExecute enables the gesture
        // again.
        refreshLayout.setOnRefreshListener(() -> {
            if (!isLoading) {
                isLoading = true;

                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(false);

                // From Honeycomb on, plain execute() runs tasks one at a time on a serial
                // executor, so the thread pool is used to let this load run alongside the version
                // check.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    DataLoadTask task = new DataLoadTask();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "load");
                } else {
                    DataLoadTask task = new DataLoadTask();
                    task.execute("load");
                }
            }
        });

        boolean canInit = true;
        // Skipped when the activity is already finishing, leaving canInit true.
        if (!isFinishing()) {
            Context appContext = getApplicationContext();
            GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();

            int result = googleApi.isGooglePlayServicesAvailable(appContext);
            // Any result other than SUCCESS sets canInit to false, which skips token registration
            // and the GPS service start below.
            if (result != ConnectionResult.SUCCESS) {
                // An error the user cannot fix ends the screen after a toast. A fixable one shows
                // the Play Services dialog with request code 9000, and onActivityResult has no
                // case for that code.
                if (!googleApi.isUserResolvableError(result)) {
                    Toast.makeText(appContext, "This device is not supported. Google Play Services not installed!", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    googleApi.getErrorDialog(MainActivity.this, result, 9000).show();
                }

                canInit = false;
            }
        }

        if (canInit) {
            localDb.open();
            String authToken = localDb.getAccessToken();
            localDb.close();

            // The token is sent only while the "sentTokenToServer" preference is false or absent,
            // using the access token read from the local database.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
            if (!sentToken) {
                TokenRegistrar.SendTokenTask sendToken = new TokenRegistrar.SendTokenTask(this, authToken);
                sendToken.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            AppUtils.startGpsService(this);
        }

        // The Handler is created on the main thread, so the first load starts on the UI thread 100
        // ms after onCreate, using the same isLoading guard as the refresh gesture.
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (!isLoading) {
                isLoading = true;

                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(false);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    DataLoadTask task = new DataLoadTask();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "load");
                } else {
                    DataLoadTask task = new DataLoadTask();
                    task.execute("load");
                }
            }
        }, 100);

        shiftScheduleButton = findViewById(R.id.tomboljadwalshift);
        shiftScheduleButton.setOnClickListener(v -> {
            Intent jadwalShift = new Intent(MainActivity.this, JadwalShift.class);
            startActivity(jadwalShift);
        });

        swapShiftButton = findViewById(R.id.tomboltukarshift);
        swapShiftButton.setOnClickListener(v -> {
            Intent tukarShift = new Intent(MainActivity.this, TukarShift.class);
            startActivityForResult(tukarShift, 5);
        });

        // Only a button that is visible now gets a badge. Later badge updates are also limited to
        // when this button is visible.
        if (swapShiftButton.getVisibility() == View.VISIBLE) {
            swapBadge = new TabBadgeView(this, swapShiftButton);
            swapBadge.setBadgeColor(Color.parseColor("#ed5565"));
        }

        dailyActivityButton = findViewById(R.id.inputaktifitasharian);
        // Ads are hidden from the start; each full load also keeps the banner hidden.
        AppUtils.hideAdView(this);

        dailyActivityButton.setOnClickListener(v -> {
            Intent i = new Intent(MainActivity.this, InputAktivitasHarian.class);
            startActivity(i);
        });
    }

    @Override
    protected void onDestroy() {
        // Loaders are shut down before the activity is torn down so that their threads do not
        // outlive it.
        releasePhotoLoaders();
        super.onDestroy();
    }

    /** Shuts down the image loaders built since the last full load, and their threads. */
    private void releasePhotoLoaders() {
        for (Picasso loader : photoLoaders) {
            loader.shutdown();
        }
        photoLoaders.clear();
    }

    @Override
    public void finish() {
        // cancel(true) may interrupt the check's thread, and a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so no update dialog appears after finishing.
        if (updateCheckTask != null) {
            updateCheckTask.cancel(true);
        }

        super.finish();
    }

    /**
     * Loads the circular profile thumbnail through a new image loader that sends the stored access
     * token. The loader is added to photoLoaders so it can be shut down later. Any exception is
     * printed, and the view keeps whatever image it had.
     */
    public final void loadProfilePhoto() {
        PicassoTools.clearCache(Picasso.with(this));

        try {
            localDb.open();
            final String accessToken = localDb.getAccessToken();
            localDb.getIdPerusahaan();
            localDb.close();

            // The interceptor adds "Authorization: Bearer <token>" and a JSON content type to
            // every request this client makes; for a token abc the header reads "Bearer abc".
            // Calling method() again keeps the original method and body.
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                Request request = chain.request();
                request = request.newBuilder().addHeader("Authorization", "Bearer" + " " + accessToken).addHeader("Content-Type", "application/json").method(request.method(), request.body()).build();
                return chain.proceed(request);
            }).build();
            Picasso picasso = new Picasso.Builder(this).downloader(new OkHttp3Downloader(client)).build();
            photoLoaders.add(picasso);

            // getDimension returns pixels as a float and intValue truncates it; at a density of
            // 1.5, 140dp gives 210.0 and so a 210-pixel square.
            int size = ((Float) getResources().getDimension(R.dimen.umum_140dp)).intValue();
            // The "/_thumb" suffix asks for the thumbnail. resize plus centerCrop fills the square
            // without stretching, and nopic is shown while loading and on failure.
            picasso.load(ApiEndpoints.pegawaiPhoto + "/_thumb").placeholder(R.drawable.nopic).error(R.drawable.nopic).noFade().resize(size, size).centerCrop().into(profileImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Code 5 comes back from the swap-shift screen whatever its result code. It reloads only
        // the swap count, and unlike the other entry points it does not disable the refresh
        // gesture.
        switch (requestCode) {
            case 5:
                if (!isLoading) {
                    isLoading = true;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        DataLoadTask task = new DataLoadTask();
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "getjumlah");
                    } else {
                        DataLoadTask task = new DataLoadTask();
                        task.execute("getjumlah");
                    }
                }
                break;
            case 101:
                // Any other result from settings leaves the dashboard as it is.
                if (resultCode == RESULT_OK) {
                    Intent landingPage = new Intent(MainActivity.this, LandingPage.class);
                    startActivity(landingPage);
                    finish();
                }
                break;
        }
    }

    /**
     * Returns 3 on success, 4 when the server reports a non-OK status, and 1 on any exception or
     * unknown mode. onPostExecute maps each result code to either a screen rebuild or an error
     * dialog.
     */
    @SuppressLint("StaticFieldLeak")
    final class DataLoadTask extends AsyncTask<String, Void, Integer> {
        private boolean dashboardLoaded;
        /**
         * Text for the error dialog when the result is 4: the server's errormsg if present,
         * otherwise the generic error title string.
         */
        private String alertMsg;
        /**
         * The dashboard's work-type value; onPostExecute compares it with "full" and "shift" to
         * choose which shift buttons to show.
         */
        private String jenisKerja;
        /**
         * The leave-balance text, copied to the leave balance view after a full load.
         */
        private String sisaCuti;

        @Override
        protected final void onPreExecute() {
            shiftSwapCount = 0;
            alertMsg = "";
            jenisKerja = "";
            sisaCuti = "";

            // Shows the progress indicator; onPostExecute always hides it again, on success and on
            // failure.
            AppUtils.showProgress(MainActivity.this, true);

            localDb = new EmployeeDatabase(MainActivity.this);
            dashboardLoaded = false;
        }

        @Override
        protected final Integer doInBackground(String... args) {
            // The token is read again for each run, so a token stored since the last load is used.
            localDb.open();
            String authToken = localDb.getAccessToken();
            localDb.close();

            // The mode comes from the first argument. "load" fetches the whole dashboard, and
            // "getjumlah" fetches only the swap count.
            if (args[0].equalsIgnoreCase("load")) {
                try {
                    // The dashboard is fetched with the stored token; the returned text must parse
                    // as a JSON object, or the catch below returns 1.
                    String responseText = AesCipher.getWithToken(MainActivity.this, ApiEndpoints.dashboard, authToken);

                    JSONObject responseJson = new JSONObject(responseText);
                    // The status check ignores case, so "ok" also counts as success.
                    if (responseJson.getString("status").equalsIgnoreCase("OK")) {
                        dashboardLoaded = true;

                        localDb.open();
                        // The name and id from the response are stored locally. The removeads flag
                        // is saved as true only for "y" in any letter case.
                        localDb.updatePegawai(responseJson.getString("namapegawai"), responseJson.getString("idpegawai"));
                        localDb.setRemoveAds(responseJson.getString("removeads").equalsIgnoreCase("y"));
                        localDb.close();

                        try {
                            Context context = MainActivity.this;
                            // A GPS service that is not running is started here. One that is
                            // already running gets its notification rebuilt with the stored name
                            // instead. Errors in this block are printed and do not fail the load.
                            boolean isNotRunning = !AppUtils.isGpsServiceRunning(context);

                            if (isNotRunning) {
                                Log.e("DEBUG TRACKER", "SERVICE NOT RUNNING... STARTING...");

                                Intent serviceIntent = new Intent(context, GpsService.class);
                                // From Android O on, a background start must use
                                // startForegroundService, and the service must then call
                                // startForeground within a few seconds.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    context.startForegroundService(serviceIntent);
                                } else {
                                    context.startService(serviceIntent);
                                }
                            } else {
                                Log.e("DEBUG TRACKER", "SERVICE ALREADY RUNNING...");

                                // This local instance shadows the field, so this read does not
                                // touch the field's instance.
                                EmployeeDatabase localDb = new EmployeeDatabase(context);
                                localDb.open();
                                String nama = localDb.getNama();
                                localDb.close();

                                Notification notif = AppUtils.buildNotification(context, nama);
                                NotificationManager notifManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                                // Posts the rebuilt notification under id 100; a notification
                                // already shown with that id is replaced.
                                notifManager.notify(100, notif);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // getString and getInt throw a JSONException when a key is missing. That
                        // lands in the catch below, and the load returns 1, which shows the
                        // network error dialog.
                        jenisKerja = responseJson.getString("jenisjamkerja");

                        // Replaces the whole holder; AsyncTask makes writes made here visible to
                        // onPostExecute on the UI thread.
                        employeeData = new JsonPathHolder(responseJson.toString());
                        shiftSwapCount = responseJson.getInt("adajadwalshifttukar");
                        sisaCuti = responseJson.getString("sisacuti");
                        dashboardLoaded = true;

                        return 3;
                    } else {
                        // The generic error title is the fallback; a server "errormsg" replaces
                        // it.
                        alertMsg = getString(R.string.umum_label_alerttitleerror);

                        if (responseJson.has("errormsg")) {
                            alertMsg = responseJson.getString("errormsg");
                        }

                        return 4;
                    }
                } catch (Exception e) {
                    // Falls through to return 1, which onPostExecute shows as the network error
                    // message.
                    e.printStackTrace();
                }
            } else if (args[0].equalsIgnoreCase("getjumlah")) {
                try {
                    // Same request and status pattern as the full load, but against the swap-count
                    // endpoint; a success only fills shiftSwapCount.
                    String responseText = AesCipher.getWithToken(MainActivity.this, ApiEndpoints.shiftSwapCount, authToken);

                    JSONObject responseJson = new JSONObject(responseText);
                    if (responseJson.getString("status").equalsIgnoreCase("OK")) {
                        // getjumlah only refreshes the swap count. dashboardLoaded stays false, so
                        // onPostExecute updates just the badges.
                        shiftSwapCount = responseJson.getInt("jumlah");

                        return 3;
                    } else {
                        alertMsg = getString(R.string.umum_label_alerttitleerror);

                        if (responseJson.has("errormsg")) {
                            alertMsg = responseJson.getString("errormsg");
                        }

                        return 4;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reached after any exception or when the mode is neither "load" nor "getjumlah".
            return 1;
        }

        @Override
        protected final void onPostExecute(Integer responseCode) {
            // The indicator, the refresh gesture and isLoading are restored before any branch, so
            // a failed load can be retried by pulling down.
            AppUtils.showProgress(MainActivity.this, false);

            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(true);

            isLoading = false;

            if (responseCode == 3) {
                // dashboardLoaded is set true only after the "load" response reports status OK. A
                // "getjumlah" success also returns 3 but leaves it false, so the dashboard views
                // are rebuilt only after a full load.
                if (dashboardLoaded) {
                    // The images are loaded again below, so the last load's loaders are released first.
                    releasePhotoLoaders();
                    // Builds fresh loaders for this rebuild, starting with the large profile
                    // thumbnail.
                    loadProfilePhoto();

                    // The name, token and company id are read once and shared by the views and
                    // image loaders below.
                    localDb.open();
                    String name = localDb.getNama();
                    String authToken = localDb.getAccessToken();
                    int companyId = localDb.getIdPerusahaan();
                    localDb.close();

                    nameText.setText(name);
                    attributeText.setText(employeeData.getValue("atribut"));
                    // The attribute line is hidden when the response leaves it empty.
                    if (attributeText.getText().toString().equalsIgnoreCase("")) {
                        attributeText.setVisibility(View.GONE);
                    } else {
                        attributeText.setVisibility(View.VISIBLE);
                    }
                    // The percentage value has " %" added, so "92" shows as "92 %".
                    attendancePercent.setText(employeeData.getValue("kehadiran") + " %");
                    rankPosition.setText(employeeData.getValue("peringkat"));

                    lateCount.setText(employeeData.getValue("terlambat"));
                    absentCount.setText(employeeData.getValue("tidakmasuk"));
                    workHoursText.setText(employeeData.getValue("lamakerja_waktu"));
                    // The daily-activity button is shown only when employee_gunakanaktivitas is
                    // "y" in any letter case.
                    dailyActivityButton.setVisibility(employeeData.getValue("employee_gunakanaktivitas").equalsIgnoreCase("y") ? View.VISIBLE : View.GONE);

                    List<JsonPathHolder> lastAbsences = employeeData.selectList("absenterakhir");
                    int count = lastAbsences.size();
                    // With no entries, both the summary card and the timeline are hidden.
                    if (count > 0) {
                        // Rows from an earlier load are removed before new rows are added.
                        todayAbsenceTable.removeAllViews();

                        for (int i = 0; i < count; i++) {
                            JsonPathHolder item = lastAbsences.get(i);
                            // The first entry fills the summary card; each later entry becomes a
                            // timeline row. For four entries, entry 0 fills the card and entries 1
                            // to 3 become rows.
                            if (i == 0) {
                                String type = "";
                                // "m" in any case reads as the check-in label and "k" as the
                                // check-out label. Any other value leaves the type blank and keeps
                                // the card's current background.
                                if (item.getValue("masukkeluar").equalsIgnoreCase("m")) {
                                    type = getString(R.string.dashboardtimeline_label_masuk);
                                } else if (item.getValue("masukkeluar").equalsIgnoreCase("k")) {
                                    type = getString(R.string.dashboardtimeline_label_keluar);
                                }
                                // The card shows "-" for an empty reason, while timeline rows
                                // leave it blank.
                                String reason = "-";
                                if (!item.getValue("alasan").equalsIgnoreCase("")) {
                                    reason = item.getValue("alasan");
                                }

                                lastAbsenceType.setText(type);
                                // substring(11) drops the first 11 characters, so a value in
                                // yyyy-MM-dd HH:mm:ss form shows only HH:mm:ss. A value shorter
                                // than 11 characters throws here.
                                lastAbsenceTime.setText(item.getValue("waktu").substring(11));
                                lastAbsenceReason.setText(reason);
                                todayAbsenceLayout.setVisibility(View.VISIBLE);

                                if (item.getValue("masukkeluar").equalsIgnoreCase("m")) {
                                    // setBackground exists only from Jelly Bean on; older versions
                                    // use setBackgroundDrawable.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                        todayAbsenceLayout.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.info_absen_masuk));
                                    } else {
                                        todayAbsenceLayout.setBackgroundDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.info_absen_masuk));
                                    }
                                } else if (item.getValue("masukkeluar").equalsIgnoreCase("k")) {
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                        todayAbsenceLayout.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.info_absen_keluar));
                                    } else {
                                        todayAbsenceLayout.setBackgroundDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.info_absen_keluar));
                                    }
                                }

                                try {
                                    OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                                        Request request = chain.request();
                                        request = request.newBuilder().addHeader("Authorization", "Bearer" + " " + authToken).addHeader("Content-Type", "application/json").method(request.method(), request.body()).build();
                                        return chain.proceed(request);
                                    }).build();

                                    Picasso picasso = new Picasso.Builder(MainActivity.this).downloader(new OkHttp3Downloader(client)).build();
                                    photoLoaders.add(picasso);

                                    // The attendance photo uses a 64dp square, converted to pixels
                                    // the same way as the profile photo.
                                    int size = ((Float) getResources().getDimension(R.dimen.umum_64dp)).intValue();

                                    final String id = item.getValue("id");
                                    // The thumbnail address is the attendance-log endpoint
                                    // followed by the entry id, the company id and "/_thumb".
                                    picasso.load(ApiEndpoints.attendanceLog + "/" + id + "/" + companyId + "/_thumb").placeholder(R.drawable.nopic).error(R.drawable.nopic).noFade().resize(size, size).centerCrop().into(absenPhoto);

                                    // The record id is kept in the view tag, and the click handler
                                    // passes the full-size photo URL (the thumbnail URL without
                                    // "/_thumb") as the "alamat" extra to PhotoView.
                                    absenPhoto.setTag(id);
                                    absenPhoto.setOnClickListener(v -> {
                                        Intent intent = new Intent(v.getContext(), PhotoView.class);
                                        intent.putExtra("alamat", ApiEndpoints.attendanceLog + "/" + v.getTag().toString() + "/" + companyId);
                                        intent.putExtra("headertoolbar", name);
                                        intent.putExtra("placeholder", R.drawable.nopic);
                                        startActivity(intent);
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                                View layout;
                                // Row layouts by position: the second entry uses the first-row
                                // layout, any middle entry the middle layout, and the final entry
                                // the last-row layout. With only two entries, entry 1 is also the
                                // final entry and gets the last-row layout.
                                layout = inflater.inflate(R.layout.timeline_item_first, todayAbsenceTable, false);

                                if (i == (count - 1)) {
                                    layout = inflater.inflate(R.layout.timeline_item_last, todayAbsenceTable, false);
                                } else if (i > 1) {
                                    layout = inflater.inflate(R.layout.timeline_item, todayAbsenceTable, false);
                                }

                                String type = "";
                                if (item.getValue("masukkeluar").equalsIgnoreCase("m")) {
                                    type = getString(R.string.dashboardtimeline_label_masuk);
                                } else if (item.getValue("masukkeluar").equalsIgnoreCase("k")) {
                                    type = getString(R.string.dashboardtimeline_label_keluar);
                                }
                                String reason = "";
                                if (!item.getValue("alasan").equalsIgnoreCase("")) {
                                    reason = item.getValue("alasan");
                                }

                                // Rows show the full formatted date and time, not just the time
                                // shown on the card.
                                String waktu = AppUtils.formatDateTime(MainActivity.this, item.getValue("waktu"));
                                // Each row layout must contain an item_time_line view of type
                                // _TableRow; the type, time and reason are passed to it.
                                _TableRow tr = layout.findViewById(R.id.item_time_line);
                                tr.setInOut(type);
                                tr.setTime(waktu);
                                tr.setReason(reason);
                                todayAbsenceTable.addView(layout);
                                todayAbsenceTable.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        todayAbsenceLayout.setVisibility(View.GONE);
                        todayAbsenceTable.setVisibility(View.GONE);
                    }

                    // The chart panel is rebuilt from the "grafik" list on every full load, and
                    // the chart view is asked to lay itself out again.
                    LineChartView chart = findViewById(R.id.chart1);
                    List<JsonPathHolder> dataMonitoring = employeeData.selectList("grafik");
                    LineChartPanel panelMonitoring = new LineChartPanel(chartLayout, dataMonitoring);
                    panelMonitoring.scheduleReset();
                    chart.requestLayout();

                    List<JsonPathHolder> hariLibur = employeeData.selectList("harilibur");
                    final int holidayCount = hariLibur.size();
                    // The holiday table is emptied before it is rebuilt. The click listener set
                    // here applies only while there are no holidays; the one set further down
                    // replaces it otherwise.
                    holidayTable.removeAllViews();
                    holidayTable.setOnClickListener(v -> AppUtils.expand(MainActivity.this, R.id.form, R.id.harilibur, false, 0));

                    if (holidayCount > 0) {
                        // A heading label goes first, then three views for each holiday: a 1dp
                        // separator, the date range and the description.
                        TextView tvLabel = new TextView(MainActivity.this);
                        tvLabel.setText(MainActivity.this.getResources().getString(R.string.umum_label_hariliburdashboard));
                        tvLabel.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                        tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.umum_textSize_22sp));
                        tvLabel.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.white));
                        tvLabel.setPadding(((Float) getResources().getDimension(R.dimen.mainactivity_paddingleft_kiri_6dp)).intValue(), ((Float) getResources().getDimension(R.dimen.mainactivity_paddingtop_atas_6dp)).intValue(), ((Float) getResources().getDimension(R.dimen.mainactivity_paddingright_kanan_6dp)).intValue(), ((Float) getResources().getDimension(R.dimen.mainactivity_paddingbottom_bawah_6dp)).intValue());
                        holidayTable.addView(tvLabel);

                        // One set of layout params gives every separator the full width and a
                        // height of one pixel-converted 1dp.
                        TableLayout.LayoutParams separatorParam = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, ((Float) getResources().getDimension(R.dimen.mainactivity_tinggi_satudepe_1dp)).intValue());
                        for (int i = 0; i < holidayCount; i++) {
                            JsonPathHolder item = hariLibur.get(i);

                            View separator = new View(MainActivity.this);
                            separator.setLayoutParams(separatorParam);
                            separator.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.background));
                            holidayTable.addView(separator);

                            TextView tvTanggal = new TextView(MainActivity.this);
                            tvTanggal.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
                            tvTanggal.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mainactivity_dashboardukurantext_18sp));
                            tvTanggal.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.white));
                            tvTanggal.setPadding(((Float) getResources().getDimension(R.dimen.mainactivity_paddingleft_kiri_6dp)).intValue(), ((Float) getResources().getDimension(R.dimen.mainactivity_paddingtop_atas_2dp)).intValue(), ((Float) getResources().getDimension(R.dimen.mainactivity_paddingright_kanan_6dp)).intValue(), ((Float) getResources().getDimension(R.dimen.mainactivity_paddingbottom_bawah_2dp)).intValue());
                            // The date range is formatted from the holiday's start and end dates.
                            tvTanggal.setText(AppUtils.formatDateRange(MainActivity.this, item.getValue("tanggalawal"), item.getValue("tanggalakhir")));
                            holidayTable.addView(tvTanggal);

                            TextView tvKeterangan = new TextView(MainActivity.this);
                            tvKeterangan.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                            tvKeterangan.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mainactivity_dashboardukurantext_17sp));
                            tvKeterangan.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.white));
                            tvKeterangan.setPadding(((Float) getResources().getDimension(R.dimen.mainactivity_paddingleft_kiri_6dp)).intValue(), ((Float) getResources().getDimension(R.dimen.mainactivity_paddingtop_atas_0dp)).intValue(), ((Float) getResources().getDimension(R.dimen.mainactivity_paddingright_kanan_6dp)).intValue(), ((Float) getResources().getDimension(R.dimen.mainactivity_paddingbottom_bawah_6dp)).intValue());
                            tvKeterangan.setText(item.getValue("keterangan"));
                            holidayTable.addView(tvKeterangan);
                        }

                        holidayTable.setVisibility(View.VISIBLE);
                        // The expanded height passed on is the 100dp dimension times the holiday
                        // count, cast to int; three holidays pass three times that pixel value.
                        holidayTable.setOnClickListener(v -> AppUtils.expand(MainActivity.this, R.id.harilibur, R.id.form, true, (int) (getResources().getDimension(R.dimen.umum_100dp) * holidayCount)));
                    } else {
                        holidayTable.setVisibility(View.GONE);
                    }

                    // "full" hides both shift buttons. "shift" shows the schedule button, and the
                    // swap button and its separator follow employee_ijinkantukarshift being "y" or
                    // "t". Any other value leaves the buttons as they were.
                    if (jenisKerja.equalsIgnoreCase("full")) {
                        swapShiftButton.setVisibility(View.GONE);
                        shiftScheduleButton.setVisibility(View.GONE);
                    } else if (jenisKerja.equalsIgnoreCase("shift")) {
                        shiftScheduleButton.setVisibility(View.VISIBLE);

                        if (employeeData.getValue("employee_ijinkantukarshift").equalsIgnoreCase("y")) {
                            swapShiftButton.setVisibility(View.VISIBLE);
                            findViewById(R.id.pembatasshift).setVisibility(View.VISIBLE);
                        } else if (employeeData.getValue("employee_ijinkantukarshift").equalsIgnoreCase("t")) {
                            swapShiftButton.setVisibility(View.GONE);
                            findViewById(R.id.pembatasshift).setVisibility(View.GONE);
                        }
                    }

                    // The database stays open across the ad flag read and the purchase check
                    // below, and is closed after both.
                    localDb.open();
                    Activity activity = MainActivity.this;
                    boolean removeAds = localDb.isRemoveAds();
                    // The ad banner stays hidden either way
                    if (!activity.isFinishing()) {
                        AdView adView = activity.findViewById(R.id.adView);
                        adView.setVisibility(View.GONE);
                        if (removeAds) {
                            adView.setVisibility(View.GONE);
                        }
                    }

                    // When removing ads has been bought, AppUtils.checkAccessAndSync receives the
                    // company and employee ids. It also gets an MD5 hex digest of a fixed prefix
                    // joined to those two ids, with "|" between them.
                    if (localDb.isRemoveAdsPurchased()) {
                        AppUtils.checkAccessAndSync(MainActivity.this, AppUtils.md5Hex("{rahasia}" + localDb.getIdPerusahaan() + "|" + localDb.getIdPegawai()), localDb.getIdPerusahaan(), localDb.getIdPegawai());
                    }

                    localDb.close();

                    // Only the first ranking entry is shown; the card is hidden when the list is
                    // empty.
                    List<JsonPathHolder> detailPeringkat = employeeData.selectList("detailperingkat");
                    if (detailPeringkat.size() > 0) {
                        rankCard.setVisibility(View.VISIBLE);

                        JsonPathHolder item = detailPeringkat.get(0);
                        employeeName.setText(employeeData.getValue("namapegawai"));
                        // The join value is shown with the lowercased day label after it.
                        joinDate.setText(item.getValue("masukkerja") + " " + getString(R.string.umum_label_hari).toLowerCase());
                        // lamakerja, terlambatlama, pulangawallama and lamalembur must be
                        // whole-number strings, because Long.parseLong throws on anything else.
                        workDuration.setText(AppUtils.formatDuration(MainActivity.this, Long.parseLong(item.getValue("lamakerja"))));
                        // The count is followed by the lowercased umum_label_kali string and then
                        // the formatted duration in parentheses.
                        lateDuration.setText(item.getValue("terlambat") + " " + getString(R.string.umum_label_kali).toLowerCase() + " (" + AppUtils.formatDuration(MainActivity.this, Long.parseLong(item.getValue("terlambatlama"))) + ")");
                        leaveEarlyCount.setText(item.getValue("pulangawal") + " " + getString(R.string.umum_label_kali).toLowerCase() + " (" + AppUtils.formatDuration(MainActivity.this, Long.parseLong(item.getValue("pulangawallama"))) + ")");
                        overtimeDuration.setText(AppUtils.formatDuration(MainActivity.this, Long.parseLong(item.getValue("lamalembur"))));
                    } else {
                        rankCard.setVisibility(View.GONE);
                    }

                    // The ranking card's small employee photo gets its own 64dp loader.
                    try {
                        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                            Request request = chain.request();
                            request = request.newBuilder().addHeader("Authorization", "Bearer" + " " + authToken).addHeader("Content-Type", "application/json").method(request.method(), request.body()).build();
                            return chain.proceed(request);
                        }).build();

                        Picasso picasso = new Picasso.Builder(MainActivity.this).downloader(new OkHttp3Downloader(client)).build();
                        photoLoaders.add(picasso);

                        int size = ((Float) getResources().getDimension(R.dimen.umum_64dp)).intValue();
                        CircleImageView profil = findViewById(R.id.pegawai_foto);
                        picasso.load(ApiEndpoints.pegawaiPhoto + "/_thumb").placeholder(R.drawable.nopic).error(R.drawable.nopic).noFade().resize(size, size).centerCrop().into(profil);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The company logo loader uses a freshly read token and no resize, and falls
                    // back to the bg drawable.
                    try {
                        localDb.open();
                        String accessToken = localDb.getAccessToken();
                        localDb.close();

                        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                            Request request = chain.request();
                            request = request.newBuilder().addHeader("Authorization", "Bearer" + " " + accessToken).addHeader("Content-Type", "application/json").method(request.method(), request.body()).build();
                            return chain.proceed(request);
                        }).build();

                        Picasso picasso = new Picasso.Builder(MainActivity.this).downloader(new OkHttp3Downloader(client)).build();
                        photoLoaders.add(picasso);
                        ImageView companyLogoImage = findViewById(R.id.tampilanparallax);
                        picasso.load(ApiEndpoints.companyLogo).placeholder(R.drawable.bg).error(R.drawable.bg).into(companyLogoImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The leave balance text is copied unchanged from the response.
                    leaveBalance.setText(sisaCuti);
                }
            } else {
                // For a non-3 result, the dialog message depends on the code: 2 gives the bad-JSON
                // text, 4 gives the server's message, and anything else gives the network error
                // text.
                String alertTitle = getResources().getString(R.string.umum_label_alerttitleerror);
                String alertMsgDef = getResources().getString(R.string.umum_label_alertnetworkerror);

                if (responseCode == 2) {
                    alertMsgDef = getResources().getString(R.string.umum_label_alertbadjson);
                } else if (responseCode == 4) {
                    alertMsgDef = alertMsg;
                }

                AppUtils.showAlertDialog(alertMsgDef, MainActivity.this, alertTitle, false);
            }

            // Runs after every load, whether it worked or not. A count of 0 clears the launcher
            // icon badge and hides the button badge; otherwise both show the count.
            if (swapShiftButton.getVisibility() == View.VISIBLE) {
                if (shiftSwapCount == 0) {
                    ShortcutBadger.removeCount(MainActivity.this);

                    swapBadge.hide();
                } else {
                    ShortcutBadger.applyCount(MainActivity.this, shiftSwapCount);

                    swapBadge.setVisibility(View.VISIBLE);
                    swapBadge.setText(String.valueOf(shiftSwapCount));
                    swapBadge.show();
                }
            }
        }
    }

    /**
     * Returns 3 when the server answered with status OK, 2 for a missing or non-OK status, and 1
     * on any exception. Only 3 can lead to a dialog.
     */
    final class UpdateCheckTask extends AsyncTask<Object, Object, Integer> {

        private String adaUpdate;
        private String versiTerbaru;
        private String keterangan;
        private String harusUpdate;

        @Override
        protected final void onPreExecute() {
            // Each field starts empty, so a key missing from the response compares as not "y".
            adaUpdate = "";
            versiTerbaru = "";
            keterangan = "";
            harusUpdate = "";
        }

        @Override
        protected final Integer doInBackground(Object... params) {
            try {
                // The installed versionName is added to the request path; the request is made with
                // an empty token.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;

                String responseText = AesCipher.getWithToken(MainActivity.this, ApiEndpoints.appVersion + "/" + version, "");

                JSONObject responseJson = new JSONObject(responseText);
                if (responseJson.has("status")) {
                    if (responseJson.getString("status").equalsIgnoreCase("OK")) {
                        // Each field is read only if present and stays empty otherwise.
                        adaUpdate = responseJson.has("adaupdate") ? responseJson.getString("adaupdate") : "";
                        versiTerbaru = responseJson.has("versiterbaru") ? responseJson.getString("versiterbaru") : "";
                        keterangan = responseJson.has("keterangan") ? responseJson.getString("keterangan") : "";
                        harusUpdate = responseJson.has("harusupdate") ? responseJson.getString("harusupdate") : "";

                        return 3;
                    } else {
                        return 2;
                    }
                } else {
                    return 2;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A failure here is only printed, and onPostExecute shows nothing for it.
            return 1;
        }

        @Override
        protected final void onPostExecute(Integer responseCode) {
            if (responseCode == 3) {
                // A dialog appears only when adaupdate is "y" in any letter case.
                if (adaUpdate.equalsIgnoreCase("y")) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                    // The dialog cannot be dismissed with back, so the user has to choose one of
                    // its buttons.
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setTitle(R.string.umum_infopembaruan);
                    // Line breaks in the notes are removed before HTML parsing, so only HTML tags
                    // shape the text. Joining it into the message string keeps the plain text.
                    dialogBuilder.setMessage(getString(R.string.umum_pembaruanversi) + " " + versiTerbaru + "\n\n" + Html.fromHtml(keterangan.replace("\r", "").replace("\n", "")));
                    // A forced update ("y") offers only opening the store or closing the app.
                    if (harusUpdate.equalsIgnoreCase("y")) {
                        // The positive button gets a null listener here and a real one in the show
                        // listener. A listener set directly on the button replaces the dialog's
                        // own, so tapping it leaves the dialog open.
                        dialogBuilder.setPositiveButton(getString(R.string.dashboard_dialogtext_bukaplaystore), null);
                        // Choosing to close runs the activity's finish(), which also cancels this
                        // task.
                        dialogBuilder.setNegativeButton(getString(R.string.dashboard_dialogtext_tutupaplikasi), (dialog, which) -> finish());

                        final AlertDialog alert = dialogBuilder.create();
                        alert.setOnShowListener(shownDialog -> {
                            // Touches outside the dialog are ignored too, so the forced dialog
                            // stays until a choice is made.
                            alert.setCancelable(false);
                            alert.setCanceledOnTouchOutside(false);

                            Button tombolPositif = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                            tombolPositif.setOnClickListener(v -> {
                                try {
                                    // The market: address opens the store app. If no app handles
                                    // it, the ActivityNotFoundException leads to the web store
                                    // page instead.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.galvinor.employee"));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.galvinor.employee"));
                                    startActivity(intent);
                                }
                            });
                        });

                        alert.show();
                    } else {
                        // An optional update opens the store the same way, and AlertDialog then
                        // dismisses the dialog.
                        dialogBuilder.setPositiveButton(getString(R.string.dashboard_dialogtext_bukaplaystore), (dialog, which) -> {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.galvinor.employee"));
                                startActivity(intent);
                            } catch (ActivityNotFoundException anfe) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.galvinor.employee"));
                                startActivity(intent);
                            }
                        });

                        // "Later" does nothing beyond the dialog's own dismissal.
                        dialogBuilder.setNegativeButton(getString(R.string.dashboard_dialogtext_nantisaja), (dialog, which) -> {

                        });

                        dialogBuilder.show();
                    }
                }
            }
        }
    }
}
