/*
 * Changes the user's password with two password fields, each with a tap-to-reveal icon, and a
 * button that validates both values and sends them to the change-password endpoint. Each field's
 * text watcher adds the reveal icon while the field holds text. Its drawable listener switches
 * between the text password input type and plain text. On a successful response, the accesstoken and
 * refreshtoken values from the body are passed with the context to a_2.storeTokens, and the screen closes.
 */
package com.galvinor.employee.activity.pengaturan;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import android.support.a.a_2;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.inheriten.CustomEditText;
import com.galvinor.employee.inheriten.DrawableClickListener;
import com.galvinor.employee.inheriten.ToolbarActivity;

public class UbahSandi extends ToolbarActivity {

    CustomEditText passLamaField, passBaruField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a local so the anonymous listeners can reach the fields through a plain name.
        UbahSandi ubahSandi = this;

        setContentView(R.layout.ubahsandi);
        setupToolbar(getString(R.string.ubahsandi_label_toolbar));

        passLamaField = findViewById(R.id.pass_lama);
        passLamaField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a non-empty field shows the reveal icon, so an empty field has no icon to
                // tap.
                if (s.length() != 0) {
                    passLamaField.setCompoundDrawablesWithIntrinsicBounds(null, null, AppUtils.getTintedDrawable(activity, R.drawable.lookpass, R.color.grey_text), null);
                } else {
                    passLamaField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passLamaField.setClickListener(new DrawableClickListener() {
            @Override
            public void onDrawableClick(DrawablePosition target) {
                switch (target) {
                    case RIGHT:
                        // The text password type switches to TYPE_CLASS_TEXT and any other type
                        // switches to it; in both cases the cursor is put after the last character.
                        if (ubahSandi.passLamaField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                            ubahSandi.passLamaField.setInputType(InputType.TYPE_CLASS_TEXT);
                            ubahSandi.passLamaField.setSelection(ubahSandi.passLamaField.getText().length());
                        } else {
                            ubahSandi.passLamaField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            ubahSandi.passLamaField.setSelection(ubahSandi.passLamaField.getText().length());
                        }
                        break;
                }
            }
        });

        passBaruField = findViewById(R.id.pass_baru);
        passBaruField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    passBaruField.setCompoundDrawablesWithIntrinsicBounds(null, null, AppUtils.getTintedDrawable(activity, R.drawable.lookpass, R.color.grey_text), null);
                } else {
                    passBaruField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passBaruField.setClickListener(new DrawableClickListener() {
            @Override
            public void onDrawableClick(DrawablePosition target) {
                switch (target) {
                    case RIGHT:
                        // The same toggle as the old-password field, applied to the new password
                        // field.
                        if (ubahSandi.passBaruField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                            ubahSandi.passBaruField.setInputType(InputType.TYPE_CLASS_TEXT);
                            ubahSandi.passBaruField.setSelection(ubahSandi.passBaruField.getText().length());
                        } else {
                            ubahSandi.passBaruField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            ubahSandi.passBaruField.setSelection(ubahSandi.passBaruField.getText().length());
                        }
                        break;
                }
            }
        });

        findViewById(R.id.ubah_sandi_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Earlier errors are cleared first so only the problems found on this click are
                // shown.
                passLamaField.setError(null);
                passBaruField.setError(null);
                String passLama = passLamaField.getText().toString();
                String passBaru = passBaruField.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // The length rule applies only to non-empty values: "abc" (3 characters) fails and
                // "abcd" (4) passes; empty values are left to the required checks below.
                if (!TextUtils.isEmpty(passLama) && !(passLama.length() >= 4)) {
                    passLamaField.setError(getString(R.string.ubahsandi_label_errorinvalidpassword));
                    focusView = passLamaField;
                    cancel = true;
                }

                if (!TextUtils.isEmpty(passBaru) && !(passBaru.length() >= 4)) {
                    passBaruField.setError(getString(R.string.ubahsandi_label_errorinvalidpassword));
                    focusView = passBaruField;
                    cancel = true;
                }

                // The required checks run after the length checks, so on an empty field this
                // message is the one that stays.
                if (TextUtils.isEmpty(passLama)) {
                    passLamaField.setError(getString(R.string.umum_label_errorfieldrequired));
                    focusView = passLamaField;
                    cancel = true;
                }

                if (TextUtils.isEmpty(passBaru)) {
                    passBaruField.setError(getString(R.string.umum_label_errorfieldrequired));
                    focusView = passBaruField;
                    cancel = true;
                }

                // The comparison ignores case, so old "abcd" with new "ABCD" is rejected; two
                // empty fields also match here, so this message replaces the required message on
                // the new password field.
                if (passBaru.equalsIgnoreCase(passLama)) {
                    passBaruField.setError(getString(R.string.ubahsandi_label_passtidakbolehsama));
                    focusView = passBaruField;
                    cancel = true;
                }

                // focusView is the field whose check set it last, so the new password field gets
                // focus whenever both fields have errors.
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    new ApiClient(context).executeAsync(3, ApiEndpoints.changePassword,
                            JsonPathHolder.buildJsonObject("old_pwd", passLama, "new_pwd", passBaru),
                            false, new ApiClient.ResponseCallback() {
                                @Override
                                public void onResult(ApiClient.ApiResponse apiResponse) {
                                    // Only a successful response reads the tokens and closes the
                                    // screen; on failure nothing is shown and the form stays as it
                                    // was.
                                    if (apiResponse.isStatusOk()) {
                                        JsonPathHolder jsonObject = new JsonPathHolder(apiResponse.body);
                                        a_2.storeTokens(context, jsonObject.getValue("accesstoken"), jsonObject.getValue("refreshtoken"));
                                        activity.finish();
                                    }
                                }
                            });
                }

            }
        });
        AppUtils.hideAdView(this);
    }
}
