/*
 * Registers the device's Firebase messaging token with the server. SendTokenTask runs sendToken on
 * a background thread, which PUTs the current instance token as "gcmid" JSON to the authPegawai
 * endpoint, authorized with the bearer token given to the constructor. When the reply's status is
 * "OK" it subscribes the device to a topic built from the returned company id. The outcome is
 * stored as the boolean sentTokenToServer in the default SharedPreferences: true when no exception
 * occurred, false otherwise.
 */
package com.galvinor.employee.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.preference.PreferenceManager;

import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.MediaTypes;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class TokenRegistrar {

    public static final class SendTokenTask extends AsyncTask<Object, Object, Object> {
        private Context context;
        /**
         * Used only as the bearer credential; the token sent in the body is read from
         * FirebaseInstanceId separately.
         */
        private String token;

        public SendTokenTask(Context ctx, String token) {
            this.context = ctx;
            this.token = token;
        }

        private Integer sendToken() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            try {
                JSONObject postBody = new JSONObject();
                // Reads the instance token at send time rather than taking it from the caller.
                postBody.put("gcmid", FirebaseInstanceId.getInstance().getToken());

                OkHttpClient client = new OkHttpClient.Builder().build();
                Request request = new Request.Builder()
                        .url(ApiEndpoints.authPegawai)
                        .header("Authorization", "Bearer " + token)
                        .put(RequestBody.create(MediaTypes.JSON_MEDIA_TYPE, postBody.toString()))
                        .build();
                Response response = client.newCall(request).execute();

                // The body is read fully into a string before closing, because string() consumes
                // the stream.
                String responseBody = response.body().string();
                response.body().close();
                JSONObject responseObj = new JSONObject(responseBody);

                // A missing status field throws and marks the send as failed; a status other than
                // "OK" skips the subscription but still reaches the success flag.
                if (responseObj.getString("status").equalsIgnoreCase("OK")) {
                    int idperusahaan = responseObj.getInt("idperusahaan");
                    // E.g. idperusahaan 7 subscribes to "/topics/pegawai_7".
                    FirebaseMessaging.getInstance().subscribeToTopic("/topics/pegawai_" + String.valueOf(idperusahaan));
                }

                sp.edit().putBoolean("sentTokenToServer", true).apply();
            } catch (Exception e) {
                e.printStackTrace();
                sp.edit().putBoolean("sentTokenToServer", false).apply();
            }
            // The result is always 1 and onPostExecute ignores it; success is reported only
            // through the preference.
            return 1;
        }

        @Override
        protected final void onPreExecute() { }

        @Override
        protected final Object doInBackground(Object... objects) {
            return sendToken();
        }

        @Override
        protected final void onPostExecute(Object result) { }
    }

}
