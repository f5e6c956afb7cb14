/*
 * Second step of sign-in: the screen takes the email and password from the launching intent,
 * collects a two-factor code and posts all three with device details to the server's
 * two-factor-login endpoint. A resend button asks the resend endpoint for a new code. Both
 * requests go through ApiClient, and their listeners reduce every outcome to one callback
 * onSuccess or onFailure string, where an empty failure string means the server gave no message.
 * The UI methods show a progress dialog before each request and dismiss it in the callback; a
 * successful login stores the token and opens FoboMainActivity as a fresh task.
 */
package my.com.valletra.fobotire2.activities;

import app.document.ApiClient;
import app.document.UserPrefs;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Objects;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

import org.json.JSONObject;

public class TwoFactorLoginActivity extends AppCompatActivity {

    private EditText codeInput;
    private AppCompatButton verifyButton, resendButton;
    /**
     * Each request replaces this dialog, and its callback dismisses whatever dialog the field
     * holds at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * email and password are set from the intent extras in onCreate and stay null when there are
     * none; verificationCode is the last code read from the input.
     */
    private String verificationCode, email, password;

    /**
     * Builds this screen's context from a copy of the configuration with the density forced to the
     * device's stable density and the font scale set to 1, so layouts ignore the user's
     * display-size and font-size settings. A null base is passed on unchanged.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if(newBase != null) {
            Configuration override = new Configuration(newBase.getResources().getConfiguration());
            int deviceDPI = newBase.getResources().getDisplayMetrics().densityDpi;
            // Only a density that differs is overwritten. For example, a screen running at 480 dpi
            // after a display-size change on a device whose stable density is 420 dpi is set back
            // to 420.
            if(deviceDPI != DisplayMetrics.DENSITY_DEVICE_STABLE) {
                override.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            }
            override.fontScale = 1f;
            super.attachBaseContext(newBase.createConfigurationContext(override));
        }
        else {
            super.attachBaseContext(newBase);
        }
    }

    /**
     * Handler for a layout back button: it opens NewLoginActivity and then calls the superclass
     * back handling rather than this class's onBackPressed, which would start NewLoginActivity a
     * second time.
     */
    public void backButtonPressed(View view) {
        Intent intent = new Intent(this, NewLoginActivity.class);
        startActivity(intent);
        super.onBackPressed();
    }

    /**
     * System back opens NewLoginActivity and finishes this screen instead of only popping it.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, NewLoginActivity.class);
        startActivity(intent);
        finish();
        System.out.println("Back to Login Page");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_factor_login);

        // The extras carry the email and password from the previous screen. Without them both
        // fields stay null and are handed to the requests that way.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            Log.e("two-factor-login", "bundle is null");
        }
        else {
            email = bundle.getString("email");
            password = bundle.getString("password");
        }

        // Initialize views
        codeInput = findViewById(R.id.input_two_factor_code);
        verifyButton = findViewById(R.id.btn_verify_code);
        resendButton = findViewById(R.id.btn_resend_code);

        // Set click listener
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyCode();
            }
        });
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendCode();
            }
        });

    }

    /**
     * onFailure gets the server's message, an empty string when there is none or handling failed,
     * or the connection_error text when no response arrived.
     */
    public interface ResendCallback {
        void onFailure(String errorMessage);
        void onSuccess(String message);
    }

    /**
     * Posts the email to the resend endpoint and reports the outcome through the callback.
     */
    public void sendResendRequest(String email, ResendCallback callback) {
        // Define API endpoint
        String apiUrl = FoboApplication.serverUrl+"/v1/resend-two-factor";
        // Before sending, the parameter is replaced by what getStringPreference returns for the
        // "email" key, with the passed value given as its second argument.
        email = FoboApplication.instance.getStringPreference("email", email);
        // Log the API URL for debugging purposes
        Log.e("two-factor-login","Url:"+apiUrl);
        try {
            // Create a JSON object to hold the POST data
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("email", email);

            Log.e("two-factor-login","Resend: postDataParams = "+postDataParams);

            // Send the POST request using ApiClient
            ApiClient.prepareWithContext(FoboApplication.instance.getRequestContext());
            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), apiUrl, postDataParams, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((JSONObject) response);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        // Any exception in this block, including a missing "success" field, is
                        // caught and reported as onFailure with an empty string.
                        Log.e("two-factor-login", "Resend: onResponse: " + response.toString());

                        // Check if the response contains a "success" field and is true
                        if (response.getBoolean("success")) {
                            Log.e("two-factor-login", "Resend: resend successfully");
                            // getString coerces the boolean, so message is the text "true"; the
                            // callback only logs it.
                            String message = response.getString("success");

                            Log.e("two-factor-login","Send: " + message);
                            callback.onSuccess(message);

                        } else {
                            Log.e("two-factor-login", "Resend: failed to send");

                            // Extract the message from the response
                            if (response.has("message")) {
                                String message = response.getString("message");
                                callback.onFailure(message);
                            } else {
                                callback.onFailure("");
                            }
                        }
                    } catch (Exception e) {
                        Log.e("two-factor-login","Resend: Exception e " + e.getMessage());
                        callback.onFailure("");
                    }
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("two-factor-login", "Resend: onErrorResponse ");
                    NetworkResponse networkResponse = volleyError.networkResponse;

                    // networkResponse is null when no HTTP response came back, as on a timeout or
                    // with no connection; the localized connection_error text is then reported
                    // instead of a server message.
                    if (networkResponse != null)
                    {
                        // The status code is only logged, so every HTTP error status is handled
                        // the same way.
                        int responseCode = networkResponse.statusCode;
                        try
                        {
                            // The body is decoded with the charset named in the headers, or UTF-8
                            // when none is named, and then parsed; a body that is not JSON throws
                            // and ends as an empty failure message.
                            String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("two-factor-login", "Two Factor Login: onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + json);

                            // Parse the JSON string and get the "message" field
                            JSONObject jsonObject = new JSONObject(json);
                            if (jsonObject.has("message")) {
                                String message = jsonObject.getString("message");
                                callback.onFailure(message);
                            } else {
                                callback.onFailure("");
                            }
                        }
                        catch (Exception e) {
                            Log.e("two-factor-login", "Two Factor Login: onErrorResponse: " + e.getMessage());
                            e.printStackTrace();
                            callback.onFailure("");
                        }
                    }
                    else
                    {
                        // Generic error message if no response is available
                        String errorMessage = FoboApplication.instance.getString(R.string.connection_error);
                        callback.onFailure(errorMessage);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Reached when building the body or handing the request to ApiClient throws; the
            // callback then gets an empty message before this method returns.
            callback.onFailure("");
        }
    }

    /**
     * onSuccess always receives an empty string after the token is saved; onFailure follows the
     * same message rules as ResendCallback.
     */
    public interface LoginCallback {
        void onFailure(String errorMessage);
        void onSuccess(String message);
    }

    /**
     * Posts the email, password, code and device details to the two-factor-login endpoint. On a
     * success response it records the sign-in and the returned token before calling onSuccess.
     */
    public void sendLoginRequest(String email, String password, String twoFactorCode, LoginCallback callback) {

        // Define API endpoint
        String apiUrl = FoboApplication.serverUrl+"/v1/two-factor-login";
        // The preview codename "Baklava" is sent as "16". Any other build's RELEASE, up to its
        // first dot, goes through Integer.parseInt, so "14" and "12.1" are sent as "14" and "12".
        String androidOsVersion = Objects.equals(Build.VERSION.CODENAME, "Baklava") ? "16" : String.valueOf(Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]));
        // Manufacturer and model are upper-cased, so a model reported as "ab-12" is sent as
        // "AB-12".
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String model = Build.MODEL.toUpperCase();

        // Log the API URL for debugging purposes
        Log.e("two-factor-login","Url:"+apiUrl);

        try {

            // Create a JSON object to hold the POST data
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("email", email);
            postDataParams.put("password", password);
            postDataParams.put("os", "Android");
            postDataParams.put("manufacturer", manufacturer);
            postDataParams.put("model", model);
            postDataParams.put("os_version", androidOsVersion);
            postDataParams.put("two_factor", twoFactorCode);

            // Mask the credentials before logging
            JSONObject loggedParams = new JSONObject(postDataParams.toString());
            // The copy is rebuilt from the serialized body, so the masks never reach
            // postDataParams, which is still sent with the real password and code.
            loggedParams.put("password", "***");
            loggedParams.put("two_factor", "***");
            Log.e("two-factor-login","Login: postDataParams = "+loggedParams);

            // Send the POST request using ApiClient
            ApiClient.prepareWithContext(FoboApplication.instance.getRequestContext());
            // The email that the success listener stores as the signed-in user.
            final String finalEmail = email;
            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), apiUrl, postDataParams, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((JSONObject) response);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        // Leave the token out of the log
                        JSONObject loggedResponse = new JSONObject(response.toString());
                        loggedResponse.remove("token");
                        Log.e("two-factor-login", "Two Factor Login: onResponse: " + loggedResponse.toString());

                        // Check if the response contains a "success" field and is true
                        if (response.getBoolean("success")) {
                            Log.e("two-factor-login", "Two Factor Login: Verify successfully");
                            // The token is read before any preference is written. A success
                            // response without a token therefore throws, leaves the stored sign-in
                            // state untouched and reports an empty failure message.
                            String token = response.getString("token");

                            // The email and signed-in state go to UserPrefs first, then the token
                            // is saved under APP_TOKEN, and only after that is the caller told, so
                            // verifyCode opens the main screen after these writes.
                            UserPrefs.setEmail(finalEmail);
                            UserPrefs.signIn();

                            // Save app token
                            FoboApplication.instance.putStringPreference("APP_TOKEN", token);

                            callback.onSuccess("");
                        } else {
                            Log.e("two-factor-login", "Two Factor Login: failed to login");

                            // Extract the message from the response
                            if (response.has("message")) {
                                String message = response.getString("message");
                                callback.onFailure(message);
                            } else {
                                callback.onFailure("");
                            }
                        }

                    } catch (Exception e) {
                        Log.e("two-factor-login","Two Factor Login: " + e.getMessage());
                        callback.onFailure("");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("two-factor-login", "Two Factor Login: onErrorResponse ");
                    NetworkResponse networkResponse = volleyError.networkResponse;

                    // With no HTTP response the connection_error text is reported; it is not
                    // empty, so verifyCode shows it as given.
                    if (networkResponse != null)
                    {
                        int responseCode = networkResponse.statusCode;
                        try
                        {
                            // Same rules as the resend error listener: the charset comes from the
                            // headers or defaults to UTF-8, and the "message" field is used when
                            // present, otherwise an empty string.
                            String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("two-factor-login", "Two Factor Login: onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + json);

                            // Parse the JSON string and get the "message" field
                            JSONObject jsonObject = new JSONObject(json);
                            if (jsonObject.has("message")) {
                                String message = jsonObject.getString("message");
                                callback.onFailure(message);
                            } else {
                                callback.onFailure("");
                            }
                        }
                        catch (Exception e) {
                            Log.e("two-factor-login", "Two Factor Login: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                            callback.onFailure("");
                        }
                    }
                    else
                    {
                        // Generic error message if no response is available
                        String errorMessage = FoboApplication.instance.getString(R.string.connection_error);
                        callback.onFailure(errorMessage);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building or queuing the request is reported at once with an empty
            // message.
            callback.onFailure("");
        }
    }

    /**
     * Shows an indeterminate progress dialog and then requests a new code for the email from the
     * intent. Each callback dismisses the dialog and shows an OK alert with the outcome.
     */
    public void resendCode(){
        // Show a progress dialog while waiting for the resend API request
        progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.sign_in_progress), true);
        sendResendRequest(email, new ResendCallback() {
            @Override
            public void onSuccess(String message) {
                // BadTokenException is caught because showing a dialog after this activity's
                // window has gone throws it.
                try {
                    progressDialog.dismiss();
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TwoFactorLoginActivity.this);
                    final AlertDialog dialog = alertDialogBuilder.create();

                    // The message is the coerced success value and is only logged, never shown.
                    Log.i("info", "Resend successful:" + message);

                    dialog.setTitle(getString(R.string.two_factor_resend_successful));
                    dialog.setMessage(getString(R.string.two_factor_code_sent));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, TwoFactorLoginActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialog.dismiss();
                        }
                    });
                    // show alert
                    dialog.show();
                } catch (WindowManager.BadTokenException e) {
                    Log.e("two-factor-login", "Window Manager BadToken: " + e.getMessage());
                } catch (Exception e) {
                    // Catch other types of exceptions
                    Log.e("two-factor-login", "Exception: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                try {
                    progressDialog.dismiss();
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TwoFactorLoginActivity.this);
                    final AlertDialog dialog = alertDialogBuilder.create();
                    dialog.setTitle(getString(R.string.two_factor_resend_failed));
                    // An empty message, meaning the server gave none, is replaced by the
                    // two_factor_resend_failed text, so the title and the body then read the same.
                    dialog.setMessage((errorMessage.isEmpty()) ? getString(R.string.two_factor_resend_failed) : errorMessage);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, TwoFactorLoginActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } catch (WindowManager.BadTokenException e) {
                    Log.e("two-factor-login", "Window Manager BadToken: " + e.getMessage());
                } catch (Exception e) {
                    // Catch other types of exceptions
                    Log.e("two-factor-login", "Exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Sends the typed code with the email and password taken from the intent. The code is not
     * checked here, so an empty field is sent as an empty string.
     */
    public void verifyCode() {
        verificationCode = codeInput.getText().toString();

        // Only the code's length is logged, never the code itself.
        Log.e("two-factor-login", "verify: Two Factor Code length = " + verificationCode.length());

        // Show a dialog letting 'login in progress' while waiting login API request
        progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.sign_in_progress), true);
        sendLoginRequest(email, password, verificationCode, new LoginCallback() {
            @Override
            public void onSuccess(String message) {
                progressDialog.dismiss();
                Intent intent = new Intent(TwoFactorLoginActivity.this, FoboMainActivity.class);
                // CLEAR_TASK only takes effect together with NEW_TASK. Together they make
                // FoboMainActivity the root of a fresh task, so back cannot return to either login
                // screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String errorMessage) {
                try {
                    progressDialog.dismiss();
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TwoFactorLoginActivity.this);
                    final AlertDialog dialog = alertDialogBuilder.create();
                    dialog.setTitle(getString(R.string.login_unable));
                    // An empty message falls back to login_unable_message; a server message or the
                    // connection_error text is shown as given.
                    dialog.setMessage((errorMessage.isEmpty()) ? getString(R.string.login_unable_message) : errorMessage);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, TwoFactorLoginActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } catch (WindowManager.BadTokenException e) {
                    Log.e("two-factor-login", "Window Manager BadToken: " + e.getMessage());
                } catch (Exception e) {
                    // Catch other types of exceptions
                    Log.e("two-factor-login", "Exception: " + e.getMessage());
                }
            }
        });
    }
}
