/*
 * Collects a username and password, checks that both are non-empty, and sends them as a JSON body
 * to the login endpoint asynchronously. The reply goes to LoginResponseHandler. That handler reads
 * the activity and context fields here and finishes this activity itself on success, so both
 * fields must be set before the request is sent. The password field shows an eye icon only while
 * it holds text, and tapping the icon switches between masked and plain text. The back button
 * finishes without setting a result, and LandingPage treats that as no login.
 */
package com.galvinor.employee.activity.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galvinor.employee.R;
import com.galvinor.employee.helper.ApiClient;
import com.galvinor.employee.helper.ApiEndpoints;
import com.galvinor.employee.helper.AppUtils;
import com.galvinor.employee.helper.JsonPathHolder;
import com.galvinor.employee.inheriten.CustomEditText;
import com.galvinor.employee.inheriten.DrawableClickListener;

public class Login extends AppCompatActivity {

    /**
     * Both fields point to this activity, and LoginResponseHandler reads them directly once the
     * request completes.
     */
    Activity activity;
    Context context;

    private EditText usernameField;
    private CustomEditText passwordField;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        final Login login = this;
        context = login;
        activity = login;

        usernameField = (EditText)findViewById(R.id.username);
        passwordField = (CustomEditText)findViewById(R.id.password);
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The icon appears on the first typed character and is removed when the field is
                // emptied, so an empty field has no toggle.
                if(s.length()!=0)
                    passwordField.setCompoundDrawablesWithIntrinsicBounds(null, null, AppUtils.getTintedDrawable(activity, R.drawable.lookpass, R.color.grey_text), null);
                else
                    passwordField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordField.setClickListener(new DrawableClickListener() {
            @Override
            public void onDrawableClick(DrawablePosition target) {
                switch (target){
                    case RIGHT:
                        // This compares against the exact combined flags, so any other input type
                        // is switched to masked. For example, after one tap the type is
                        // TYPE_CLASS_TEXT, and the next tap restores the password variation.
                        if(passwordField.getInputType()==(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
                            // Puts the cursor back at the end of the existing text after the input
                            // type changes.
                            passwordField.setSelection(passwordField.getText().length());
                        }else{
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            passwordField.setSelection(passwordField.getText().length());
                        }
                        break;
                }
            }
        });

        ((Button)findViewById(R.id.btnKembali)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        ((Button)findViewById(R.id.btnLanjut)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears errors left from an earlier attempt, so only the current problems are
                // shown.
                usernameField.setError(null);
                passwordField.setError(null);
                String username     = usernameField.getText().toString();
                String password     = passwordField.getText().toString();
                boolean cancel      = false;
                View focusView      = null;
                if(TextUtils.isEmpty(username)) {
                    usernameField.setError(getString(R.string.login_error_username));
                    focusView = usernameField;
                    cancel = true;
                }
                if (TextUtils.isEmpty(password)) {
                    passwordField.setError(getString(R.string.login_error_password));
                    // Password is checked second, so when both fields are empty focus goes to the
                    // password field while both show errors.
                    focusView = passwordField;
                    cancel = true;
                }
                if (cancel) {
                    // focusView is non-null here because cancel is only set in the same branches
                    // that assign it.
                    focusView.requestFocus();
                } else {
                    AppUtils.hideKeyboard(activity);
                    // LoginResponseHandler hides this progress indicator after either outcome.
                    AppUtils.showProgress(activity, true);

                    ApiClient apiClient = new ApiClient(context);
                    // The credentials are sent as a JSON object with the keys username and
                    // password, and the handler gets the response when the call finishes.
                    apiClient.executeAsync(2, ApiEndpoints.authLogin, JsonPathHolder.buildJsonObject("username", username, "password", password), true, new LoginResponseHandler(login));
                }
            }
        });
    }
}
