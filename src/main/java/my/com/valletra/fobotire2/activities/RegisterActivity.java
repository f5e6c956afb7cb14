/*
 * Validates the sign-up form locally, then posts email, password and trimmed name as JSON to the
 * hub's register endpoint through ApiClient. A loading dialog covers the request, and every
 * outcome closes it before showing a message dialog. Only a reply with success true gives an OK
 * that finishes the screen. Error bodies are parsed for their message field, with a generic text
 * when the body is missing or not JSON.
 */
package my.com.valletra.fobotire2.activities;

import app.document.ApiClient;
import app.document.DialogManager;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.utils.EmailValidator;

/**
 * Sign-up screen opened from the login screen: registers an email account on the server and
 * returns to the login screen, where the user then signs in.
 */
public class RegisterActivity extends AppCompatActivity {

    private TextInputEditText nameInput, emailInput, passwordInput;

    /**
     * finishOnOk decides whether OK closes this screen; false passes no listener, so the user
     * stays on the form.
     */
    private void showMessage(String title, String message, boolean finishOnOk) {
        DialogManager.showInfoWarningDialog(this, title, message, finishOnOk ? (dialog, which) -> finish() : null);
    }

    private void register() {
        // The email is trimmed but the password is kept exactly as typed, so surrounding spaces
        // count toward it.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // Checks stop at the first failure and mark only that field, so an empty email never
        // reaches the password check.
        if (email.isEmpty()) {
            emailInput.setError(getString(R.string.error_blank_email));
        } else if (!EmailValidator.isValidEmail(email)) {
            emailInput.setError(getString(R.string.error_format_email));
        } else if (password.isEmpty()) {
            passwordInput.setError(getString(R.string.error_pw_empty));
        } else if (!ApiClient.isNetworkAvailable(this)) {
            showMessage(getString(R.string.generic_error), getString(R.string.error_no_connection), false);
        } else {
            DialogManager.showLoadingDialog(this, getString(R.string.please_wait), "");
            try {
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("email", email);
                postDataParams.put("password", password);
                postDataParams.put("name", nameInput.getText().toString().trim());
                ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), FoboApplication.hubUrl + "/v1/register", postDataParams, response -> {
                    DialogManager.dismissLoadingDialog();
                    // optBoolean treats a missing success field as false, so such replies show the
                    // server message or the generic text.
                    if (response.optBoolean("success")) {
                        showMessage(getString(R.string.register_success), response.optString("message", ""), true);
                    } else {
                        showMessage(getString(R.string.generic_error), response.optString("message", getString(R.string.error_unexpected)), false);
                    }
                }, error -> {
                    DialogManager.dismissLoadingDialog();
                    String message = getString(R.string.error_no_connection);
                    // With no network response, as on a timeout, the no-connection text is kept.
                    if (error.networkResponse != null) {
                        try {
                            // The body is decoded with the charset from its headers, or UTF-8 when
                            // none is given, and its message field is shown.
                            message = new JSONObject(new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8")))
                                    .optString("message", getString(R.string.error_unexpected));
                        } catch (Exception e) {
                            message = getString(R.string.error_unexpected);
                        }
                    }
                    Log.e("RegisterActivity", "register: onErrorResponse: " + message);
                    showMessage(getString(R.string.generic_error), message, false);
                });
            } catch (Exception e) {
                // Closes the dialog opened above when building or sending the request throws.
                DialogManager.dismissLoadingDialog();
                showMessage(getString(R.string.generic_error), getString(R.string.error_unexpected), false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        nameInput = findViewById(R.id.register_name);
        emailInput = findViewById(R.id.register_email);
        passwordInput = findViewById(R.id.register_password);
        AppCompatButton submitButton = findViewById(R.id.register_submit);
        submitButton.setOnClickListener(v -> register());
    }
}
