/*
 * Lets a user ask the hub server to send a password reset for an email address and shows the
 * outcome in a dialog. onCreate sets up the toolbar, pads the status bar strip for the system
 * insets and wires the submit button to validateAndSubmit. validateAndSubmit checks the typed
 * email and, only when no field error remains, shows a progress dialog and calls
 * requestPasswordReset. That static method posts the email through ApiClient and turns each
 * outcome into an onSuccess or onFailure call on the PasswordResetCallback: a success flag, a
 * server message, an unreadable reply or no network response. The callback closes the progress
 * dialog and opens a result dialog, and only the success dialog finishes the activity when
 * dismissed.
 */
package my.com.valletra.fobotire2.activities;

import app.document.ApiClient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;

import java.util.regex.Pattern;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

import org.json.JSONObject;

/**
 * Screen holding one email field, a submit button and a back button. All network work goes through
 * the static requestPasswordReset, so the result is reported only through the callback.
 */
public class ForgotPasswordActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Bound in onCreate, so validateAndSubmit must not run before onCreate has finished.
     */
    private TextInputEditText emailInput;
    /**
     * Trimmed address from the latest submit; it is what gets sent to the server.
     */
    private String email;
    /**
     * Replaced on every accepted submit and dismissed by whichever callback method runs first.
     */
    private ProgressDialog progressDialog;

    /**
     * Static and independent of any activity instance, so it relies on FoboApplication.instance
     * for strings and contexts. The endpoint is FoboApplication.hubUrl followed by the fixed path,
     * and the body is {"email": email}.
     */
    public static void requestPasswordReset(String email, PasswordResetCallback callback) {
        String url = FoboApplication.hubUrl + "/v1/forget-password";
        Log.e("ForgotPasswordAct", "Url:" + url);
        try {
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("email", email);
            Log.e("ForgotPasswordAct", "Forgot Password: postDataParams = " + postDataParams);
            // Hands ApiClient the foreground activity before the request, while sendPost itself
            // receives the application context.
            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, new com.android.volley.Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    // Assumes the listener is given a JSONObject; any other type throws here,
                    // outside the try in handleResponse.
                    handleResponse((JSONObject) response);
                }

                public void handleResponse(JSONObject response) {
                    String message;
                    try {
                        Log.e("ForgotPasswordAct", "Forgot Password: onResponse: " + response.toString());
                        // getBoolean throws when "success" is missing or not a boolean, which
                        // sends control to the catch below and reports the generic error. For
                        // example, {"success":false,"message":"No account"} yields onFailure("No
                        // account"), while {"success":false} yields the error_unexpected text.
                        if (response.getBoolean("success")) {
                            Log.e("ForgotPasswordAct", "Forgot Password: onResponse: request successful");
                            message = FoboApplication.instance.getString(R.string.forgot_password_success);
                            callback.onSuccess(message);
                        } else {
                            Log.e("ForgotPasswordAct", "Forgot Password: onResponse: request failed");
                            if (response.has("message")) {
                                message = response.getString("message");
                                callback.onFailure(message);
                            } else {
                                message = FoboApplication.instance.getString(R.string.error_unexpected);
                                callback.onFailure(message);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ForgotPasswordAct", "Forgot Password: Exception e " + e.getMessage());
                        message = FoboApplication.instance.getString(R.string.error_unexpected);
                        callback.onFailure(message);
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String message;
                    Log.e("ForgotPasswordAct", "Forgot Password: onErrorResponse ");
                    // A null networkResponse means no HTTP reply arrived at all, for example a
                    // timeout or no network, and is reported as error_no_connection. A reply with
                    // an error status code takes the other branch.
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int responseCode = networkResponse.statusCode;
                        try {
                            // Decodes the error body with the charset from the Content-Type
                            // header, falling back to UTF-8. A body that is not JSON, such as an
                            // HTML error page, throws in the next step and is reported with the
                            // generic message.
                            String json = new String(networkResponse.data, com.android.volley.toolbox.HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("ForgotPasswordAct", "Forgot Password: onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + json);
                            JSONObject errorObj = new JSONObject(json);
                            if (errorObj.has("message")) {
                                message = errorObj.getString("message");
                                callback.onFailure(message);
                            } else {
                                message = FoboApplication.instance.getString(R.string.error_unexpected);
                                callback.onFailure(message);
                            }
                        } catch (Exception e) {
                            Log.e("ForgotPasswordAct", "Forgot Password: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                            message = FoboApplication.instance.getString(R.string.error_unexpected);
                            callback.onFailure(message);
                        }
                    } else {
                        message = FoboApplication.instance.getString(R.string.error_no_connection);
                        callback.onFailure(message);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(FoboApplication.instance.getString(R.string.error_unexpected));
        }
    }

    /**
     * Pads the status bar view by the combined system bar and display cutout insets on the left,
     * top and right, and keeps its own bottom padding. With a 24dp status bar, for instance, the
     * view gains 24dp of top padding, so its header colour fills the area behind the bar.
     * Returning CONSUMED stops the insets from reaching child views again.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

        v.setPadding(
                bars.left,
                bars.top,
                bars.right,
                v.getPaddingBottom()
        );

        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Result channel for requestPasswordReset. Each method receives a text ready to show to the
     * user: the localized success string, a server message or a localized error.
     */
    public interface PasswordResetCallback {
        void onSuccess(String text);
        void onFailure(String text);
    }

    public void validateAndSubmit(){
        email = emailInput.getText().toString().trim();
        Pattern rg = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@([a-zA-Z0-9_\\-\\.]+)\\.([a-zA-Z]{2,5})$");
        if (email.isEmpty()){
            emailInput.setError(getString(R.string.email_empty));
        } else if (!rg.matcher(email).matches()){
            emailInput.setError(getString(R.string.error_email));
        } else{
            emailInput.setError(null);
        }

        // Clears the error as soon as the field holds any text, so an error does not stay on
        // screen while the user retypes. A new watcher is attached on every call.
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                if(emailInput.getText().length() > 0){
                    emailInput.setError(null);
                }
            }
        });
        // The error is null only when the checks above passed, so empty or malformed input never
        // reaches the server.
        if (emailInput.getError() == null){
            progressDialog = ProgressDialog.show(this, getString(R.string.dialog_loading_title), getString(R.string.dialog_body_progress_recovery_password), true);
            requestPasswordReset(email, new PasswordResetCallback() {
                @Override
                public void onFailure(String message) {
                    // Both callbacks may run after the user has left the screen; showing a dialog
                    // on a window that is gone throws BadTokenException, which is caught and
                    // logged here instead of crashing.
                    try{
                        progressDialog.dismiss();
                        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(ForgotPasswordActivity.this).create();
                        dialog.setTitle(getString(R.string.dialog_title_recovery_password_failure));
                        dialog.setMessage(message);
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog.show();
                    }catch (WindowManager.BadTokenException e){
                        Log.e("ForgotPasswordAct", "Window Manager BadToken: " + e.getMessage());
                    } catch (Exception e){
                        Log.e("ForgotPasswordAct", "Exception: " + e.getMessage());
                    }
                }

                @Override
                public void onSuccess(String message) {
                    try{
                        progressDialog.dismiss();
                        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(ForgotPasswordActivity.this).create();
                        dialog.setTitle(getString(R.string.dialog_title_recovery_password_success));
                        dialog.setMessage(message);
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialog.dismiss();
                                        // Only the success path closes the screen, returning to
                                        // whatever started it; after a failure the user stays on
                                        // the screen to retry.
                                        finish();
                                    }
                                });
                        dialog.show();
                    }catch (WindowManager.BadTokenException e){
                        Log.e("ForgotPasswordAct", "Window Manager BadToken: " + e.getMessage());
                    } catch (Exception e){
                        Log.e("ForgotPasswordAct", "Exception: " + e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        if (base != null) {
            Configuration override = new Configuration(base.getResources().getConfiguration());
            int displayDensity = base.getResources().getDisplayMetrics().densityDpi;
            // Always override device's display to use accurate pixel values
            if (displayDensity != DisplayMetrics.DENSITY_DEVICE_STABLE) override.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            override.fontScale = 1;
            Context wrappedContext = base.createConfigurationContext(override);
            super.attachBaseContext(wrappedContext);
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets content draw behind the system bars, which is why the status bar view receives
        // inset padding further down.
        EdgeToEdge.enable(ForgotPasswordActivity.this);
        setContentView(R.layout.activity_forgot_password);
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        TextView mTitleTextView = toolbar.findViewById(R.id.main_toolbar_title);
        ImageButton buttonLogout = toolbar.findViewById(R.id.main_toolbar_button);;
        ImageButton buttonBack = toolbar.findViewById(R.id.main_toolbar_back_button);
        mTitleTextView.setText(getString(R.string.activity_forgot_password_title));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        buttonLogout.setVisibility(View.GONE);
        buttonBack.setVisibility(View.VISIBLE);
        View statusView = findViewById(R.id.statusbar);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = ForgotPasswordActivity.this.getTheme();
        // typedValue.data holds the colour when headerBackground resolves to a colour value. Light
        // status bar icons are then turned off so they contrast with that header.
        theme.resolveAttribute(R.attr.headerBackground, typedValue, true);
        statusView.setBackgroundColor(typedValue.data);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);

        ViewCompat.setOnApplyWindowInsetsListener(statusView, (view, insets) -> applyWindowInsets(view, insets));

        emailInput = findViewById(R.id.forgot_password_email);

        AppCompatButton buttonReset = findViewById(R.id.forgot_password_submit);
        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }
        });
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the toolbar back button through the dispatcher, so any registered back
                // callbacks run before the activity closes.
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item triggers back handling, and the result of super is still returned either
        // way.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
