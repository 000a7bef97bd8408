package com.galvinor.employee.trackerhelper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.galvinor.employee.database.EmployeeDatabase;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Location tracker, run in the foreground under notification 100. Every "interval" minutes it asks
 * the server for the tracker status (kept in statustracker), sends the fixes stored in logtracker
 * and deletes the ones the server took. While the status is "on" and "expired" has not passed it
 * stores a GPS fix every "interval" minutes; otherwise it stops itself.
 */
public class GpsService extends Service implements LocationListener {

    private Handler handler;
    private LocationManager locationManager;
    private boolean berjalan = false;

    private final Runnable sinkron = new Runnable() {
        @Override
        public void run() {
            periksaStatus();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        EmployeeDatabase db = new EmployeeDatabase(this);
        db.open();
        String nama = db.getNama();
        db.close();

        // A service started with startForegroundService must call startForeground within 5 s.
        startForeground(100, AppUtils.buildNotification(this, nama));

        if (!berjalan) {
            berjalan = true;
            periksaStatus();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        berjalan = false;
        handler.removeCallbacks(sinkron);
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * GET /tracker/check answers {"status": "on"|"off", "interval": minutes, "expired":
     * "yyyy-MM-dd HH:mm:ss"}. When it cannot be read the stored status stays in force.
     */
    private void periksaStatus() {
        new ApiClient(this).executeAsync(1, ApiEndpoints.trackerCheck, null, true, response -> {
            try {
                JSONObject json = new JSONObject(response.body);
                EmployeeDatabase db = new EmployeeDatabase(GpsService.this);
                db.open();
                db.updateTrackerStatus(json.getString("status"), json.getInt("interval"), json.getString("expired"));
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (berjalan) {
                terapkanStatus();
            }
        });
    }

    private void terapkanStatus() {
        EmployeeDatabase db = new EmployeeDatabase(this);
        db.open();
        Cursor cursor = db.getTrackerStatus();
        cursor.moveToFirst();
        String status = cursor.getString(0);
        int interval = cursor.getInt(1);
        String expired = cursor.getString(2);
        cursor.close();
        db.close();

        // Both times are "yyyy-MM-dd HH:mm:ss", so they compare as text.
        if (!status.equalsIgnoreCase("on") || AppUtils.getCurrentDateTime().compareTo(expired) > 0) {
            stopSelf();
            return;
        }

        long jeda = interval * 60000L;
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, jeda, 0, this);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        kirimPending();
        handler.postDelayed(sinkron, jeda);
    }

    /**
     * POST /tracker/pending with {"data": [{"waktu", "lat", "lon"}, ...]}, oldest first; an "OK"
     * answer means the server took them all.
     */
    private void kirimPending() {
        final EmployeeDatabase db = new EmployeeDatabase(this);
        final List<Integer> ids = new ArrayList<>();
        try {
            JSONArray data = new JSONArray();
            db.open();
            Cursor logs = db.getTrackerLogs();
            while (logs.moveToNext()) {
                JSONObject titik = new JSONObject();
                titik.put("waktu", logs.getString(1));
                titik.put("lat", logs.getDouble(2));
                titik.put("lon", logs.getDouble(3));
                data.put(titik);
                ids.add(logs.getInt(0));
            }
            logs.close();
            db.close();

            if (ids.size() > 0) {
                JSONObject body = new JSONObject();
                body.put("data", data);
                new ApiClient(this).executeAsync(2, ApiEndpoints.trackerPending, body, true, response -> {
                    if (response.isStatusOk()) {
                        db.open();
                        for (int id : ids) {
                            db.deleteTrackerLog(id);
                        }
                        db.close();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        EmployeeDatabase db = new EmployeeDatabase(this);
        db.open();
        db.insertTrackerLog(AppUtils.getCurrentDateTime(), location.getLatitude(), location.getLongitude());
        db.close();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
