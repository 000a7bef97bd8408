/*
 * Handles the payroll-period response for SlipGaji and also serves as the password field's
 * drawable click listener. On success it builds one "[start , end]" label for each entry of the
 * data list. It feeds those labels to a spinner whose selection writes the matching id into
 * slipGaji.periodeId, and it wires the password field's reveal icon. On failure it shows an error
 * dialog that closes the activity. Labels are built in the same order as periodeList, which lets a
 * spinner position index straight into periodeList.
 */
package com.galvinor.employee.activity.pengaturan;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.DialogHelper;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.helper.SpinnerHelper;
import com.galvinor.employee.inheriten.DrawableClickListener;

import java.util.ArrayList;
import java.util.List;

class SlipGajiPeriodeCallback implements ApiClient.ResponseCallback, DrawableClickListener {
    /**
     * The activity whose fields this callback fills in; it is final so the anonymous listeners
     * below can capture it.
     */
    final SlipGaji slipGaji;

    SlipGajiPeriodeCallback(SlipGaji slipGaji) {
        this.slipGaji = slipGaji;
    }

    @Override
    public void onResult(ApiClient.ApiResponse apiResponse) {
        // Dismissed before the status check so the progress dialog goes away on both success and
        // failure.
        slipGaji.progressDialog.dismiss();

        if (apiResponse.isStatusOk()) {
            JsonPathHolder jsonPathHolder = new JsonPathHolder(apiResponse.body);
            final List<JsonPathHolder> periodeList = jsonPathHolder.selectList("data");
            List<String> periodeLabels = new ArrayList<>();
            int size = periodeList.size();
            for (int i = 0; i < size; i++) {
                JsonPathHolder jph = periodeList.get(i);
                // Each entry becomes a label of the form "[<start> , <end>]" with both dates in
                // short format, added at the same index the entry has in periodeList.
                periodeLabels.add("[" + AppUtils.formatDateShort(slipGaji.context, jph.getValue("tanggalawal")) +
                        " , " + AppUtils.formatDateShort(slipGaji.context, jph.getValue("tanggalakhir"))
                        + "]");
            }

            slipGaji.periodeSpinner = new SpinnerHelper(slipGaji.activity, R.id.periode, new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // size is the list length captured above; the guard stops an empty list from
                    // being indexed.
                    if (size > 0) {
                        slipGaji.periodeId = (periodeList.get(position)).getValue("id");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // With no selection the first period's id is used, so a non-empty list still
                    // yields a period id.
                    if (size > 0) {
                        slipGaji.periodeId = (periodeList.get(0)).getValue("id");
                    }
                }
            });
            slipGaji.periodeSpinner.setItems(periodeLabels);

            slipGaji.passwordField = slipGaji.findViewById(R.id.password);
            slipGaji.passwordField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The reveal icon appears only while the field holds text and is removed when
                    // the field is cleared.
                    if (s.length() != 0) {
                        slipGaji.passwordField.setCompoundDrawablesWithIntrinsicBounds(null, null, AppUtils.getTintedDrawable(slipGaji.activity, R.drawable.lookpass, R.color.grey_text), null);
                    } else {
                        slipGaji.passwordField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // This object handles taps on the field's drawables through onDrawableClick below.
            slipGaji.passwordField.setClickListener(this);

        } else {
            DialogHelper.showErrorDialog(slipGaji.context, R.drawable.dialog_error, R.string.dialog_error, slipGaji.context.getResources().getString(R.string.slipgaji_alert_errorload), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    slipGaji.activity.finish();
                }
            });
        }
    }

    /**
     * A tap on the right-hand icon switches the text password input type to TYPE_CLASS_TEXT and
     * any other type to it, then puts the cursor after the last character; taps on other drawable
     * positions are ignored.
     */
    @Override
    public void onDrawableClick(DrawableClickListener.DrawablePosition target) {
        switch (target) {
            case RIGHT:
                if (slipGaji.passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    slipGaji.passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
                    slipGaji.passwordField.setSelection(slipGaji.passwordField.getText().length());
                } else {
                    slipGaji.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    slipGaji.passwordField.setSelection(slipGaji.passwordField.getText().length());
                }
                break;
        }
    }
}
