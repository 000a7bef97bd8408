/*
 * Lets the user ask for a flag on one attendance record, which arrives as the "data" extra. The
 * flag type comes from labels passed as the "list" extra, the reason is optional and a note is
 * required. onCreate fills the time and note from the record and wires the OK button. It then
 * loads the reasons list asynchronously into the second spinner and keeps the whole response in
 * responseData, so a chosen position can later be turned back into a reason id. Submitting posts
 * the record id, flag, reason id and note. Success returns RESULT_OK and closes the screen. A
 * failure in either request swaps the form for an error panel whose button closes the screen.
 */
package com.galvinor.employee.activity.riwayatkehadiran;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.DialogHelper;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.helper.SpinnerHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RiwayatKehadiran_PengajuanFlag extends Activity {

    /**
     * Set true just before the submit request is sent and cleared when its callback runs, so taps
     * in between post nothing more.
     */
    private boolean busy = false;
    JsonPathHolder data;
    Context context;
    /**
     * Starts as an empty holder and is replaced by the parsed reasons response once it loads; the
     * submit handler reads reason ids from it by spinner position.
     */
    JsonPathHolder responseData;
    EditText keterangan;
    LinearLayout errorLayout, formLayout;
    SpinnerHelper absenSpinner, alasanSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.riwayatkehadiran_pengajuanflag);
        Intent intent = getIntent();
        // Without a "data" extra the layout is shown, but no field is filled and no listener or
        // request is set up.
        if (intent.hasExtra("data")) {
            Bundle bundle = intent.getExtras();
            assert bundle != null;
            this.data = bundle.getParcelable("data");
            this.context = this;
            this.responseData = new JsonPathHolder();

            ArrayList<String> list_absen = intent.getStringArrayListExtra("list");
            errorLayout = (LinearLayout) findViewById(R.id.steperror);
            formLayout = (LinearLayout) findViewById(R.id.step1_form);

            TextView waktu = (TextView) findViewById(R.id.textwaktu);
            waktu.setText(getString(R.string.logabsenpengajuanflag_text_waktu) + " : " + AppUtils.formatDateLong(this, data.getValue("waktu")));

            keterangan = (EditText) findViewById(R.id.flag_keterangan);
            // The note is prefilled from the record's flagketerangan, so an earlier note can be
            // edited rather than retyped.
            keterangan.setText(data.getValue("flagketerangan"));

            Button ok_btn = (Button) findViewById(R.id.ok_btn_id);
            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignores taps while a request is on its way.
                    if (busy) return;
                    boolean cancel = false;
                    View focusView = null;
                    // The note is the only required field; when it is empty the field shows an
                    // error, takes focus and nothing is sent.
                    if (TextUtils.isEmpty(keterangan.getText())) {
                        keterangan.setError(getString(R.string.umum_label_errorfieldrequired));
                        focusView = keterangan;
                        cancel = true;
                    }
                    if (cancel) {
                        focusView.requestFocus();
                    } else {
                        try {
                            String flag = "";
                            // Maps the shown label to the code the API expects by comparing it,
                            // ignoring case, with the localized label strings; if no label
                            // matches, flag stays empty and is sent that way.
                            if (absenSpinner.getSelectedItem().equalsIgnoreCase(getString(R.string.logabsenpengajuanflag_text_flagtidakterlambat))) {

                                flag = "tidak-terlambat";
                            } else if (absenSpinner.getSelectedItem().equalsIgnoreCase(getString(R.string.logabsenpengajuanflag_text_flagtidakpulangawal))) {

                                flag = "tidak-pulangawal";
                            } else if (absenSpinner.getSelectedItem().equalsIgnoreCase(getString(R.string.logabsenpengajuanflag_text_flaglembur))) {

                                flag = "lembur";
                            }

                            String alasan = "";
                            // Position 0 is the blank entry added when the reasons loaded, so it
                            // sends an empty reason id. Any other position p is reason p-1 in
                            // "data"; for example, position 2 reads "data[1]->id".
                            if (alasanSpinner.getSelectedPosition() > 0)
                                alasan = responseData.getValue("data[" + (alasanSpinner.getSelectedPosition() - 1) + "]->id");
                            String ket = keterangan.getText().toString();

                            JSONObject params = new JSONObject();
                            params.put("idlogabsen", data.getValue("id"));
                            params.put("flag", flag);
                            params.put("idalasanmasukkeluar", alasan);
                            params.put("keterangan", ket);
                            // Set only after the params are built, so an exception caught below
                            // leaves busy false and the button still responds.
                            busy = true;
                            new ApiClient(context).executeAsync(2, ApiEndpoints.confirmationFlag, params, false, new ApiClient.ResponseCallback() {
                                @Override
                                public void onResult(ApiClient.ApiResponse response) {
                                    // Cleared before branching; on success the screen finishes,
                                    // and on failure the form is hidden, so no second submit
                                    // follows either way.
                                    busy = false;

                                    if (response.isStatusOk()) {
                                        Intent result = new Intent();
                                        // The result intent carries no extras; the caller only
                                        // learns that the request succeeded.
                                        setResult(Activity.RESULT_OK, result);
                                        finish();

                                    } else {
                                        // Picks the message: a status of 500 or more shows the
                                        // bad-response text, otherwise a non-empty server message
                                        // is shown as is, and an empty one falls back to the
                                        // network-error text; a 400 with message "x" shows "x".
                                        String message = (response.statusCode >= 500 ? getString(R.string.umum_label_alertbadjson) : !response.message.equalsIgnoreCase("") ? response.message : getString(R.string.umum_label_alertnetworkerror));
                                        formLayout.setVisibility(View.GONE);
                                        errorLayout.setVisibility(View.VISIBLE);
                                        // This local keterangan hides the field of the same name;
                                        // it is the error panel's message view, not the note
                                        // input.
                                        TextView keterangan = (TextView) findViewById(R.id.keteranganmsg);
                                        keterangan.setText(message);
                                        Button ok = (Button) findViewById(R.id.btnok);
                                        ok.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                finish();
                                            }
                                        });
                                    }
                                }
                            });

                        } catch (Exception e) {
                            // A JSON or lookup failure here sends no request; the user is told.
                            e.printStackTrace();
                            DialogHelper.showErrorMessage(context, getString(R.string.umum_kesalahanumum));
                        }
                    }
                }
            });

            // The click listener reads these spinners only when tapped, and onCreate has created
            // them by then.
            absenSpinner = new SpinnerHelper(this, R.id.flag_absen);
            absenSpinner.setItems(list_absen);
            alasanSpinner = new SpinnerHelper(this, R.id.flag_alasanmasukkeluar);
            // The reasons path is reasonInOut, then the idPerusahaan loaded through Preferences,
            // then "/y"; it is fetched with no body.
            new ApiClient(context).executeAsync(1, ApiEndpoints.reasonInOut + "/" + android.support.a.a_2.Preferences.load(context).idPerusahaan + "/y", null, false, new ApiClient.ResponseCallback() {
                @Override
                public void onResult(ApiClient.ApiResponse response) {
                    if (response.isStatusOk()) {
                        responseData = new JsonPathHolder(response.body);
                        List alasan = new ArrayList<>();
                        // The blank first entry leaves no reason chosen by default and gives the
                        // one-place offset the submit handler subtracts.
                        alasan.add("");
                        // The "alasan" labels read from "data" are appended after the blank, so
                        // each label's spinner position is its "data" index plus one.
                        List list = responseData.getValues("data", "alasan");
                        for (int i = 0; i < list.size(); i++) {
                            alasan.add(list.get(i));
                        }
                        alasanSpinner.setItems(alasan);
                    } else {
                        // Uses the same message rules as a failed submit, so if the reasons fail
                        // to load, the form is never usable.
                        String message = (response.statusCode >= 500 ? getString(R.string.umum_label_alertbadjson) : !response.message.equalsIgnoreCase("") ? response.message : getString(R.string.umum_label_alertnetworkerror));
                        formLayout.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        TextView keterangan = (TextView) findViewById(R.id.keteranganmsg);
                        keterangan.setText(message);
                        Button ok = (Button) findViewById(R.id.btnok);
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                            }
                        });
                    }
                }
            });
        }
    }
}
