/*
 * Lets the user pick a start and end date and submits them to the shift-posting endpoint. onCreate
 * fills both read-only date fields with today's date and opens a date picker when either is
 * tapped. onPrepareOptionsMenu inflates the save item and keeps a reference to it, and
 * onOptionsItemSelected validates the two dates, checks their order and sends the request. The
 * save item is hidden while the request runs and shown again when the callback returns, so the
 * menu callback must have captured it first.
 */
package com.galvinor.employee.activity.pengaturan;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.inheriten.ToolbarActivity;

public class PostingData extends ToolbarActivity {

    private EditText tanggalAwal, tanggalAkhir;
    private MenuItem simpanItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a local so the lambdas below can pass the activity without a qualified this.
        PostingData postingData = this;

        setContentView(R.layout.postingdata);

        setupToolbar(getResources().getString(R.string.postingulang_toolbar_title));

        tanggalAwal = findViewById(R.id.tanggal_awal);
        // TYPE_NULL keeps the soft keyboard from opening, so the text only changes through the
        // date picker.
        tanggalAwal.setInputType(InputType.TYPE_NULL);
        // Both fields start at today's short-formatted date, so an untouched form submits a
        // single-day range.
        tanggalAwal.setText(AppUtils.formatDateShort(this, AppUtils.getCurrentDate()));
        tanggalAwal.setOnClickListener(v -> AppUtils.showDatePicker(postingData, tanggalAwal));

        tanggalAkhir = findViewById(R.id.tanggal_akhir);
        tanggalAkhir.setInputType(InputType.TYPE_NULL);
        tanggalAkhir.setText(AppUtils.formatDateShort(this, AppUtils.getCurrentDate()));
        tanggalAkhir.setOnClickListener(v -> AppUtils.showDatePicker(postingData, tanggalAkhir));

        AppUtils.hideAdView(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        if (menu.findItem(R.id.simpan) == null) mi.inflate(R.menu.menu_simpan, menu);
        // Kept in a field so the save handler can hide it during the request and the callback can
        // show it again.
        simpanItem = menu.findItem(R.id.simpan);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PostingData postingData = this;

        switch (item.getItemId()) {
            case R.id.simpan:
                tanggalAwal.setError(null);
                tanggalAkhir.setError(null);

                // The displayed short format is converted back to ISO form before validation and
                // sending; an empty result counts as a missing date.
                String startDate = AppUtils.convertToIsoDate(tanggalAwal.getText().toString());
                String endDate = AppUtils.convertToIsoDate(tanggalAkhir.getText().toString());

                boolean cancel = false;
                View focusView = null;

                if (TextUtils.isEmpty(startDate)) {
                    tanggalAwal.setError(getResources().getString(R.string.umum_label_errorfieldrequired));
                    focusView = tanggalAwal;
                    cancel = true;
                }

                // Checked independently of the start date so both fields can show an error at
                // once; when both are empty, focus ends on the end date because it is assigned
                // last.
                if (TextUtils.isEmpty(endDate)) {
                    tanggalAkhir.setError(getResources().getString(R.string.umum_label_errorfieldrequired));
                    focusView = tanggalAkhir;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {

                    // A start date later than the end date is rejected with an alert and nothing
                    // is sent.
                    if (AppUtils.isDateAfter(startDate, endDate)) {
                        AppUtils.showAlertDialog(getString(R.string.umum_alert_tanggalawalakhirsalah), this, getString(R.string.umum_label_alerttitleerror), false);
                    } else {
                        try {

                            // Hidden before the request starts so the save item cannot be tapped
                            // again while the request is in flight.
                            simpanItem.setVisible(false);

                            AppUtils.showProgress(this, true);
                            new ApiClient(context).executeAsync(2, ApiEndpoints.postShiftPosting, JsonPathHolder.buildJsonObject("tanggalawal", startDate, "tanggalakhir", endDate), false, new ApiClient.ResponseCallback() {
                                @Override
                                public void onResult(ApiClient.ApiResponse apiResponse) {
                                    // The screen closes only on success; on failure it stays open,
                                    // and in both cases the save item and the progress indicator
                                    // are restored.
                                    if (apiResponse.isStatusOk()) {
                                        activity.finish();
                                    }
                                    simpanItem.setVisible(true);
                                    AppUtils.showProgress(postingData, false);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
