/*
 * Handles the server's answer to the key request that the splash screen makes. On success it
 * stores the "iv" and "key" values from the response's "extra" object, opens MainActivity and
 * closes the splash screen. On failure it shows an error dialog whose button also closes the
 * splash screen.
 */
package com.galvinor.employee.activity;

import android.content.Context;
import android.content.Intent;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.DialogHelper;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.prefs.KeyPrefs;

final class KeyRequestCallback implements ApiClient.ResponseCallback {
    final SplashScreen activity;
    private Context context;

    KeyRequestCallback(SplashScreen activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public final void onResult(ApiClient.ApiResponse apiResponse) {
        if (apiResponse.isStatusOk()) {
            JsonPathHolder extra = new JsonPathHolder(apiResponse.getJsonField("extra"));
            // The keys are saved before MainActivity starts.
            KeyPrefs.saveKeys(this.context, extra.getValue("iv"), extra.getValue("key"));

            Intent mainIntent = new Intent(this.activity, MainActivity.class);
            this.activity.startActivity(mainIntent);
            this.activity.finish();
        } else {
            // The generic message is used unless the response has status "error" and a non-empty
            // "errormsg", in which case the server's message is shown.
            String errorMessage = activity.getResources().getString(R.string.umum_kesalahanumum);
            if (apiResponse.getJsonField("status").equalsIgnoreCase("error") && !apiResponse
                    .getJsonField("errormsg")
                    .equalsIgnoreCase(""))
                errorMessage = apiResponse.getJsonField("errormsg");

            DialogHelper.showErrorDialog(context, R.drawable.dialog_error, R.string.dialog_error, errorMessage, new KeyRequestErrorListener(this));
        }
    }
}
