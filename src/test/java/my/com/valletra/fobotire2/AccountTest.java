/*
 * Robolectric tests that drive the account screens against a stub server, the way a user would:
 * email, two-factor, Google and Facebook sign-in, sign-up, password reset, the session-expired web
 * sign-in, the permission screen and the main screen's chain of permission prompts. The helpers
 * read the dialog on screen and press its buttons, wait for a given activity to be started, and
 * answer system screens by switching the shadowed setting on and delivering an OK result. Each
 * test builds its accounts on the server, runs the screens, and then checks the stored preferences
 * and what the server returns for the session token. The @Before method resets the app's static
 * flags, so every test starts the way a fresh process would.
 */
package my.com.valletra.fobotire2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.document.UserPrefs;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.activities.ForgotPasswordActivity;
import my.com.valletra.fobotire2.activities.LoginActivity;
import my.com.valletra.fobotire2.activities.NewLoginActivity;
import my.com.valletra.fobotire2.activities.PermissionSettingActivity;
import my.com.valletra.fobotire2.activities.RegisterActivity;
import my.com.valletra.fobotire2.activities.TwoFactorLoginActivity;
import my.com.valletra.fobotire2.services.FoboService;
import stubs.device.FacebookLoginStandIn;
import stubs.device.GoogleSignInStandIn;

/** The account jobs: the kinds of sign-in, sign-up, password reset, permissions and sign-out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FacebookLoginStandIn.GraphApi.class)
public class AccountTest extends AppTestBase {


    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone with Bluetooth LE, in a new process: the app's process-wide flags start over. */
    @Before
    public void newProcessOnBlePhone() {
        // This feature is set before any activity is built, so screens that check for Bluetooth LE
        // find it present.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // These statics outlive a single test in the same JVM, so without this reset a later test
        // would skip checks that an earlier test had already passed.
        FoboBaseActivity.permissionChecksPassed = FoboBaseActivity.postPermissionChecksRun = false;
        FoboBaseActivity.isUserPreferenceChecked = FoboBaseActivity.isFirmwareChecked = FoboBaseActivity.isSavingAppVersion = false;
        FoboBaseActivity.isLocationOn = FoboBaseActivity.isBluetoothOn = false;
    }

    /** Runs the looper until the app starts an activity of this class, and returns its Intent. */
    private static Intent started(Class<?> activity) {
        // The array lets the lambda hand back the Intent it finds, since the lambda cannot assign
        // a local variable.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // The queue of started intents is drained here, and intents for other classes are
            // dropped on the way, so a later call will not see them.
            for (Intent i = nextStarted(); i != null; i = nextStarted()) {
                // Intents that carry only an action, such as a permission request, have no
                // component and are skipped.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The message of the dialog on screen, or "" when none shows. */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return "";
        }
        // The app's own message views are tried first and then the platform message view; the
        // first view with text wins.
        for (int id : new int[]{R.id.tv_message, R.id.textView33, android.R.id.message}) {
            TextView t = d.findViewById(id);
            if (t != null && t.getText().length() > 0) {
                return t.getText().toString();
            }
        }
        // When no message view has text, the title is used, and a null title comes back as the
        // text "null".
        return String.valueOf(shadowOf(d).getTitle());
    }

    private static void waitForDialog(String text) {
        waitFor(() -> dialogText().contains(text));
    }

    /** Presses a button of the dialog on screen, as the user would. */
    private static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Both the platform and the AppCompat AlertDialog are supported; any other kind of dialog
        // fails with a ClassCastException.
        Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which);
        b.performClick();
        // The idle lets the work that the button's listener posts run before the test carries on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** What a sign-in leaves: the account's email and a session token. */
    private static void signedIn(String email) {
        UserPrefs.setEmail(email);
        UserPrefs.signIn();
        // The token comes from the server, so later requests made with it are accepted without
        // going through a sign-in screen.
        FoboApplication.instance.putStringPreference("APP_TOKEN", server.newSession(email));
    }

    /** A plain HTTP call to the stub server (what a browser or a check of the server would make). */
    private static String http(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For a status of 400 or above the error stream is read instead, so the error body is
        // returned rather than thrown as an exception.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Answers the screen the app opened as the user and the phone would: the permission dialog
     * allows, a settings screen turns its setting on. Returns what was asked, or null for nothing.
     */
    private static String answer(ActivityController<? extends Activity> c) {
        Intent i = nextStarted();
        if (i == null) {
            return null;
        }
        String action = String.valueOf(i.getAction());
        Intent result = new Intent();
        // The requested permissions are granted on the shadow, and the reply carries a results
        // array of zeros, which is PERMISSION_GRANTED for each one.
        if (action.equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) {
            String[] names = i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            shadowOf(app()).grantPermissions(names);
            result.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]);
            // The returned text lists the permission names, for example
            // "[android.permission.CAMERA]", which is the form the main-screen test expects.
            action = Arrays.toString(names);
        } else if (action.equals(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE)) {
            shadowOf((WifiManager) app().getSystemService(WifiManager.class)).setIsScanAlwaysAvailable(true);
        } else if (action.equals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
            shadowOf(app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        } else if (action.equals(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) {
            shadowOf(app().getSystemService(LocationManager.class)).setLocationEnabled(true);
        } else if (action.equals(BluetoothAdapter.ACTION_REQUEST_ENABLE)) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        } else if (action.equals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)) {
            ShadowAlarmManager.setCanScheduleExactAlarms(true);
        }
        // Pausing and resuming around the result copies a return from another screen, so the
        // activity's onResume runs again.
        c.pause();
        // The exact-alarm screen gets no result; the app can notice the change only on resume.
        if (!action.equals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)) {
            shadowOf(c.get()).receiveResult(i, Activity.RESULT_OK, result);
        }
        c.resume();
        return action;
    }

    /** Sign-out from a signed-in screen, with its confirm; it ends at the sign-in screen. */
    private static void signOut() {
        FoboMainActivity main = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        waitFor(() -> requestsInFlight() == 0);   // a sign-in's late reply would store its token again
        main.signOutUser();
        waitForDialog(main.getString(R.string.logout_dialog));
        press(DialogInterface.BUTTON_POSITIVE);
        started(NewLoginActivity.class);
        assertFalse(UserPrefs.isUserSignedIn());
        assertEquals("", FoboApplication.instance.getStringPreference("APP_TOKEN", ""));
        // With a default of 3, this passes when the value is 3 or when it has been removed.
        assertEquals(3, FoboApplication.instance.getIntPreference("SIGN_IN_METHOD", 3));
    }

    @Test
    public void emailSignInShowsEachFieldErrorThenSecondSignInOpensMainScreen() throws Exception {
        server.createAccount("erin@example.com", "secret123", false);
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.userEmailLoginTxtEdt), password = login.findViewById(R.id.userPasswordLoginTxtEdt);
        View signIn = login.findViewById(R.id.email_login_button);
        // With both fields blank, each field shows its own error after a single click.
        signIn.performClick();
        assertEquals(login.getString(R.string.error_blank_email), String.valueOf(email.getError()));
        assertEquals(login.getString(R.string.error_pw_empty), String.valueOf(password.getError()));
        // "erin@example" has no top-level part, so only the email format error appears and the
        // password error clears.
        email.setText("erin@example");
        password.setText("secret123");
        signIn.performClick();
        assertEquals(login.getString(R.string.error_format_email), String.valueOf(email.getError()));
        assertNull(password.getError());
        email.setText("erin@example.com");
        password.setText("wrong-one");
        signIn.performClick();
        waitForDialog("Invalid email or password");
        screenshot(login, "sign-in-wrong-password");
        press(DialogInterface.BUTTON_POSITIVE);

        // The permission screen was completed at the first sign-in, so this one opens the main screen;
        // on Android 8.1, whose release number has a minor part.
        FoboApplication.instance.putBooleanPreference("PERMISSION_SETTING_DONE", true);
        ShadowBuild.setVersionRelease("8.1.0");
        password.setText("secret123");
        signIn.performClick();
        started(FoboMainActivity.class);
        assertEquals("erin@example.com", UserPrefs.getEmail());
        // The method codes used in these tests are 0 for Google, 1 for Facebook and 3 for email.
        assertEquals(3, FoboApplication.instance.getIntPreference("SIGN_IN_METHOD", 0));
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        // A profile call made with the new token returning this email shows that the server
        // accepted the session.
        assertTrue(http("GET", "/v1/user?token=" + token, null).contains("\"email\":\"erin@example.com\""));
    }

    @Test
    public void twoFactorSignInResendsAndVerifiesTheCode() throws Exception {
        // The last argument turns two-factor sign-in on for this account, which brings up the OTP
        // dialog.
        server.createAccount("tom@example.com", "secret123", true);
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        type(login, R.id.userEmailLoginTxtEdt, "tom@example.com");
        type(login, R.id.userPasswordLoginTxtEdt, "secret123");
        login.findViewById(R.id.email_login_button).performClick();
        waitForDialog(login.getString(R.string.confirm_otp_for_two_factor_authentication));
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent toCode = started(TwoFactorLoginActivity.class);
        assertEquals("tom@example.com", toCode.getStringExtra("email"));

        TwoFactorLoginActivity code = Robolectric.buildActivity(TwoFactorLoginActivity.class, toCode).setup().get();
        screenshot(code, "two-factor");
        code.findViewById(R.id.btn_resend_code).performClick();
        waitForDialog(code.getString(R.string.two_factor_code_sent));
        press(DialogInterface.BUTTON_POSITIVE);
        // "12" is not the code the server issued, so the server's error dialog is expected.
        type(code, R.id.input_two_factor_code, "12");
        code.findViewById(R.id.btn_verify_code).performClick();
        waitForDialog("Invalid two factor code");
        press(DialogInterface.BUTTON_POSITIVE);
        // The code is read from the server so that it matches the one it issued.
        type(code, R.id.input_two_factor_code, server.lastTwoFactorCode("tom@example.com"));
        code.findViewById(R.id.btn_verify_code).performClick();
        started(FoboMainActivity.class);
        assertTrue(UserPrefs.isUserSignedIn());
        assertEquals("tom@example.com", UserPrefs.getEmail());

        // A second screen built from the same Intent shows that going back opens the sign-in
        // screen and finishes this one.
        TwoFactorLoginActivity again = Robolectric.buildActivity(TwoFactorLoginActivity.class, toCode).setup().get();
        again.onBackPressed();
        started(NewLoginActivity.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void googleAndFacebookSignInPostPlatformLoginAndSignOutEndsBoth() throws Exception {
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        login.findViewById(R.id.google_signin_layout).performClick();
        Intent google = nextStarted();
        shadowOf(login).receiveResult(google, Activity.RESULT_OK, GoogleSignInStandIn.signIn(login, "gina@gmail.test", "Gina"));
        started(PermissionSettingActivity.class);
        assertEquals("gina@gmail.test", UserPrefs.getEmail());
        assertEquals(0, FoboApplication.instance.getIntPreference("SIGN_IN_METHOD", 3));
        signOut();
        // Signing out also clears the Google account that was signed in.
        assertNull(GoogleSignIn.getLastSignedInAccount(app()));

        login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        login.findViewById(R.id.facebook_login_layout).performClick();
        Intent facebook = nextStarted();
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, FacebookLoginStandIn.signIn(facebook, "fred@facebook.test", "Fred Fb"));
        started(PermissionSettingActivity.class);
        assertEquals("fred@facebook.test", UserPrefs.getEmail());
        assertEquals(1, FoboApplication.instance.getIntPreference("SIGN_IN_METHOD", 3));
        String me = http("GET", "/v1/user?token=" + FoboApplication.instance.getStringPreference("APP_TOKEN", ""), null);
        assertTrue(me, me.contains("\"name\":\"Fred Fb\""));
        signOut();
        // Signing out also clears the Facebook access token.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void signUpCreatesAnAccountThatSignsIn() throws Exception {
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        login.findViewById(R.id.userSignupTxtView).performClick();
        // The register screen is built from the Intent the sign-in screen started, so it gets the
        // same extras.
        ActivityController<RegisterActivity> c = Robolectric.buildActivity(RegisterActivity.class, started(RegisterActivity.class)).setup();
        RegisterActivity register = c.get();
        type(register, R.id.register_name, "Rita");
        type(register, R.id.register_email, "rita@example.com");
        type(register, R.id.register_password, "secret123");
        screenshot(register, "sign-up");
        register.findViewById(R.id.register_submit).performClick();
        waitForDialog("Account created, please sign in");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(register.isFinishing());

        // A new register screen tries the same email again, and the server rejects the duplicate.
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.register_email, "rita@example.com");
        type(register, R.id.register_password, "another1");
        register.findViewById(R.id.register_submit).performClick();
        waitForDialog("Email is already registered");

        // The first sign-in screen is still alive, so it signs in with the account that was just
        // created.
        type(login, R.id.userEmailLoginTxtEdt, "rita@example.com");
        type(login, R.id.userPasswordLoginTxtEdt, "secret123");
        login.findViewById(R.id.email_login_button).performClick();
        started(PermissionSettingActivity.class);
        assertEquals("rita@example.com", UserPrefs.getEmail());
    }

    @Test
    public void passwordResetShowsTheServerErrorThenClosesOnSuccess() throws Exception {
        server.createAccount("paul@example.com", "secret123", false);
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        login.findViewById(R.id.userForgotPasswordTxtView).performClick();
        ForgotPasswordActivity reset = Robolectric.buildActivity(ForgotPasswordActivity.class, started(ForgotPasswordActivity.class)).setup().get();
        screenshot(reset, "password-reset");
        type(reset, R.id.forgot_password_email, "nobody@example.com");
        reset.findViewById(R.id.forgot_password_submit).performClick();
        // With an unknown email the server's error dialog appears and the screen stays open.
        waitForDialog("Email not found");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(reset.isFinishing());
        type(reset, R.id.forgot_password_email, "paul@example.com");
        reset.findViewById(R.id.forgot_password_submit).performClick();
        waitForDialog(reset.getString(R.string.forgot_password_success));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(reset.isFinishing());
    }

    @Test
    public void expiredSessionSignsInAgainOnTheWebPage() throws Exception {
        server.createAccount("sara@example.com", "secret123", false);
        signedIn("sara@example.com");
        String expired = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        // The session is expired only after its token has been stored, so the app still holds a
        // token the server now rejects.
        server.expireSessions("sara@example.com");
        FoboMainActivity main = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        main.logout();   // as the app's handlers of a rejected token do
        waitForDialog(main.getString(R.string.session_expired));
        press(DialogInterface.BUTTON_POSITIVE);

        LoginActivity web = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().get();
        // LoginActivity is expected to stay open while signed out; any other screen would close
        // itself.
        assertFalse(web.isFinishing());   // the signed-out check of every screen lets this one through
        // A connectivity change is sent to the screen before its loaded page is checked.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        WebView view = web.findViewById(R.id.wv_login);
        ShadowWebView page = shadowOf(view);
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith(server.url() + "/login?mobile="));
        // The person signs in on the web form; the page that follows goes through the app's bridge.
        String signedInPage = http("POST", "/login", "email=sara%40example.com&password=secret123");
        // Robolectric's WebView runs no pages, so the test calls the client's page-finished hook
        // itself and passes the page HTML to the bridge by hand.
        page.getWebViewClient().onPageFinished(view, server.url() + "/login");
        Object bridge = page.getJavascriptInterface("HtmlViewer");
        // Reflection reaches showHTML whatever its visibility, and setAccessible permits the call.
        Method showHtml = bridge.getClass().getDeclaredMethod("showHTML", String.class);
        showHtml.setAccessible(true);
        showHtml.invoke(bridge, signedInPage);
        started(FoboMainActivity.class);
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        // A token different from the expired one shows that the web sign-in stored a new session.
        assertNotEquals(expired, token);
        assertTrue(http("GET", "/v1/user?token=" + token, null).contains("\"email\":\"sara@example.com\""));
    }

    @Test
    public void permissionScreenAllowsEachRowThenContinuesToMainScreen() throws Exception {
        // Scan-always is switched off so the Wi-Fi scan row starts at its allow button.
        shadowOf(app().getSystemService(WifiManager.class)).setIsScanAlwaysAvailable(false);
        ActivityController<PermissionSettingActivity> c = Robolectric.buildActivity(PermissionSettingActivity.class,
                new Intent(app(), PermissionSettingActivity.class).putExtra("isFirstTime", true)).setup();
        PermissionSettingActivity screen = c.get();
        screenshot(screen, "permissions-first-time");
        int[] rows = {R.id.b_notification, R.id.b_bluetooth, R.id.b_location, R.id.b_camera, R.id.b_battery,
                R.id.b_alarm, R.id.b_wifi_scan, R.id.b_storage};
        for (int row : rows) {
            Button allow = screen.findViewById(row);
            assertEquals(screen.getString(R.string.permission_allow_button), allow.getText().toString());
            allow.performClick();
            // One row can open several screens in turn, so they are answered until none is left.
            while (answer(c) != null) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The row's resource name is the failure message, so a failing row is named in the
            // report.
            assertEquals(screen.getResources().getResourceEntryName(row), screen.getString(R.string.granted), allow.getText().toString());
        }
        screen.findViewById(R.id.b_crash_analytic).performClick();
        waitForDialog(screen.getString(R.string.settingsTextCrashAnalytics));
        // The negative answer records that the question was asked but turns crash analytics off.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(FoboApplication.instance.getBooleanPreference("CRASH_ANALYTIC_PERMISSION", false));
        assertFalse(FoboApplication.instance.getBooleanPreference("CRASH_ANALYTIC", true));
        screenshot(screen, "permissions-granted");
        screen.findViewById(R.id.b_continue).performClick();
        started(FoboMainActivity.class);
        assertTrue(FoboApplication.instance.getBooleanPreference("PERMISSION_SETTING_DONE", false));

        // From Profile, with the camera taken back: continuing names it and goes back.
        shadowOf(app()).denyPermissions(android.Manifest.permission.CAMERA);
        PermissionSettingActivity later = Robolectric.buildActivity(PermissionSettingActivity.class,
                new Intent(app(), PermissionSettingActivity.class).putExtra("isFirstTime", false)).setup().get();
        later.findViewById(R.id.b_continue).performClick();
        waitForDialog("\"" + later.getString(R.string.permission_camera_title) + "\"");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(later.isFinishing());
        // The done flag is cleared because a permission is missing again.
        assertFalse(FoboApplication.instance.getBooleanPreference("PERMISSION_SETTING_DONE", true));
    }

    @Test
    public void mainScreenAsksEachPermissionInTurnThenRunsThePostPermissionChecks() throws Exception {
        server.createAccount("carl@example.com", "secret123", false);
        server.addVehicle("carl@example.com", "C4BE84000009", "Van");
        signedIn("carl@example.com");
        // Wi-Fi scanning and location are off, so the chain must ask for both.
        shadowOf(app().getSystemService(WifiManager.class)).setIsScanAlwaysAvailable(false);
        shadowOf(app().getSystemService(LocationManager.class)).setLocationEnabled(false);
        ActivityController<FoboMainActivity> c = Robolectric.buildActivity(FoboMainActivity.class).setup();
        FoboMainActivity main = c.get();
        List<String> asked = new ArrayList<>();
        // The cap of 30 steps ends a chain that keeps asking, and the loop fails instead of
        // spinning forever.
        while (!FoboBaseActivity.permissionChecksPassed && asked.size() < 30) {
            shadowOf(Looper.getMainLooper()).idle();
            String prompt = dialogText();
            // A rationale dialog is accepted when one shows; otherwise the screen the app opened
            // is answered.
            if (!prompt.isEmpty()) {
                asked.add(prompt);
                press(DialogInterface.BUTTON_POSITIVE);
            } else {
                String screen = answer(c);
                if (screen == null) {
                    fail("the chain stopped after " + asked);
                }
                asked.add(screen);
            }
        }
        // The exact order matters, because each prompt is asked only after the previous one has
        // been answered.
        assertEquals(Arrays.asList(
                main.getString(R.string.permission_storage), "[android.permission.READ_MEDIA_IMAGES]",
                main.getString(R.string.permission_message), "[android.permission.ACCESS_FINE_LOCATION]",
                main.getString(R.string.permission_location_rationale), "[android.permission.ACCESS_BACKGROUND_LOCATION]",
                WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE, main.getString(R.string.crash_message),
                main.getString(R.string.permission_bluetoothScan_rationale2), "[android.permission.BLUETOOTH_SCAN]",
                main.getString(R.string.permission_bluetoothConnect_rationale), "[android.permission.BLUETOOTH_CONNECT]",
                main.getString(R.string.permission_notification_rationale), "[android.permission.POST_NOTIFICATIONS]",
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, main.getString(R.string.location_settings_warning),
                Settings.ACTION_LOCATION_SOURCE_SETTINGS, BluetoothAdapter.ACTION_REQUEST_ENABLE), asked);
        // Once the checks pass, the service is started and a Bluetooth LE scan is registered.
        assertEquals(FoboService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // Then the checks after the permissions: token, advert, migration, version, units, firmware.
        waitForDialog(main.getString(R.string.measurement_unit_title));
        // PSI and Fahrenheit are chosen here, and the server is expected to store both as unit
        // code 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_psi).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_fahrenheit).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The wait ends once all three firmware files have been downloaded into the app's external
        // files folder.
        waitFor(() -> Arrays.asList(app().getExternalFilesDir(null).list())
                .containsAll(Arrays.asList("FBMSSR_R01.03.05.bin", "MLXAPP_R01.03.05.bin", "MLXAPP_R05.03.05.bin")));
        String me = http("GET", "/v1/user?token=" + FoboApplication.instance.getStringPreference("APP_TOKEN", ""), null);
        assertTrue(me, me.contains("\"pressureUnit\":2") && me.contains("\"temperatureUnit\":2"));
    }
}
