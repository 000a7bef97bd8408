/*
 * Loads the payroll periods when the screen opens, then requests a salary slip for the chosen
 * period and password and opens the returned URL. onCreate shows a blocking progress dialog and
 * starts the period request. Its SlipGajiPeriodeCallback fills periodeSpinner, periodeId and
 * passwordField. The download menu item reads those fields, so it relies on that callback having
 * run.
 */
package com.galvinor.employee.activity.pengaturan;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.DialogHelper;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.helper.SpinnerHelper;
import com.galvinor.employee.inheriten.CustomEditText;
import com.galvinor.employee.inheriten.ToolbarActivity;

public class SlipGaji extends ToolbarActivity {

    /**
     * Package-private so SlipGajiPeriodeCallback can set these fields and the menu handler can
     * read them.
     */
    SpinnerHelper periodeSpinner;
    CustomEditText passwordField;
    String periodeId;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slipgaji);

        setupToolbar(getString(R.string.slipgaji_toolbar_title));

        // Stays empty until the spinner reports a selection; an empty value blocks the download.
        this.periodeId = "";

        progressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
        progressDialog.setMessage(context.getResources().getString(R.string.dialog_haraptunggu));
        // Not cancelable, so the dialog stays up until a request callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        new ApiClient(context).executeAsync(1, ApiEndpoints.payrollPosting, null, false, new SlipGajiPeriodeCallback(this));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.menu_slipgaji, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SlipGaji slipGaji = this;
        switch (item.getItemId()) {
            case R.id.menu_downloadreport:
                String passwordNya = passwordField.getText().toString();
                String errorMsg = null;

                boolean cancel = false;

                if (TextUtils.isEmpty(periodeId)) {
                    errorMsg = getString(R.string.slipgaji_alert_pilihperiode);
                    cancel = true;
                }

                // Checked after the period, so when both are missing the password message
                // overwrites errorMsg and is the one shown.
                if (TextUtils.isEmpty(passwordNya)) {
                    errorMsg = getString(R.string.slipgaji_alert_passwordkosong);
                    cancel = true;
                }

                if (cancel) {
                    DialogHelper.showErrorMessage(context, errorMsg);
                } else {
                    // The dialog created in onCreate is reused for the download request.
                    progressDialog.show();
                    new ApiClient(context).executeAsync(2, ApiEndpoints.salarySlip, JsonPathHolder.buildJsonObject("idpayrollposting", periodeId, "password", passwordNya), false, new ApiClient.ResponseCallback() {
                        @Override
                        public void onResult(ApiClient.ApiResponse apiResponse) {
                            progressDialog.dismiss();
                            if (apiResponse.isStatusOk()) {
                                // The response's url field is opened with ACTION_VIEW, so
                                // whichever app handles that link does the download, and the
                                // screen then closes; on failure the screen stays open with the
                                // dialog dismissed.
                                String downloadUrl = apiResponse.getJsonField("url");
                                Intent viewUrl = new Intent(Intent.ACTION_VIEW);
                                viewUrl.setData(Uri.parse(downloadUrl));
                                startActivity(viewUrl);
                                slipGaji.activity.finish();
                            }
                        }
                    });
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
