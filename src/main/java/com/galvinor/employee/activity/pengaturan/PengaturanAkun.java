/*
 * Runs the account settings screen, whose onCreate wires rows for profile photo, password change,
 * logout, data posting, payslip, data-capture connection and ad removal. Each row opens another
 * screen or starts background work. The profile photo is fetched with a Picasso instance that
 * sends the stored access token, and it is rebuilt on each load, including after a successful
 * return from the photo screen. ConnectDataCaptureTask decides in its constructor whether
 * connecting makes sense and only then calls the attach endpoint. LogoutTask calls the logout
 * endpoint and, on success, wipes local login data before finishing with RESULT_OK. Activity
 * results reach the billing helper first through onActivityResult.
 */
package com.galvinor.employee.activity.pengaturan;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvinor.employee.R;
import com.galvinor.employee.database.EmployeeDatabase;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.App;
import com.galvinor.employee.helper.AesCipher;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.MediaTypes;
import com.galvinor.employee.inheriten.ToolbarActivity;
import com.galvinor.employee.trackerhelper.GpsService;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.util.IabHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PengaturanAkun extends ToolbarActivity {
    /**
     * Created in onCreate; the listeners in this package read it directly and treat null as
     * billing being unavailable.
     */
    IabHelper billingHelper;
    private RelativeLayout ubahPasswordLayout;
    private RelativeLayout logoutLayout;
    private RelativeLayout postingDataLayout;
    private RelativeLayout connectDataCaptureLayout;
    /**
     * Package-visible so PurchaseFinishedListener can hide the row once ad removal has been
     * bought.
     */
    RelativeLayout removeAdsLayout;
    private CircleImageView profilePhoto;
    /**
     * Current image loader for the profile photo; loadProfilePhoto replaces it on each call,
     * shutting down the old one, and onDestroy shuts down the last.
     */
    private Picasso picasso;
    /**
     * Latest connection task; each tap on the data-capture row creates a new one and overwrites
     * this reference.
     */
    private ConnectDataCaptureTask connectTask;
    private int purchaseRequestCode;
    private String purchasePayload;

    public PengaturanAkun() {
        // Request code 115 tags the purchase flow, so the billing helper can recognise its result
        // in onActivityResult; the payload is passed unchanged to launchPurchaseFlow.
        purchaseRequestCode = 115;
        purchasePayload = "";
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.pengaturanakun);
        setupToolbar(getString(R.string.settingaccount_label_toolbarsetting));

        Intent intent = getIntent();
        profilePhoto = (CircleImageView) findViewById(R.id.foto_profile);
        // Captured so the anonymous listeners below can reach the activity and its package-visible
        // fields.
        final PengaturanAkun pengaturanAkun = PengaturanAkun.this;
        profilePhoto.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View view) {
                Intent photoIntent = new Intent(view.getContext(), ProfilFoto.class);
                // Request code 102 marks the photo screen's result; onActivityResult reloads the
                // photo only for this code together with RESULT_OK.
                pengaturanAkun.startActivityForResult(photoIntent, 102);
            }
        });
        loadProfilePhoto();
        TextView namaText = (TextView) findViewById(R.id.nama);
        // Name and attribute come from the launching intent; without the extra the TextView keeps
        // the text from the layout.
        if (intent.hasExtra("nama")){
            namaText.setText(intent.getStringExtra("nama"));
        }

        TextView atributText = (TextView) findViewById(R.id.atribut);
        if (intent.hasExtra("atribut")){
            atributText.setText(intent.getStringExtra("atribut"));
        }


        ubahPasswordLayout = (RelativeLayout) findViewById(R.id.ubah_password);
        ubahPasswordLayout.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                Intent passwordIntent = new Intent(pengaturanAkun.context, UbahSandi.class);
                pengaturanAkun.startActivity(passwordIntent);
            }
        });

        logoutLayout = (RelativeLayout) findViewById(R.id.log_out);
        logoutLayout.setOnClickListener(new LogoutClickListener(this));




        ((ImageView)findViewById(R.id.rowiconpostingdata)).setImageDrawable(AppUtils.getTintedDrawable(this, R.drawable.posting_data, R.color.white_text));
        postingDataLayout = (RelativeLayout) findViewById(R.id.postingdata);
        postingDataLayout.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                Intent postingIntent = new Intent(pengaturanAkun.context, PostingData.class);
                pengaturanAkun.startActivity(postingIntent);
            }
        });

        connectDataCaptureLayout = (RelativeLayout) findViewById(R.id.sambungkedatacapture);
        connectDataCaptureLayout.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                try {
                    // A new task per tap. The constructor already shows progress and may open a
                    // dialog, so creating the task has visible effects before execute runs.
                    pengaturanAkun.connectTask = pengaturanAkun.new ConnectDataCaptureTask(pengaturanAkun.context);
                    pengaturanAkun.connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    return;
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                    return;
                }
            }
        });
        // Hidden by default; the row appears only when the dashboard call reports that this
        // employee may connect data capture.
        connectDataCaptureLayout.setVisibility(View.GONE);
        (new ApiClient(this.context)).executeAsync(1, ApiEndpoints.dashboard, null, true,
                new ApiClient.ResponseCallback() {

                    public final void onResult(ApiClient.ApiResponse apiResponse) {
                        // Requires both a successful status and an
                        // employee_ijinkansambungdatacapture value equal to y in either case.
                        if (apiResponse.isStatusOk() && apiResponse.getJsonField("employee_ijinkansambungdatacapture").equalsIgnoreCase("y")){
                            connectDataCaptureLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });


        // Setup completes asynchronously in IabCallbackListener, which then queries the inventory.
        this.billingHelper = new IabHelper(this, "YOUR_BASE64_PUBLIC_KEY");
        this.billingHelper.enableDebugLogging(false);
        this.billingHelper.startSetup(new IabCallbackListener(this));
        removeAdsLayout = (RelativeLayout) findViewById(R.id.hapus_iklan);
        // The ad-removal flag is read once here; after a purchase the listener updates both the
        // database and the row itself.
        EmployeeDatabase database = new EmployeeDatabase(pengaturanAkun.context);
        database.open();
        boolean flag = database.isRemoveAds();
        database.close();
        if (flag){
            // 8 and 0 are View.GONE and View.VISIBLE; the purchase click listener is attached only
            // while ads have not been removed.
            removeAdsLayout.setVisibility(8);
        }else {
            removeAdsLayout.setVisibility(0);
            removeAdsLayout.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    if (pengaturanAkun.billingHelper != null) {
                        try {
                            // Starts the in-app purchase of the ad-removal product with request
                            // code 115; the result returns via onActivityResult to the helper and
                            // then to PurchaseFinishedListener.
                            pengaturanAkun.billingHelper.launchPurchaseFlow(pengaturanAkun, "com.galvinor.employee.akuntanpaiklan", "inapp", null, pengaturanAkun.purchaseRequestCode, new PurchaseFinishedListener(pengaturanAkun), pengaturanAkun.purchasePayload);
                        }

                        catch (IabHelper.IabAsyncInProgressException exception) {

                            // Reached when the helper is already running another async operation;
                            // the tap then only shows a toast, and only if the activity is not
                            // finishing.
                            Activity activity = pengaturanAkun.activity;
                            if (!activity.isFinishing()) {
                                Toast.makeText(activity, "Error querying inventory. Another async operation in progress.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
        }

        AppUtils.hideAdView(this);
        ((ImageView)findViewById(R.id.rowiconslipgaji)).setImageDrawable(AppUtils.getTintedDrawable(this, R.drawable.ic_slipgaji, R.color.white_text));
        ((RelativeLayout)findViewById(R.id.slipgaji)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                Intent slipIntent = new Intent(pengaturanAkun.context, SlipGaji.class);
                pengaturanAkun.startActivity(slipIntent);
            }
        });

    }



    /**
     * The billing helper sees the result first and, when it claims it, the default handling is
     * skipped. Otherwise a RESULT_OK from the photo screen (code 102) reloads the photo here, and
     * also in App.mainActivity when that is set.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (!billingHelper.handleActivityResult(requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
            if (requestCode == 102 && resultCode == RESULT_OK) {
                loadProfilePhoto();
                if (App.mainActivity != null){
                    App.mainActivity.loadProfilePhoto();
                }
            }
        } else {
            Log.d("SettingAccount : ", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the loader built by loadProfilePhoto; the field is null if no load got as far
        // as building one.
        if (picasso != null) picasso.shutdown();
    }

    /**
     * Reads the access token and the company and employee ids from the local database, then builds
     * a Picasso whose OkHttp client adds a bearer header to every request. The URL is the photo
     * endpoint plus company id, employee id and _thumb; for example, ids 7 and 42 give
     * pegawaiPhoto/7/42/_thumb. An exception during setup is only printed, and a failed download
     * shows the nopic drawable.
     */
    private void loadProfilePhoto() {
        try {
            EmployeeDatabase database = new EmployeeDatabase(context);
            database.open();
            // Final so the interceptor can capture them; the token is fixed for this loader's
            // lifetime, so a changed token needs another call to this method.
            final String accessToken = database.getAccessToken();
            final int companyId = database.getIdPerusahaan();
            final int employeeId = database.getIdPegawai();
            database.close();
            Picasso.Builder picassoBuilder = new Picasso.Builder(context).downloader(new com.jakewharton.picasso.OkHttp3Downloader(
                    new OkHttpClient.Builder().addInterceptor(
                            new okhttp3.Interceptor() {


                                public Response intercept(Chain chain) throws IOException {
                                    final Request original = chain.request();
                                    // Copies the request with the two extra headers, keeping the
                                    // original method and body.
                                    Request request = original.newBuilder()
                                            .addHeader("Authorization", "Bearer " + accessToken)
                                            .addHeader("Content-Type", "application/json")
                                            .method(original.method(), original.body())
                                            .build();
                                    return chain.proceed(request);
                                }


                            }).build()));

            // Each call builds a fresh loader, so the previous one is shut down first to release
            // its resources.
            if (picasso != null) picasso.shutdown();
            picasso = picassoBuilder.build();
            // getDimension returns pixels as a float and the cast truncates; for example, 140dp at
            // density 1.5 gives 210, and the photo is resized to that square and centre-cropped.
            int size = (int) getResources().getDimension(R.dimen.umum_140dp);
            picasso.load(ApiEndpoints.pegawaiPhoto+"/" + companyId + "/" + employeeId + "/_thumb").placeholder(R.drawable.nopic).error(R.drawable.nopic).noFade().resize(size, size).centerCrop().into(profilePhoto);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Connects the separate data-capture app to this employee. The constructor decides on the UI
     * thread whether to go ahead and sets connectPending. doInBackground calls connect, which
     * contacts the server only when connectPending is set. onPostExecute then stores the returned
     * credentials for that app or shows an error. Result codes are 1 success, 2 reply without
     * status, 3 not pending or any exception, and 4 server error with errormsg.
     */
    public final class ConnectDataCaptureTask extends AsyncTask<Void, Integer, Integer> {
        private Context context;
        /**
         * True only when the data-capture app is installed and no account of its type exists;
         * otherwise connect returns 3 and onPostExecute only hides progress.
         */
        private boolean connectPending;
        private String errorMessage;
        /**
         * Written by connect on the worker thread and read in onPostExecute, which AsyncTask runs
         * after doInBackground completes.
         */
        private JSONObject responseJson = null;


        @Override
        protected final Integer doInBackground(Void[] params) {
            return connect();
        }

        @Override
        protected final void onPostExecute(Integer result) {
            // Progress was shown in the constructor, so it is hidden here whatever the outcome.
            AppUtils.showProgress(getPengaturanAkun().activity, false);
            if (connectPending){
                if (result == 1) {
                    try {
                        // All five fields are required; a missing one throws, the exception is
                        // printed, and no dialog appears.
                        String devCode = responseJson.getString("devcode");
                        String deviceId = responseJson.getString("deviceid");
                        String accessToken = responseJson.getString("accesstoken");
                        String refreshToken = responseJson.getString("refreshtoken");
                        String license = responseJson.getString("license");
                        AccountManager accountManager = AccountManager.get(this.context);
                        Account account = new Account(deviceId, "com.galvinor.datacapture");
                        Bundle bundle = new Bundle();
                        // The account is named after the device id, with the refresh token as its
                        // password; the access token is stored as the absen auth token only when
                        // adding succeeds, and addAccountExplicitly returns false, for example,
                        // when that account already exists.
                        if (accountManager.addAccountExplicitly(account, refreshToken, new Bundle())) {
                            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                            bundle.putString("authtoken", accessToken);
                            accountManager.setAuthToken(account, "absen", accessToken);
                        }

                        // Hands the licence to the data-capture app through its content provider
                        // at the license path, with a hash AppUtils.md5WithSalt makes from devcode
                        // followed by license, so D1 and L9 are hashed as D1L9.
                        ContentValues values = new ContentValues();
                        values.put("devcode", devCode);
                        values.put("license", license);
                        values.put("hash", AppUtils.md5WithSalt(devCode+license));
                        getContentResolver().insert(Uri.parse("content://" + "com.galvinor.datacapture.provider" +"/license"), values);
                        new android.support.v7.app.AlertDialog.Builder(this.context).setTitle(PengaturanAkun.this.getResources().getString(R.string.dialog_info)).setMessage(PengaturanAkun.this.getString(R.string.settingaccount_alert_suksessambungkan)).setPositiveButton(PengaturanAkun.this.getResources().getString(R.string.umum_label_ok), new ConnectSuccessListener(this)).show();
                        return;


                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }

                String errorText;
                // Code 4 shows the server's errormsg and 2 the broken-JSON text; 3, which also
                // covers network and parse failures in connect, shows the network-error text.
                if (result == 4) {
                    errorText = this.errorMessage;
                }
                else if (result == 2){
                    errorText = PengaturanAkun.this.getResources().getString(R.string.umum_label_jsonbroken);
                }else{
                    errorText = PengaturanAkun.this.getResources().getString(R.string.umum_label_networkerror);
                }

                new android.support.v7.app.AlertDialog.Builder(this.context).setTitle(PengaturanAkun.this.getResources().getString(R.string.umum_label_error)).setMessage(errorText).setPositiveButton(PengaturanAkun.this.getResources().getString(R.string.umum_label_ok), new ConnectErrorListener(this)).show();
                return;


            }



        }

        /**
         * Lets the anonymous dialog listener in the constructor reach the activity to open the
         * store page.
         */
        final PengaturanAkun getPengaturanAkun() {
            return PengaturanAkun.this;
        }

        /**
         * Runs on the UI thread before execute. It shows progress, then checks that the
         * data-capture package is installed (getPackageInfo throws when it is not) and that no
         * account of its type exists. Only when both hold does it set connectPending. Otherwise it
         * shows the already-connected error or a dialog offering the store page, and the later run
         * returns 3 without another dialog.
         */
        ConnectDataCaptureTask(Context context) {
            AppUtils.showProgress(PengaturanAkun.this.activity, true);
            this.context = context;
            errorMessage = "";
            connectPending = false;

            final ConnectDataCaptureTask connectTask = this;
            boolean isDcAppInstalled;
            try {
                context.getPackageManager().getPackageInfo("com.galvinor.datacapture", 0);
                isDcAppInstalled = true;
            } catch (Exception e) {
                e.printStackTrace();
                isDcAppInstalled = false;
            }

            if (isDcAppInstalled) {
                Account[] accounts = AccountManager.get(connectTask.context).getAccounts();
                boolean alreadyConnected = false;
                // Any account of the data-capture type counts, whatever its name, so a second
                // connection is refused.
                for (Account account : accounts) {
                    if (account.type.equalsIgnoreCase("com.galvinor.datacapture")) {
                        alreadyConnected = true;
                        break;
                    }
                }

                if (!alreadyConnected) {
                    connectPending = true;
                } else {
                    AppUtils.showErrorDialog(connectTask.context, PengaturanAkun.this.getString(R.string.settingaccount_alert_datacapturesudahterhubung));
                }
            }else{
                new android.support.v7.app.AlertDialog.Builder(context).setTitle(context.getString(R.string.umum_label_error)).setMessage(PengaturanAkun.this.getString(R.string.settingaccount_alert_harapinstalaplikasidatacapture)).setPositiveButton(context.getString(R.string.umum_label_ok), new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Tries the store app through the market scheme first, and falls back to
                        // the web page when no activity can handle that intent.
                        try {
                            connectTask.getPengaturanAkun().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galvinor.datacapture")));
                            return;
                        }
                        catch (ActivityNotFoundException activityNotFoundException) {
                            connectTask.getPengaturanAkun().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.galvinor.datacapture")));
                            return;
                        }
                    }
                }).show();
            }
        }

        /**
         * Runs on the worker thread. It sends a PATCH with an empty JSON object to the
         * machine-attach endpoint, authorised with the stored access token, and parses the body.
         * Status OK gives 1, any other status gives 4 and saves errormsg, and a missing status
         * gives 2. Any exception, including an unparsable body, gives 3, as does the not-pending
         * case.
         */
        private Integer connect() {
            if (this.connectPending) {
                try {
                    EmployeeDatabase employeeDatabase = new EmployeeDatabase(this.context);
                    employeeDatabase.open();
                    String accessToken = employeeDatabase.getAccessToken();
                    employeeDatabase.close();
                    String str = "{}";
                    Call apiCall = new OkHttpClient.Builder().build().newCall(new Request.Builder()
                            .url(ApiEndpoints.machineAttach)
                            .header("Authorization", "Bearer " + accessToken)
                            .patch(RequestBody.create(MediaTypes.JSON_MEDIA_TYPE, str)).build());
                    Response apiResponse  = apiCall.execute();
                    str = apiResponse.body().string();
                    apiResponse.body().close();
                    this.responseJson = new JSONObject(str);

                    if (this.responseJson.has("status")) {
                        if (this.responseJson.getString("status").equalsIgnoreCase("OK")) {return 1;}
                        this.errorMessage = this.responseJson.getString("errormsg");
                        return 4;
                    }

                    return 2;
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            return 3;
        }

    }

    /**
     * Logs out on the server, then clears local login state and closes the screen. Since the task
     * holds the activity, the lint warning about leaking it is suppressed. logout yields 3 on
     * success, 4 with a server message, and 1 on any exception.
     */
    @SuppressLint("StaticFieldLeak")
    final class LogoutTask extends AsyncTask<String, Integer, Integer> {
        private String errorMessage;
        private PengaturanAkun activity;


        private LogoutTask() {
            this.activity = PengaturanAkun.this;
        }

        @Override
        protected final void onPreExecute() {
            // Starts empty; only a result of 4 fills it with the server's message.
            errorMessage = "";
            AppUtils.showProgress(activity.activity, true);
        }


        @Override
        protected final Integer doInBackground(final String[] params) {
            return logout();
        }

        @Override
        protected final void onPostExecute(Integer result) {
            AppUtils.showProgress(this.activity.activity, false);

            // Only a successful logout clears anything; on error the user stays logged in and sees
            // a dialog.
            if (result == 3) {
                // Clear Pegawai
                EmployeeDatabase database = new EmployeeDatabase(activity.context);
                database.open();
                database.clearPegawai();
                // The ad-removal flag is reset with the employee data, so the next login starts
                // with ads shown.
                database.disableRemoveAds();
                database.close();
                // Clear Cryptography Key
                SharedPreferences sharedPrefs = activity.context.getSharedPreferences("cryptivkeysp", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // Both entries stay in cryptivkeysp with blank values instead of being removed.
                editor.putString("iv", "");
                editor.putString("key", "");
                editor.apply();

                // Disconnect Data Capture
                boolean isDcAppInstalled;
                try {
                    activity.context.getPackageManager().getPackageInfo("com.galvinor.datacapture", 0);
                    isDcAppInstalled = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    isDcAppInstalled = false;
                }

                if (isDcAppInstalled) {
                    AccountManager accountManager = AccountManager.get(activity.context);
                    Account[] accounts = accountManager.getAccounts();
                    // Only the first account of the data-capture type is removed. From API 22 the
                    // overload taking the activity is used; older versions use the three-argument
                    // form.
                    for (Account account: accounts) {
                        if (account.type.equalsIgnoreCase("com.galvinor.datacapture")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
                                accountManager.removeAccount(account, activity.activity, null, null);
                            }else{
                                accountManager.removeAccount(account, null, null);
                            }

                            break;
                        }
                    }
                }

                // Also clears the shared Picasso cache and the launcher badge count, and stops
                // GpsService before the screen closes.
                PicassoTools.clearCache(Picasso.with(activity.context));
                me.leolin.shortcutbadger.ShortcutBadger.removeCount(activity.context);
                activity.stopService(new Intent(activity.context, GpsService.class));
                // The caller receives RESULT_OK together with the intent this screen was started
                // with.
                Intent intentLogout  = activity.getIntent();
                activity.setResult(Activity.RESULT_OK, intentLogout);
                activity.activity.finish();

            }else{
                // Code 4 shows the server's errormsg, and code 1, from any exception in logout,
                // shows the network-error text.
                String errorText;
                if (result == 4) {
                    errorText = this.errorMessage;
                }
                else if (result == 2){
                    errorText = activity.getResources().getString(R.string.umum_label_jsonbroken);
                }else{
                    errorText = activity.getResources().getString(R.string.umum_label_networkerror);
                }

                new android.support.v7.app.AlertDialog.Builder(this.activity.context).setTitle(activity.getResources().getString(R.string.umum_label_error)).setMessage(errorText).setPositiveButton(activity.getResources().getString(R.string.umum_label_ok), new LogoutErrorListener(this)).show();
            }

        }


        /**
         * Sends an authenticated request to the logout endpoint through AesCipher.getWithToken and
         * reads status from the JSON reply. OK gives 3; otherwise errormsg is kept and 4 is
         * returned. Any exception, such as a missing status or errormsg field or a network
         * failure, gives 1.
         */
        private Integer logout() {
            try {
                String apiUrl = ApiEndpoints.authLogout;
                String responseBody = AesCipher.getWithToken(activity.context, apiUrl, android.support.a.a_2.getAccessToken(this.activity.context));
                JSONObject json = new JSONObject(responseBody);
                if (json.getString("status").equalsIgnoreCase("OK")) {
                    return 3;
                }else{
                    this.errorMessage = json.getString("errormsg");
                    return 4;
                }


            } catch (Exception exception) {
                exception.printStackTrace();
                return 1;
            }
        }

        // Lets listeners outside this file reach the private constructor
        LogoutTask(byte ignored) {
           this();
        }
    }

}
