/*
 * Handles the login endpoint's reply for a Login activity. On success it stores the company id and
 * tokens in the local database, saves an iv and key pair when the body has an ekstra object, marks
 * the activity RESULT_OK and finishes it. On failure it shows the server's errormsg, or a generic
 * message when that is empty. The progress indicator is hidden in both cases.
 */
package com.galvinor.employee.activity.login;

import android.app.Activity;
import android.content.Intent;

import com.galvinor.employee.R;
import com.galvinor.employee.database.EmployeeDatabase;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.DialogHelper;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.prefs.KeyPrefs;

final class LoginResponseHandler implements ApiClient.ResponseCallback {

    private Login login;

    LoginResponseHandler(Login login){
        this.login = login;
    }

    @Override
    public void onResult(ApiClient.ApiResponse response) {
        // This is the generic fallback, replaced only when the response carries a non-empty
        // errormsg.
        String errorMessage = login.getString(R.string.umum_kesalahanumum);
        if (response.isStatusOk()) {
            JsonPathHolder jsonPathHolder = new JsonPathHolder(response.body);
            String idPerusahaan     = jsonPathHolder.getValue("idperusahaan");
            String accessToken      = jsonPathHolder.getValue("accesstoken");
            String refreshToken     = jsonPathHolder.getValue("refreshtoken");

            // Insert to local
            EmployeeDatabase database = new EmployeeDatabase(login.context);
            database.open();
            // idperusahaan must be a decimal integer string. Otherwise parseInt throws, and the
            // rest of this method, including hiding the progress indicator, is skipped.
            database.insertPegawai(Integer.parseInt(idPerusahaan), accessToken, refreshToken);
            database.close();

            if(jsonPathHolder.toJsonObject().has("ekstra")) {
                jsonPathHolder = jsonPathHolder.select("ekstra");
                KeyPrefs.saveKeys(login.context, jsonPathHolder.getValue("iv"), jsonPathHolder.getValue("key"));
            }

            Intent i = login.getIntent();
            // RESULT_OK is what LandingPage waits for before it opens MainActivity.
            login.setResult(Activity.RESULT_OK, i);

            login.activity.finish();
        } else {
            if(!response.getJsonField("errormsg").equalsIgnoreCase(""))
                errorMessage = response.getJsonField("errormsg");
            DialogHelper.showErrorMessage(login.context, errorMessage);
        }
        AppUtils.showProgress(login.activity, false);
    }
}
