/*
 * Shows the app version, asks for runtime permissions one at a time, and routes the user once all
 * five are held. If the user is logged in but both stored keys are empty, it fetches them through
 * KeyRequestCallback, which opens MainActivity. Otherwise it waits splashDelay and opens
 * MainActivity when logged in or LandingPage when not. Each grant in onRequestPermissionsResult
 * asks for the next missing permission, so routing starts only after the last grant. onRestart
 * routes again directly.
 */
package com.galvinor.employee.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.activity.login.LandingPage;
import com.galvinor.employee.database.EmployeeDatabase;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.prefs.KeyPrefs;

public class SplashScreen extends Activity {
    /**
     * Delay in milliseconds before the splash screen moves on when no key request is needed.
     */
    private final int splashDelay = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);

        try {
            // The version label is the "versi" string followed by versionName. If the package
            // lookup fails, the label keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versi = getResources().getString(R.string.versi) + " " + pInfo
                    .versionName;
            ((TextView) findViewById(R.id.versi)).setText(versi);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // This asks for at most one missing permission. Routing starts here only if all
        // permissions were already held; otherwise it waits for onRequestPermissionsResult.
        requestPermissions();
        if (hasPermissions())
            navigateNext();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        // An empty result means the request was cancelled, and a denial is not asked again at once
        // either. In both cases nothing is asked again and the screen stays as it is.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Each request holds one permission, so grantResults[0] is its result. A grant leads
            // to the next missing permission: for example, granting CAMERA (code 1) leads to a
            // request for ACCESS_COARSE_LOCATION (code 3). This chain ends when hasPermissions is
            // true.
            requestPermissions();
            if (hasPermissions())
                navigateNext();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When a stopped splash screen comes back, it routes again without going through the
        // permission chain.
        navigateNext();
    }

    private void navigateNext() {
        // The login state is read and the database closed before any delayed or network work
        // starts.
        EmployeeDatabase employeeDatabase = new EmployeeDatabase(this);
        employeeDatabase.open();
        final boolean loggedIn = employeeDatabase.isLoggedIn();
        employeeDatabase.close();

        String iv = KeyPrefs.getIv(this);
        String key = KeyPrefs.getKey(this);

        // Logged in without stored keys: fetch them from the server before continuing
        if (loggedIn && iv.equalsIgnoreCase("") && key.equalsIgnoreCase("")) {
            // A key request is made only when both iv and key are empty; if just one is empty, the
            // delayed path below runs instead.
            new ApiClient(this).getAsync(1, ApiEndpoints.extraCommand, null, true, false, new
                    KeyRequestCallback(this, this));
        } else {
            // The Runnable runs after splashDelay on the thread that created this Handler, which
            // here is the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loggedIn) {
                        Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(SplashScreen.this, LandingPage.class);
                        startActivity(intent);
                        finish();
                    }
                    finish();
                }
            }, splashDelay);
        }
    }

    /**
     * This asks for only the first missing permission, in fixed order: camera, coarse location,
     * fine location, read storage, then write storage. The request codes 1, 3, 4, 7 and 8 are not
     * checked by onRequestPermissionsResult. Below JELLY_BEAN it asks for nothing.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 3);
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 7);
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
            }
        }
    }

    /**
     * This is true only when all five permissions are granted. Below JELLY_BEAN it is always true.
     */
    private boolean hasPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            boolean hasCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            boolean hasCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasReadStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean hasWriteStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            return hasCamera && hasCoarseLocation && hasFineLocation && hasReadStorage && hasWriteStorage;
        } else {
            return true;
        }
    }
}
