/*
 * Runs the login screen, which offers three ways to sign in: an email and password form, Google
 * sign-in and Facebook login. Each path that obtains credentials calls performLogin, which posts a
 * JSON body with device details through ApiClient and hands the reply to handleLoginResponse or
 * handleLoginError. Those handlers store the email, sign-in state and the "APP_TOKEN" preference
 * before calling the caller's LoginCallback. On success the callers open the main screen or the
 * permission setup screen as a fresh task, depending on "PERMISSION_SETTING_DONE". onCreate must
 * wire the views and both sign-in clients before any click, and onActivityResult routes Google and
 * Facebook results back in.
 */
package my.com.valletra.fobotire2.activities;

import app.document.ApiClient;
import app.document.UserPrefs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NewLoginActivity extends AppCompatActivity {

	/**
	 * Request code for the Google sign-in intent; onActivityResult compares against it to route
	 * that result to handleGoogleSignInResult, while every other code is only logged.
	 */
	private static int REQUEST_CODE_GOOGLE_SIGN_IN = 100;
	/**
	 * Created in onCreate and used unconditionally in onActivityResult, so it must exist before
	 * any activity result arrives.
	 */
	CallbackManager callbackManager;
	private Button emailLoginButton;
	private LinearLayout googleSignInLayout, facebookLoginLayout;
	private GoogleSignInClient googleSignInClient;
	/**
	 * Assigned only by attemptEmailLogin just before the email request; both branches of that
	 * request's callback dismiss it.
	 */
	private ProgressDialog progressDialog;
	private TextInputEditText emailField, passwordField;

	/**
	 * Results of performLogin. onSuccess runs after the email and token are stored. onFailure gets
	 * the server message, the literal "two factor authentication" when a two-factor reply is
	 * detected, or an empty string when no message is available. Every shown caller passes false
	 * for retry.
	 */
	public interface LoginCallback {
		void onSuccess(String email, String token);
		void onFailure(String message, boolean retry);
	}

	/**
	 * Pads the view's top by the combined system-bar and display-cutout inset, keeping its other
	 * padding; for example, a 24 px status bar gives a top padding of 24. Returning CONSUMED stops
	 * the insets from reaching child views.
	 */
	private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
		Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
		v.setPadding(v.getPaddingLeft(), statusBarInsets.top, v.getPaddingRight(), v.getPaddingBottom());
		return WindowInsetsCompat.CONSUMED;
	}

	/**
	 * Facebook asks for "public_profile" and "email"; the email is needed because the Graph
	 * callback in onCreate refuses to log in without one. The result comes back through
	 * onActivityResult and callbackManager.
	 */
	private void loginWithFacebook() {
		if (ApiClient.isNetworkAvailable(this)) {
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
		} else {
			showNetworkErrorDialog();
		}
	}

	/**
	 * Starts the sign-in screen only when a network is available; the outcome returns to
	 * onActivityResult under REQUEST_CODE_GOOGLE_SIGN_IN.
	 */
	private void signInWithGoogle() {
		if (ApiClient.isNetworkAvailable(this)) {
			Intent signInIntent = googleSignInClient.getSignInIntent();
			startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE_SIGN_IN);
		} else {
			showNetworkErrorDialog();
		}
	}

	private void showNetworkErrorDialog() {

		try {

			// show() throws BadTokenException when the activity's window is no longer valid, so
			// the whole build-and-show step is wrapped and failures are only logged.
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(getString(R.string.generic_error));
			dialog.setMessage(getString(R.string.network_error));
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog1, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();

		} catch (WindowManager.BadTokenException e) {
			Log.e("NewLoginActivity", "Window Manager BadToken: " + e.getMessage());
		} catch (Exception e) {
			Log.e("NewLoginActivity", "Exception: " + e.getMessage());
		}
	}

	/**
	 * Shows the fixed generic error text; the Google and Facebook paths use it, while the email
	 * path builds its own dialog that can carry the server's message.
	 */
	private void showErrorDialog() {

		try {

			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(getString(R.string.generic_error));
			dialog.setMessage(getString(R.string.something_went_wrong_please_try_again_later));
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog1, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();

		} catch (WindowManager.BadTokenException e) {
			Log.e("NewLoginActivity", "Window Manager BadToken: " + e.getMessage());
		} catch (Exception e) {
			Log.e("NewLoginActivity", "Exception: " + e.getMessage());
		}
	}

	/**
	 * getResult throws ApiException when sign-in failed, which leads to the generic error dialog.
	 * On success the account is read again from getLastSignedInAccount, and if that returns null
	 * nothing further happens and no dialog is shown.
	 */
	private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			Log.e("Message", "sign in success");
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			String token = "";
			account = GoogleSignIn.getLastSignedInAccount(this);
			if (account != null) {
				String personName = account.getDisplayName();
				String personGivenName = account.getGivenName();
				String personFamilyName = account.getFamilyName();
				String personEmail = account.getEmail();
				String personId = account.getId();
				Uri photoUrl = account.getPhotoUrl();
				String personToken = account.getIdToken();
				Log.e("Message", "sign in details - User Name : " + personName);
				Log.e("Message", "sign in details - User Given Name : " + personGivenName);
				Log.e("Message", "sign in details - User Family Name : " + personFamilyName);
				Log.e("Message", "sign in details - User email : " + personEmail);
				Log.e("Message", "sign in details - User ID : " + personId);
				Log.e("Message", "sign in details - User photo : " + photoUrl);
				Log.e("Message", "sign in details - User token received : " + (personToken != null));
				// The token sent is the ID token that onCreate asks for with requestIdToken.
				token = personToken;

				// Google uses sign-in method 0 and platform 0, with empty password, avatar and
				// name.
				performLogin(0, personEmail, "", 0, token, "", "", new LoginCallback() {
					@Override
					public void onSuccess(String email, String token) {
						boolean permissionSettingDone = FoboApplication.instance.getBooleanPreference("PERMISSION_SETTING_DONE", false);
						if (permissionSettingDone) {
							Intent intentMainActivity = new Intent(NewLoginActivity.this, FoboMainActivity.class);
							// CLEAR_TASK together with NEW_TASK starts the next screen in a fresh
							// task, so back navigation cannot return to this login screen.
							intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intentMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intentMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intentMainActivity);
							finish();
						} else {
							Intent intentPermissionSetting = new Intent(NewLoginActivity.this, PermissionSettingActivity.class);
							intentPermissionSetting.putExtra("isFirstTime", true);
							intentPermissionSetting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intentPermissionSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intentPermissionSetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intentPermissionSetting);
							finish();
						}
					}

					@Override
					public void onFailure(String message, boolean retry) {
						Log.e("NewLoginActivity", "Fail: " + message);
						showErrorDialog();
					}
				});
			}
		} catch (ApiException e) {
			Log.e("Message", "sign in failed - " + e.toString());
			showErrorDialog();
		}
	}

	/**
	 * Runs when the post succeeds at the HTTP level. A "success" of true stores the login and
	 * calls onSuccess, unless the email method's reply carries a message containing the two-factor
	 * text. A false "success" forwards the server message. A missing "success" or "token" key
	 * throws JSONException, which the catch turns into onFailure with an empty message.
	 */
	private void handleLoginResponse(int signInMethod, LoginCallback callback, String email, JSONObject response) {
		try {
			// The login token is left out of the log
			JSONObject loggedResponse = new JSONObject(response.toString());
			loggedResponse.remove("token");
			Log.e("NewLoginActivity", "loginProcess: onResponse: " + loggedResponse.toString());
			if (response.getBoolean("success")) {

				Log.e("NewLoginActivity", "loginProcess: success");

				// For the email method, the typed email is stored and returned, and the reply's
				// "email" field is not read.
				if (signInMethod == 3) {
					if (response.has("message") && !response.isNull("message")) {
						String messageResponse = response.getString("message");
						// Both sides are lower-cased, so the match ignores case; any message that
						// contains the localized two-factor text becomes the fixed literal that
						// attemptEmailLogin checks for.
						if (messageResponse.toLowerCase().contains(getString(R.string.two_factor_authentication).toLowerCase())) {
							callback.onFailure("two factor authentication", false);
						} else {
							String token = response.getString("token");
							UserPrefs.setEmail(email);
							// The email, signed-in flag and token are stored before onSuccess, so
							// the screen it opens already sees them.
							UserPrefs.signIn();
							FoboApplication.instance.putStringPreference("APP_TOKEN", token);
							callback.onSuccess(email, token);
						}
					} else {
						String token = response.getString("token");
						UserPrefs.setEmail(email);
						UserPrefs.signIn();
						FoboApplication.instance.putStringPreference("APP_TOKEN", token);
						callback.onSuccess(email, token);
					}

				} else {
					// Google and Facebook logins take the email from the server's reply, not the
					// one that was sent.
					String responseEmail = response.getString("email");
					String token = response.getString("token");
					UserPrefs.setEmail(responseEmail);
					UserPrefs.signIn();
					FoboApplication.instance.putStringPreference("APP_TOKEN", token);
					callback.onSuccess(responseEmail, token);
				}

			} else {
				Log.e("NewLoginActivity", "loginProcess: failed");
				if (response.has("message") && !response.isNull("message")) {
					String message = response.getString("message");
					if (message.toLowerCase().contains(getString(R.string.two_factor_authentication).toLowerCase())) {
						callback.onFailure("two factor authentication", false);
					} else {
						callback.onFailure(message, false);
					}
				} else {
					// With an empty message, the email path's dialog falls back to the generic
					// error text.
					callback.onFailure("", false);
				}
			}
		} catch (Exception e) {
			Log.e("NewLoginActivity", "loginProcess: Exception e " + e.getMessage());
			callback.onFailure("", false);
		}
	}

	/**
	 * When error.networkResponse is null the user sees the network_error text. Otherwise the body is parsed as
	 * JSON and its "message" is passed on, and a body that is not JSON ends in onFailure with an
	 * empty message.
	 */
	private void handleLoginError(LoginCallback callback, VolleyError error) {

		Log.e("NewLoginActivity", "loginProcess: onErrorResponse ");

		if (error.networkResponse != null) {
			int statusCode = error.networkResponse.statusCode;
			try {
				// The charset comes from the response's Content-Type header, with UTF-8 used when
				// none is given.
				String jsonString = new String(error.networkResponse.data, com.android.volley.toolbox.HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
				Log.e("NewLoginActivity", "loginProcess: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + jsonString);
				JSONObject jsonObject;
				jsonObject = new JSONObject(jsonString);

				if (jsonObject.has("message") && !jsonObject.isNull("message")) {
					String message = jsonObject.getString("message");
					// Same two-factor mapping as handleLoginResponse, so a two-factor reply sent
					// as an HTTP error is handled in the same way.
					if (message.toLowerCase().contains(getString(R.string.two_factor_authentication).toLowerCase())) {
						callback.onFailure("two factor authentication", false);
					} else {
						callback.onFailure(message, false);
					}
				} else {
					callback.onFailure("", false);
				}
			} catch (Exception e) {
				Log.e("NewLoginActivity", "loginProcess: onErrorResponse: Exception e " + e.getMessage());
				e.printStackTrace();
				callback.onFailure("", false);
			}
		} else {
			// Volley leaves networkResponse null when no HTTP response arrived at all, so this
			// case is reported as a network error.
			callback.onFailure(FoboApplication.instance.getString(R.string.network_error), false);
			Log.e("NewLoginActivity", "loginProcess: ");
		}
	}

	public void attemptEmailLogin() {
		String email;
		Pattern emailValidator = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@([a-zA-Z0-9_\\-\\.]+)\\.([a-zA-Z]{2,5})$");
		// Email Validation
		if (emailField.getText().toString().isEmpty()) {
			emailField.setError(getString(R.string.error_blank_email));
			System.out.println("Blank email field");
		} else if (!emailValidator.matcher(emailField.getText().toString()).matches()) {
			emailField.setError(getString(R.string.error_format_email));
			System.out.println("Wrong email format");
		} else {
			emailField.setError(null);
			email = emailField.getText().toString();
			System.out.println("Email:" + email);
		}

		// PW Validation
		if (passwordField.getText().toString().isEmpty()) {
			passwordField.setError(getString(R.string.error_pw_empty));
			System.out.println("Failed to enter password");
		} else {
			passwordField.setError(null);
			System.out.println("Password entered");
		}

		// The watchers clear a field's error once it has text, because the request below proceeds
		// only when both fields have no error set.
		emailField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (emailField.getText().length() > 0) {
					emailField.setError(null);
				}
			}
		});

		passwordField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (passwordField.getText().length() > 0) {
					passwordField.setError(null);
				}
			}
		});

		// The error state set above is the only gate: any validation error stops the request
		// without further message.
		if (emailField.getError() == null && passwordField.getError() == null) {

			if (ApiClient.isNetworkAvailable(this)) {
				// Indeterminate progress dialog shown while the request runs; both callbacks
				// dismiss it before doing anything else.
				progressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.logging_in), true);

				// Email login is sign-in method 3 with platform 0 and no token.
				performLogin(3, emailField.getText().toString(), passwordField.getText().toString(), 0, "", "", "", new LoginCallback() {
					@Override
					public void onSuccess(String email, String token) {
						progressDialog.dismiss();

						boolean permissionSettingDone = FoboApplication.instance.getBooleanPreference("PERMISSION_SETTING_DONE", false);
						if (permissionSettingDone) {
							Intent intentMainActivity = new Intent(NewLoginActivity.this, FoboMainActivity.class);
							intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intentMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intentMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intentMainActivity);
							finish();
						} else {
							Intent intentPermissionSetting = new Intent(NewLoginActivity.this, PermissionSettingActivity.class);
							intentPermissionSetting.putExtra("isFirstTime", true);
							intentPermissionSetting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intentPermissionSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intentPermissionSetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intentPermissionSetting);
							finish();
						}
					}

					@Override
					public void onFailure(String message, boolean retry) {
						try {

							progressDialog.dismiss();

							final AlertDialog dialog = new AlertDialog.Builder(NewLoginActivity.this).create();

							// The literal matched here is the one produced by handleLoginResponse
							// and handleLoginError for two-factor replies.
							if (message.contains("two factor authentication")) {

								Log.e("NewLoginActivity", "onError: Two factor login: ");

								dialog.setTitle(getString(R.string.two_factor_authentication_title));
								dialog.setMessage(message + ". " + getString(R.string.confirm_otp_for_two_factor_authentication));
								// Pressing OK opens TwoFactorLoginActivity with the typed email
								// and password as extras and finishes this screen.
								dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog2, int which) {

										dialog.dismiss();

										Intent intent = new Intent(NewLoginActivity.this, TwoFactorLoginActivity.class);

										Bundle extras = new Bundle(1);
										extras.putString("email", emailField.getText().toString());
										extras.putString("password", passwordField.getText().toString());

										intent.putExtras(extras);

										NewLoginActivity.this.startActivity(intent);
										NewLoginActivity.this.finish();
									}
								});
							} else {
								Log.e("NewLoginActivity", "onError: " + message);

								dialog.setTitle(getString(R.string.generic_error));

								// An empty message, from a reply without one or a parse error,
								// shows the generic error text instead.
								if (!message.isEmpty()) {
									dialog.setMessage(message);
								} else {
									dialog.setMessage(getString(R.string.something_went_wrong_please_try_again_later));
								}

								dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog2, int which) {
										dialog.dismiss();
									}
								});
							}

							dialog.show();

						} catch (WindowManager.BadTokenException e) {
							Log.e("NewLoginActivity", "Window Manager BadToken: " + e.getMessage());
						} catch (Exception e) {
							Log.e("NewLoginActivity", "Exception: " + e.getMessage());
						}
					}
				});
			} else {
				showNetworkErrorDialog();
			}
		}
	}

	/**
	 * Builds the request body and picks the endpoint by method: 3 posts email and password to
	 * hubUrl "/v1/login"; 0 and 1 post platform and id_token to authUrlAlt
	 * "/mobile-platform-login", with 1 also sending avatar and name. Any other method leaves
	 * postUrl empty. An exception while building or sending ends in onFailure with an empty
	 * message.
	 */
	public void performLogin(int signInMethod, String email, String password, int platform, String idToken, String avatar, String name, NewLoginActivity.LoginCallback callback) {
		String osVersion;
		// osname holds the upper-cased manufacturer and deviceBrand the upper-cased model; they
		// are sent as "manufacturer" and "model".
		String osname = Build.MANUFACTURER.toUpperCase();
		String deviceBrand = Build.MODEL.toUpperCase();
		// "Baklava" is reported as Android 16
		if (Objects.equals(Build.VERSION.CODENAME, "Baklava")) {
			// For example, a build with codename "Baklava" sends "16". Otherwise the major number
			// of RELEASE is sent, such as "14" for "14" or "8" for "8.1.0".
			osVersion = String.valueOf(16);
		} else {
			osVersion = String.valueOf(Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]));
		}
		try {
			String postUrl = "";
			JSONObject postDataParams = new JSONObject();
			postDataParams.put("email", email);
			postDataParams.put("model", deviceBrand);
			postDataParams.put("os", "Android");
			postDataParams.put("os_version", osVersion);
			postDataParams.put("manufacturer", osname);

			// Stored before the request is sent, so it records the attempted method even when the
			// login fails.
			FoboApplication.instance.putIntPreference("SIGN_IN_METHOD", signInMethod);

			if (signInMethod == 3) { // email
				postUrl = FoboApplication.hubUrl + "/v1/login";
				postDataParams.put("password", password);
			} else if (signInMethod == 0) { // google
				postUrl = FoboApplication.authUrlAlt + "/mobile-platform-login";
				postDataParams.put("platform", platform);
				postDataParams.put("id_token", idToken);
			}
			else if (signInMethod == 1) { // facebook
				postUrl = FoboApplication.authUrlAlt + "/mobile-platform-login";
				postDataParams.put("platform", platform);
				postDataParams.put("id_token", idToken);
				postDataParams.put("avatar", avatar);
				postDataParams.put("name", name);
			}

			// Credentials are left out of the log
			JSONObject loggedParams = new JSONObject(postDataParams.toString());
			// The removals act on the logging copy, so the posted body still carries password and
			// id_token.
			loggedParams.remove("password");
			loggedParams.remove("id_token");
			Log.e("NewLoginActivity", "loginProcess: postDataParams = " + loggedParams);

			// ApiClient is prepared with the current activity, while the post itself is sent with
			// the application context.
			ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());

			ApiClient.sendPost(
					FoboApplication.instance.getApplicationContext(),
					postUrl,
					postDataParams,
					(response) -> {
						// The reply is cast to JSONObject and handled with the method and email
						// captured from this call.
						JSONObject jsonResponse = (JSONObject) response;
						handleLoginResponse(signInMethod, callback, email, jsonResponse);
					},
					(error) -> handleLoginError(callback, error)
			);
		} catch (Exception e) {
			e.printStackTrace();
			callback.onFailure("", false);
			Log.e("NewLoginActivity", "loginProcess: " + e.getMessage());
		}
	}

	/**
	 * Replaces the density with DENSITY_DEVICE_STABLE and sets the font scale to 1.0, so this
	 * screen ignores the user's display size and font size settings. For example, a density raised
	 * from 420 to 480 by the display size setting is set back to 420 when the stable density is
	 * 420. A null base is passed through unchanged.
	 */
	@Override
	protected void attachBaseContext(Context base) {

        if (base != null) {
            Configuration override = new Configuration(base.getResources().getConfiguration());

            int densityDpi = base.getResources().getDisplayMetrics().densityDpi;
            int stableDensity = DisplayMetrics.DENSITY_DEVICE_STABLE;

            if (densityDpi != stableDensity) {
                override.densityDpi = stableDensity;
            }

            override.fontScale = 1.0f;
            super.attachBaseContext(base.createConfigurationContext(override));
        } else {
            super.attachBaseContext(base);
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Every result goes to the Facebook callback manager first, and it handles any result that
		// belongs to a Facebook login.
		callbackManager.onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleGoogleSignInResult(task);
		} else {
			Log.e("NewLoginActivity", "other code: " + requestCode);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
		setContentView(R.layout.activity_login);
		View container = findViewById(R.id.main);

		TypedValue typedValue = new TypedValue();
		// Resolves the theme's backgroundColor attribute; typedValue.data holds the colour when
		// the attribute is a colour value.
		getTheme().resolveAttribute(R.attr.backgroundColor, typedValue, true);
		container.setBackgroundColor(typedValue.data);

		// Asks for light status bar icons, because the status bar draws over the themed background
		// under edge-to-edge.
		WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
		ViewCompat.setOnApplyWindowInsetsListener(container, NewLoginActivity::applyWindowInsets);

		emailLoginButton = findViewById(R.id.email_login_button);
		googleSignInLayout = findViewById(R.id.google_signin_layout);
		facebookLoginLayout = findViewById(R.id.facebook_login_layout);
		TextView registerTextView = findViewById(R.id.userSignupTxtView);
		TextView forgortPasswordTextView = findViewById(R.id.userForgotPasswordTxtView);
		emailField = findViewById(R.id.userEmailLoginTxtEdt);
		passwordField = findViewById(R.id.userPasswordLoginTxtEdt);

		registerTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewLoginActivity.this, RegisterActivity.class);
				startActivity(intent);
			}
		});

		forgortPasswordTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewLoginActivity.this, ForgotPasswordActivity.class);
				startActivity(intent);
			}
		});

		// Must be created before it is passed to registerCallback below and before any result
		// reaches onActivityResult.
		callbackManager = CallbackManager.Factory.create();

		emailLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptEmailLogin();
			}
		});

		googleSignInLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signInWithGoogle();
			}
		});

		facebookLoginLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginWithFacebook();
				Log.e("NewLoginActivity", "yeah1");
			}
		});


		// Google sign in
		GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(this.getString(R.string.default_web_client_id))
				.requestEmail()
				.build();

		// Build a GoogleSignInClient with the options specified by signInOptions.
		googleSignInClient = GoogleSignIn.getClient(this, signInOptions);
		GoogleSignIn.getLastSignedInAccount(this);

		// On success, a Graph "me" request reads the profile, and login proceeds only when name,
		// access token and email are all non-empty. Cancelling only logs, and an error shows the
		// generic dialog.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult loginResult) {
				Log.e("NewLoginActivity", "onSuccess: register fb login = " + loginResult.toString());
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				Log.e("NewLoginActivity", "accessToken: " + accessToken);
				// A one-element array lets the anonymous callback below assign the name, since a
				// captured local must be effectively final.
				final String[] name = {""};

				GraphRequest request = GraphRequest.newMeRequest(
						accessToken,
						new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(JSONObject object, GraphResponse response) {
								if (object != null) {
									try {
										Log.e("NewLoginActivity", object.toString());
									} catch (Exception e) {
										Log.e("NewLoginActivity", "aaa e: " + e.getMessage());
									}
								} else {
									Log.e("NewLoginActivity", "object is null");
								}

								try {

									if (object != null) {

										if (object.opt("name") != null) {
											name[0] = object.optString("name");
										}

										String token = "";

										// Each step is null-checked, so the token stays empty if
										// any part is missing, and that blocks the login below.
										if (loginResult != null) {
											if (loginResult.getAccessToken() != null) {
												if (loginResult.getAccessToken().getToken() != null) {
													token = loginResult.getAccessToken().getToken();
												}
											}
										}

										String imageUrl = "";

										// The picture.data.url path follows the
										// "picture.type(large)" field requested in the parameters
										// below.
										if (object.opt("picture") != null) {
											JSONObject pictureObject = object.getJSONObject("picture");
											if (pictureObject.opt("data") != null) {
												JSONObject dataObject = pictureObject.getJSONObject("data");
												if (dataObject.opt("url") != null) {
													imageUrl = dataObject.getString("url");
												}
											}
										}

										String email = "";

										if (object.opt("email") != null) {
											email = object.optString("email");
										}

										Log.e("NewLoginActivity", "fb name:" + name[0]);
										Log.e("NewLoginActivity", "token received:" + !token.equals(""));
										Log.e("NewLoginActivity", "imageUrl:" + imageUrl);
										Log.e("NewLoginActivity", "email:" + email);

										// All three values are required; for example, a profile
										// that returns no email ends in the generic error dialog.
										// Facebook uses sign-in method 1 and platform 1.
										if (!name[0].equals("") && !token.equals("") && !email.equals("")) {
											Log.e("NewLoginActivity", "onCompleted: imageUrl = " + imageUrl);
											performLogin(1, email, "", 1, token, "", name[0], new NewLoginActivity.LoginCallback() {
												@Override
												public void onSuccess(String email, String token) {
													boolean permissionSettingDone = FoboApplication.instance.getBooleanPreference("PERMISSION_SETTING_DONE", false);
													if (permissionSettingDone) {
														Intent intentMainActivity = new Intent(NewLoginActivity.this, FoboMainActivity.class);
														intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
														intentMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
														intentMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														startActivity(intentMainActivity);
														finish();
													} else {
														Intent intentPermissionSetting = new Intent(NewLoginActivity.this, PermissionSettingActivity.class);
														intentPermissionSetting.putExtra("isFirstTime", true);
														intentPermissionSetting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
														intentPermissionSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
														intentPermissionSetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														startActivity(intentPermissionSetting);
														finish();
													}
												}

												@Override
												public void onFailure(String message, boolean retry) {
													Log.e("NewLoginActivity", "Fail: " + message);
													showErrorDialog();
												}
											});
										} else {
											Log.e("NewLoginActivity", "Failed failed");
											showErrorDialog();
										}
									} else {
										Log.e("NewLoginActivity", "Failed failed");
										showErrorDialog();
									}


								} catch (JSONException e) {
									// getJSONObject throws when "picture" or "data" is not an
									// object, and this leads to the generic error dialog.
									e.printStackTrace();
									Log.e("NewLoginActivity", "Fail 222");
									showErrorDialog();
								}
							}
						});
				Bundle parameters = new Bundle();
				// The fields are set before executeAsync, and onCompleted runs once the response
				// arrives.
				parameters.putString("fields", "id,name,email,link,picture.type(large)");
				request.setParameters(parameters);
				request.executeAsync();
			}

			@Override
			public void onCancel() {
				Log.e("NewLoginActivity", "Fb cancel");
			}

			@Override
			public void onError(FacebookException error) {
				Log.e("NewLoginActivity", "Fb Error");
				showErrorDialog();
			}
		});
	}

}
