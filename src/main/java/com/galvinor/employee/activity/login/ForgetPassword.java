/*
 * Runs a password reset through three forms; the int step field decides which form is visible and
 * what the shared Back and Next buttons do. Step 1 sends the username, and a successful reply
 * supplies employee and company ids, which are kept in fields before the screen moves to step 2.
 * Step 2 sends those ids with a verification code and a new password. Step 3, reached from a
 * separate link, sends username, code and new password together, without the step-1 round trip.
 * setStep is the only place that changes step and form visibility, and a successful step 2 or 3
 * shows a non-cancellable dialog that closes the activity.
 */
package com.galvinor.employee.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.inheriten.CustomEditText;
import com.galvinor.employee.inheriten.DrawableClickListener;

import org.json.JSONObject;

public class ForgetPassword extends AppCompatActivity {

    /**
     * Current form: 1 is the username form, 2 the code and new-password form reached after a
     * step-1 reply, and 3 the combined form. It is written only by setStep, and both button
     * handlers switch on it.
     */
    private int step;

    /**
     * Both activity and context refer to this activity. They are assigned in onCreate before any
     * listener can run, and most of the anonymous listeners below use them.
     */
    Activity activity;
    private Context context;
    private EditText username;
    private EditText verificationCode;
    /**
     * The two password fields are CustomEditText so that a tap on the right-hand eye icon can be
     * detected through DrawableClickListener.
     */
    private CustomEditText password;
    private EditText usernameAlt;
    private EditText verificationCodeAlt;
    private CustomEditText passwordAlt;
    private Button btnBack;
    private TextView description;
    /**
     * Filled from the step-1 reply and sent back in the step-2 payload. Step 2 is entered only
     * from that reply's callback, so both fields have been assigned by the time step 2 submits.
     */
    String employeeId;
    String companyId;
    private LinearLayout step1Form;
    private LinearLayout step2Form;
    private LinearLayout stepAltForm;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.forgetpassword);

        context = this;
        activity = this;

        username = (EditText) findViewById(R.id.username);
        verificationCode = (EditText) findViewById(R.id.kode_verifikasi);
        password = (CustomEditText) findViewById(R.id.password_baru);
        password.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The eye icon is shown only while the field has text. With an empty field the
                // right drawable is removed, so there is nothing to tap.
                if (s.length() != 0) {
                    password.setCompoundDrawablesWithIntrinsicBounds(null, null, AppUtils.getTintedDrawable(activity, R.drawable.lookpass, R.color.grey_text), null);
                } else {
                    password.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }
        });
        password.setClickListener(new DrawableClickListener() {
            public void onDrawableClick(DrawablePosition target) {
                switch (target) {
                    case RIGHT:
                        // Toggle between hidden and plain text password
                        if (password.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                            password.setInputType(InputType.TYPE_CLASS_TEXT);
                            password.setSelection(password.getText().length());
                        } else {
                            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            password.setSelection(password.getText().length());
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        usernameAlt = (EditText) findViewById(R.id.username_alt);
        verificationCodeAlt = (EditText) findViewById(R.id.kode_verifikasi_alt);
        passwordAlt = (CustomEditText) findViewById(R.id.password_baru_alt);
        // Gives the step-3 password field the same eye-icon show and toggle behaviour as the
        // step-2 field.
        passwordAlt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    passwordAlt.setCompoundDrawablesWithIntrinsicBounds(null, null, AppUtils.getTintedDrawable(activity, R.drawable.lookpass, R.color.grey_text), null);
                } else {
                    passwordAlt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }
        });
        passwordAlt.setClickListener(new DrawableClickListener() {
            public void onDrawableClick(DrawableClickListener.DrawablePosition target) {
                switch (target) {
                    case RIGHT:
                        // Toggle between hidden and plain text password
                        if (passwordAlt.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                            passwordAlt.setInputType(InputType.TYPE_CLASS_TEXT);
                            passwordAlt.setSelection(passwordAlt.getText().length());
                        } else {
                            passwordAlt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            passwordAlt.setSelection(passwordAlt.getText().length());
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        description = (TextView) findViewById(R.id.keterangan);
        // Jumps straight to the combined form, skipping the username request of step 1.
        findViewById(R.id.punya_kode_verifikasi).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setStep(3);
            }
        });
        btnBack = (Button) findViewById(R.id.btnKembali);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Back from step 1 leaves the activity, and from steps 2 and 3 it returns to step
                // 1. setStep(1) clears no fields, but the step-1 username was already cleared when
                // step 2 was entered.
                switch (step) {
                    case 1:
                        finish();
                        break;
                    case 2:
                        setStep(1);
                        break;
                    case 3:
                        setStep(1);
                        break;
                }
            }
        });
        findViewById(R.id.btnLanjut).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Errors on every field of every form are cleared first, so a message from an
                // earlier attempt or another step does not linger.
                username.setError(null);
                verificationCode.setError(null);
                password.setError(null);
                usernameAlt.setError(null);
                verificationCodeAlt.setError(null);
                passwordAlt.setError(null);
                // focusView ends up as the last empty field checked. For example, in step 3 with
                // code and password both empty, both fields get errors but focus goes to the
                // password field.
                View focusView = null;
                boolean cancel = false;
                String usernameTxt = "";
                String kodeVerifikasi = "";
                String passwordBaru = "";
                switch (step) {
                    case 1:
                        usernameTxt = username.getText().toString();
                        if (TextUtils.isEmpty(usernameTxt)) {
                            username.setError(getString(R.string.forgetpwd_error_username));
                            focusView = username;
                            cancel = true;
                        }
                        break;
                    case 2:
                        kodeVerifikasi = verificationCode.getText().toString();
                        passwordBaru = password.getText().toString();
                        if (TextUtils.isEmpty(kodeVerifikasi)) {
                            verificationCode.setError(getString(R.string.forgetpwd_error_kode_verifikasi));
                            focusView = verificationCode;
                            cancel = true;
                        }
                        if (TextUtils.isEmpty(passwordBaru)) {
                            password.setError(getString(R.string.forgetpwd_error_new_password));
                            focusView = password;
                            cancel = true;
                            break;
                        }
                        break;
                    case 3:
                        usernameTxt = usernameAlt.getText().toString();
                        kodeVerifikasi = verificationCodeAlt.getText().toString();
                        passwordBaru = passwordAlt.getText().toString();
                        if (TextUtils.isEmpty(usernameTxt)) {
                            usernameAlt.setError(getString(R.string.forgetpwd_error_username));
                            focusView = usernameAlt;
                            cancel = true;
                        }
                        if (TextUtils.isEmpty(kodeVerifikasi)) {
                            verificationCodeAlt.setError(getString(R.string.forgetpwd_error_kode_verifikasi));
                            focusView = verificationCodeAlt;
                            cancel = true;
                        }
                        if (TextUtils.isEmpty(passwordBaru)) {
                            passwordAlt.setError(getString(R.string.forgetpwd_error_new_password));
                            focusView = passwordAlt;
                            cancel = true;
                            break;
                        }
                        break;
                }
                // cancel is set to true only together with focusView, so requestFocus always has a
                // target. The keyboard is hidden and a request sent only when validation passes.
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    AppUtils.hideKeyboard(activity);
                    try {
                        ApiClient apiClient;
                        JSONObject jsonContent;
                        // All three steps post to ApiEndpoints.forgetPassword with a new ApiClient
                        // and differ in the first argument and the payload keys. A reply that is
                        // not OK is ignored, so the current form stays as it was.
                        switch (step) {
                            case 1:
                                apiClient = new ApiClient(context);
                                jsonContent = JsonPathHolder.buildJsonObject("username", usernameTxt);
                                apiClient.executeAsync(2, ApiEndpoints.forgetPassword, jsonContent, false, new ApiClient.ResponseCallback() {
                                    public void onResult(ApiClient.ApiResponse reply) {
                                        // Only a successful reply stores the ids and advances.
                                        // Otherwise the step-1 form stays visible with the entered
                                        // username.
                                        if (reply.isStatusOk()) {
                                            JsonPathHolder result = new JsonPathHolder(reply.body);
                                            employeeId = result.getValue("idpegawai");
                                            companyId = result.getValue("idperusahaan");
                                            setStep(2);
                                        }
                                    }
                                });
                                break;
                            case 2:
                                apiClient = new ApiClient(context);
                                // Identifies the user by the ids from the step-1 reply rather than
                                // the username, so this payload depends on the fields set in that
                                // callback.
                                jsonContent = JsonPathHolder.buildJsonObject("idperusahaan", companyId, "idpegawai", employeeId, "kodeverifikasi", kodeVerifikasi, "new_pwd", passwordBaru);
                                apiClient.executeAsync(3, ApiEndpoints.forgetPassword, jsonContent, false, new ApiClient.ResponseCallback() {
                                    public void onResult(ApiClient.ApiResponse reply) {
                                        if (reply.isStatusOk()) {
                                            // Non-cancellable, so the user must press OK, which
                                            // dismisses the dialog and finishes the activity,
                                            // ending the flow.
                                            new AlertDialog.Builder(ForgetPassword.this).setTitle(getString(R.string.forgetpwd_alert_sukses)).setCancelable(false).setMessage(getString(R.string.forgetpwd_alert_sukses_keterangan)).setPositiveButton(getString(R.string.umum_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    activity.finish();
                                                }
                                            }).show();
                                        }
                                    }
                                });
                                break;
                            case 3:
                                apiClient = new ApiClient(context);
                                // Sends the username in place of the ids, because no step-1 reply
                                // exists on this path.
                                jsonContent = JsonPathHolder.buildJsonObject("username", usernameTxt, "kodeverifikasi", kodeVerifikasi, "new_pwd", passwordBaru);
                                apiClient.executeAsync(5, ApiEndpoints.forgetPassword, jsonContent, false, new ApiClient.ResponseCallback() {
                                    public void onResult(ApiClient.ApiResponse reply) {
                                        if (reply.isStatusOk()) {
                                            new android.support.v7.app.AlertDialog.Builder(ForgetPassword.this)
                                            .setTitle(getString(R.string.forgetpwd_alert_sukses))
                                            .setCancelable(false)
                                            .setMessage(getString(R.string.forgetpwd_alert_sukses_keterangan))
                                            .setPositiveButton(getString(R.string.umum_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    activity.finish();
                                                }
                                            })
                                            .show();
                                        }
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        // Exceptions thrown while building or starting a request are only printed,
                        // and the user stays on the current form with no message.
                        e.printStackTrace();
                    }
                }
            }
        });
        step1Form = (LinearLayout) findViewById(R.id.step1_form);
        step2Form = (LinearLayout) findViewById(R.id.step2_form);
        stepAltForm = (LinearLayout) findViewById(R.id.step_alt_form);
        setStep(1);
    }
    
    /**
     * Hides the description and every form, then shows only what the new step needs, so after a
     * call with 1, 2 or 3 exactly one form is visible.
     */
    private void setStep(int step) {
        this.step = step;
        description.setVisibility(View.GONE);
        step1Form.setVisibility(View.GONE);
        step2Form.setVisibility(View.GONE);
        stepAltForm.setVisibility(View.GONE);
        switch (this.step) {
            case 1:
                description.setVisibility(View.VISIBLE);
                step1Form.setVisibility(View.VISIBLE);
                break;
            case 2:
                // Entering step 2 clears the step-1 username as well as the step-2 fields, so
                // nothing typed earlier carries over. Entering step 3 clears only its own three
                // fields.
                username.setText("");
                verificationCode.setText("");
                password.setText("");
                step2Form.setVisibility(View.VISIBLE);
                break;
            case 3:
                usernameAlt.setText("");
                verificationCodeAlt.setText("");
                passwordAlt.setText("");
                stepAltForm.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Routes the system Back key through the same step logic as the on-screen button, so Back from
     * step 2 or 3 returns to step 1 instead of closing. View.callOnClick exists only from API 15,
     * which is why the version check is there.
     */
    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            btnBack.callOnClick();
    }
}
