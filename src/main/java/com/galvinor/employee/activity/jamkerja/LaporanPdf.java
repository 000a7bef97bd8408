/*
 * Collects a start date and an end date and asks the server for a PDF report covering them, then
 * opens the returned address with an ACTION_VIEW intent. Both fields start at today's date in the
 * short display format and change only through AppUtils.showDatePicker. When the save menu item is
 * chosen, the fields are converted to ISO dates, checked for emptiness and order, and posted as
 * "tanggalawal" and "tanggalakhir". The save item stays hidden while the request runs.
 */
package com.galvinor.employee.activity.jamkerja;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.inheriten.ToolbarActivity;

public class LaporanPdf extends ToolbarActivity {

    private EditText startDateInput;
    private EditText endDateInput;

    private MenuItem saveItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.laporanpdf);
        setupToolbar(getResources().getString(R.string.laporanpdf_toolbar_title));

        startDateInput = findViewById(R.id.tanggal_awal);
        // TYPE_NULL keeps the soft keyboard away, so the text is set only by the picker.
        startDateInput.setInputType(InputType.TYPE_NULL);
        startDateInput.setText(AppUtils.formatDateShort(context, AppUtils.getCurrentDate()));
        startDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showDatePicker(activity, startDateInput);
            }
        });

        endDateInput = findViewById(R.id.tanggal_akhir);
        endDateInput.setInputType(InputType.TYPE_NULL);
        endDateInput.setText(AppUtils.formatDateShort(context, AppUtils.getCurrentDate()));
        endDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showDatePicker(activity, endDateInput);
            }
        });

        AppUtils.hideAdView(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu.findItem(R.id.simpan) == null) getMenuInflater().inflate(R.menu.menu_simpan, menu);
        // The handler below reads this reference to hide and restore the save item around the
        // request.
        saveItem = menu.findItem(R.id.simpan);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.simpan:
                boolean cancel = false;
                View focusView = null;
                // Errors from an earlier attempt are cleared before the fields are checked again.
                startDateInput.setError(null);
                endDateInput.setError(null);

                // The displayed short dates are converted to ISO form; an empty result counts as a
                // missing field.
                String startDate = AppUtils.convertToIsoDate(startDateInput.getText().toString());
                String endDate = AppUtils.convertToIsoDate(endDateInput.getText().toString());
                if(TextUtils.isEmpty(startDate)){
                    startDateInput.setError(getResources().getString(R.string.umum_label_errorfieldrequired));
                    focusView = startDateInput;
                    cancel = true;
                }
                // The end field is checked last, so when both fields fail, focus goes to the end
                // field.
                if(TextUtils.isEmpty(endDate)){
                    endDateInput.setError(getResources().getString(R.string.umum_label_errorfieldrequired));
                    focusView = endDateInput;
                    cancel = true;
                }

                if(cancel){
                    // focusView is always set whenever cancel is true, because both are assigned
                    // in the same branches.
                    focusView.requestFocus();
                }else{
                    // Only a start date later than the end date is rejected; equal dates pass and
                    // produce a one-day report.
                    if(AppUtils.isDateAfter(startDate, endDate)){
                        AppUtils.showAlertDialog(getString(R.string.umum_alert_tanggalawalakhirsalah), activity, getString(R.string.umum_label_alerttitleerror),false);
                    }else {
                        try {
                            // Hidden before sending so the report cannot be requested a second
                            // time while this request is pending.
                            saveItem.setVisible(false);
                            // The body is a JSON object built from alternating keys and values.
                            new ApiClient(context).executeAsync(2, ApiEndpoints.reportPdf, JsonPathHolder.buildJsonObject(
                                    "tanggalawal", startDate,
                                    "tanggalakhir", endDate
                            ), false, new ApiClient.ResponseCallback() {
                                @Override
                                public void onResult(ApiClient.ApiResponse response) {
                                    // On success the "url" field is opened and this screen closes;
                                    // on failure nothing opens and the user can try again.
                                    if(response.isStatusOk()){
                                        String pdfUrl = response.getJsonField("url");
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(pdfUrl));
                                        startActivity(intent);
                                        activity.finish();
                                    }
                                    // Runs on both paths, so the save item comes back even after a
                                    // failed request.
                                    saveItem.setVisible(true);
                                }
                            });
                        } catch (Exception ex) {
                            // Exceptions thrown while building the body or starting the request
                            // are only printed.
                            ex.printStackTrace();
                        }
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
