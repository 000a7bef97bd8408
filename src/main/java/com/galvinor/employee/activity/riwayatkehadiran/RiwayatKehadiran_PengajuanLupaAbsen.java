/*
 * Builds a request for a forgotten check-in or check-out. The user picks in or out, picks a date
 * and time from a dialog and writes a required note, and the request is posted to the same
 * confirmation endpoint. The date field cannot be typed into. The dialog writes a
 * display-formatted time into it, and submitting parses that display text back into a compact
 * timestamp. No reason id is sent, and only an OK response closes the screen with RESULT_OK.
 */
package com.galvinor.employee.activity.riwayatkehadiran;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.helper.SpinnerHelper;
import com.galvinor.employee.inheriten.ToolbarActivity;

import java.util.Arrays;

public class RiwayatKehadiran_PengajuanLupaAbsen extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.riwayatkehadiran_pengajuanlupaabsen);
        setupToolbar(getString(R.string.logabsenpengajuanlupaabsen_toolbar_text));
        final SpinnerHelper keluarMasukSpinner = new SpinnerHelper(activity, R.id.lupaabsen);
        // Items come from a string array; on submit, position 0 becomes "lupaabsenkeluar" and any
        // other position becomes "lupaabsenmasuk".
        keluarMasukSpinner.setItems(Arrays.asList(getResources().getStringArray(R.array.logabsenpengajuanflag_list_keluarmasuk)));
        final EditText tgl = (EditText) findViewById(R.id.tgldanjam);
        // TYPE_NULL keeps the keyboard away, so the only way to fill the field is the picker
        // dialog opened by tapping it.
        tgl.setInputType(InputType.TYPE_NULL);
        tgl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final View dialogView = View.inflate(activity, R.layout.dialog_datetimepicker, null);
                final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                // The pickers are read when the set button is tapped, not when the dialog opens,
                // so the values are the ones last chosen.
                dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
                        TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);

                        int year = datePicker.getYear();
                        // DatePicker months count from zero, so one is added to get calendar
                        // months from 1 to 12.
                        int month = datePicker.getMonth() + 1;
                        int day = datePicker.getDayOfMonth();
                        // getHour and getMinute exist from API 23; older devices use the earlier
                        // getCurrentHour and getCurrentMinute.
                        int hour = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getHour() : timePicker.getCurrentHour();
                        int min = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getMinute() : timePicker.getCurrentMinute();
                        // Builds "year-MM-dd HH:mm:00" with each part padded to two digits, so
                        // month 3 becomes "03" and minute 5 becomes "05"; seconds are always 00.
                        String date = year + "-" + AppUtils.padLeft(String.valueOf(month), 2, "0") + "-" + AppUtils.padLeft(String.valueOf(day), 2, "0") + " " + AppUtils.padLeft(String.valueOf(hour), 2, "0") + ":" + AppUtils.padLeft(String.valueOf(min), 2, "0") + ":00";
                        // The field shows the long display form, and that same text is what the
                        // submit handler parses back.
                        tgl.setText(AppUtils.formatDateLong(tgl.getContext(), date));
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setView(dialogView);
                alertDialog.show();
            }
        });
        final EditText keterangan = (EditText) findViewById(R.id.keterangan);
        Button okBtn = (Button) findViewById(R.id.ok_btn_id);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears errors from an earlier attempt so only the current problems are shown.
                tgl.setError(null);
                keterangan.setError(null);
                boolean cancel = false;
                View focusView = null;
                String flag;
                if (keluarMasukSpinner.getSelectedPosition() == 0) {
                    flag = "lupaabsenkeluar";
                } else {
                    flag = "lupaabsenmasuk";
                }
                String date = tgl.getText().toString();
                String descr = keterangan.getText().toString();
                if (TextUtils.isEmpty(date)) {
                    tgl.setError(getString(R.string.umum_alert_harusdiisi));
                    focusView = tgl;
                    cancel = true;
                }
                // Both fields are checked before returning; if both are empty, both show errors
                // and focus lands on the note, because it is set last.
                if (TextUtils.isEmpty(descr)) {
                    keterangan.setError(getString(R.string.umum_alert_harusdiisi));
                    focusView = keterangan;
                    cancel = true;
                }
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // The waktu value is parsed from the display text: it is split on ", ", the
                    // first half is read as day, month name and year, and these are reordered to
                    // year, month number and padded day, followed by the time after the comma;
                    // every '-', ':' and space is then removed. This parsing must stay in step
                    // with the output of AppUtils.formatDateLong.
                    new ApiClient(context).executeAsync(2, ApiEndpoints.confirmationFlag, JsonPathHolder.buildJsonObject(new String[]{"flag", flag, "waktu", (date.equalsIgnoreCase("") ? "" : date.split(", ")[0].split(" ")[2] + "-" + AppUtils.monthNameToNumber(date.split(", ")[0].split(" ")[1]) + "-" + AppUtils.padLeft(date.split(", ")[0].split(" ")[0], 2, "0") + " " + date.split(", ")[1]).replaceAll("[-: ]", ""), "idalasanmasukkeluar", "", "keterangan", descr}), false, new ApiClient.ResponseCallback() {
                        @Override
                        public void onResult(ApiClient.ApiResponse response) {
                            // Only an OK response ends the screen, returning RESULT_OK with the
                            // intent that launched it.
                            if (response.isStatusOk()) {
                                Intent intent = getIntent();
                                setResult(Activity.RESULT_OK, intent);
                                activity.finish();
                            }
                        }
                    });
                }
            }
        });
    }
}
