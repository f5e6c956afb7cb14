/*
 * Exercises the settings screen one job per test. Each test signs in through the screens, builds
 * ProfileActivity, clicks its controls and confirms the dialogs that follow. It then checks the
 * stored preferences, the intents the app started, the stub server's state and the resulting
 * screens, and saves screenshots along the way. The two private helpers keep the activity build
 * and the string preference read short. Static state that outlives a test, the global night mode,
 * is reset by the test that changes it.
 */
package my.com.valletra.fobotire2;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.zip.ZipInputStream;

import app.dialog.FlagPickerDialog;
import app.dialog.ImageMessageDialog;
import app.dialog.RingtoneDialog;
import app.dialog.ThemeColorDialog;
import app.dialog.TitledMessageDialog;
import app.document.MileageHelper;
import app.document.UserPrefs;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.activities.NewLoginActivity;
import my.com.valletra.fobotire2.activities.PermissionSettingActivity;
import my.com.valletra.fobotire2.activities.ProfileActivity;
import my.com.valletra.fobotire2.services.OverlayService;

/** The settings screen's jobs, from a signed-in start against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends SettingsTestBase {

    private static ProfileActivity openProfile() {
        // setup() drives the activity through create, start and resume, so its views are laid out
        // and its click handlers attached before any performClick.
        return Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    private static String pref(String key) {
        // A missing key reads as null, so callers write "psi".equals(pref(...)) to stay null-safe
        // while polling.
        return app().getStringPreference(key, null);
    }

    @Test
    public void pressureUnitChangeShowsOnTheTyrePage() throws Exception {
        signInThroughScreen("units@example.com");
        server.addVehicle("units@example.com", "AP0001", "Family car", "11:22:33:44:55:01", "11:22:33:44:55:02", "11:22:33:44:55:03", "11:22:33:44:55:04");
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.psiButton).performClick();
        confirm(BUTTON_POSITIVE);
        // The unit is polled for, not asserted at once, so a change that is saved later still
        // passes.
        waitFor(() -> "psi".equals(pref("PRESSURE_UNIT")));
        // Switching pressure to psi must leave the temperature unit as celsius.
        assertEquals("celsius", pref("TEMP_UNIT"));
        assertTrue(app().getBooleanPreference("CONVERT_PRESSURE_SETTING", false));
        assertTrue(server.takePushMessages("units@example.com").contains("up001"));
        screenshot(profile, "profile-units");

        TextView frontRight = firstVehiclePage().findViewById(R.id.tv_preview_pressure_fr);
        waitFor(() -> frontRight.getText().length() > 0);
        // 220 kPa × 0.145038 is 31.908 psi, which the page shows to one decimal as "31.9".
        assertEquals("31.9", frontRight.getText().toString());   // 220 kPa
    }

    @Test
    public void switchesStoreTheirSettingsAndStartTheirServices() throws Exception {
        signInThroughScreen("switches@example.com");
        ShadowSettings.setCanDrawOverlays(true);
        // Location permission is granted and location switched on before the screen is built.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        server.addVehicle("switches@example.com", "AP0002", "Van");
        firstVehiclePage();
        // The controller is kept because night mode recreates the activity. controller.get() then
        // returns a new instance, which the wait further down relies on.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();

        profile.findViewById(R.id.overlayAlertSC).performClick();
        assertEquals(OverlayService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        profile.findViewById(R.id.gaugePressureSC).performClick();
        confirm(BUTTON_POSITIVE);
        assertTrue(app().getBooleanPreference("GAUGE_PRESSURE", false));
        profile.findViewById(R.id.mileageSC).performClick();
        confirm(BUTTON_POSITIVE);
        assertTrue(app().getBooleanPreference("MILEAGE_CHECKING", false));
        assertTrue(MileageHelper.tracking);
        // The distance unit group is shown once mileage checking is on. Clicking altitudeButton
        // must then store "mile".
        assertEquals(View.VISIBLE, profile.findViewById(R.id.distanceUnitGroup).getVisibility());
        profile.findViewById(R.id.altitudeButton).performClick();
        assertEquals("mile", pref("DISTANCE_UNIT"));
        profile.findViewById(R.id.runningScreenSC).performClick();
        profile.findViewById(R.id.cloudCrashReportSC).performClick();
        profile.findViewById(R.id.bleAutoStopSwitch).performClick();
        // All three switches start unset, and the fallback of false means each one must have been
        // written true.
        assertTrue(app().getBooleanPreference("IS_KEEP_SCREEN_ON", false) && app().getBooleanPreference("CRASH_ANALYTIC", false)
                && app().getBooleanPreference("BLUETOOTH_AUTO_STOP", false));
        // The first shot is the root layout's second child, and the second shot is that child's
        // first child.
        screenshot(((android.view.ViewGroup) profile.findViewById(R.id.root_layout)).getChildAt(1), "profile-switches");
        screenshot(((android.view.ViewGroup) ((android.view.ViewGroup) profile.findViewById(R.id.root_layout)).getChildAt(1)).getChildAt(0), "profile-all");

        profile.findViewById(R.id.nightModeSC).performClick();
        assertTrue(app().getBooleanPreference("NIGHT_MODE", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        waitFor(() -> controller.get() != profile);   // recreated in the night theme
        TypedValue background = new TypedValue();
        controller.get().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        // A luminance below 0.2 is taken as proof that the recreated activity's background comes
        // from a dark theme.
        assertTrue(Color.luminance(background.data) < 0.2f);
        // The default night mode is static and process-wide, so it is put back to NO to keep later
        // tests in the day theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Test
    public void ringtoneThemeAndCountryAreChosenInTheirDialogs() throws Exception {
        signInThroughScreen("looks@example.com");
        ProfileActivity profile = openProfile();

        profile.findViewById(R.id.ringtoneRL).performClick();
        RingtoneDialog ringtones = (RingtoneDialog) dialog(RingtoneDialog.class);
        RadioGroup group = ringtones.getDialog().findViewById(R.id.radiogroup);
        // Picking the second radio child must store "Space". The label on the profile then equals
        // that button's text.
        group.getChildAt(1).performClick();
        screenshot(ringtones.getDialog().getWindow().getDecorView(), "profile-ringtone-dialog");
        ringtones.getDialog().findViewById(R.id.button_save).performClick();
        assertEquals("Space", pref("RINGTONE"));
        assertEquals(((RadioButton) group.getChildAt(1)).getText(), ((TextView) profile.findViewById(R.id.ringtoneTV)).getText());

        profile.findViewById(R.id.countryRL).performClick();
        FlagPickerDialog flags = (FlagPickerDialog) dialog(FlagPickerDialog.class);
        RecyclerView countries = flags.getDialog().findViewById(R.id.country_list);
        // The wait is for more than two rows so that getChildAt(2) exists when it is clicked.
        waitFor(() -> countries.getChildCount() > 2);
        screenshot(flags.getDialog().getWindow().getDecorView(), "profile-country-dialog");
        countries.getChildAt(2).performClick();   // Malaysia
        flags.getDialog().findViewById(R.id.confirm_button).performClick();
        // Confirming the country must bring up a titled message dialog before the stored value is
        // checked.
        dialog(TitledMessageDialog.class);
        waitFor(() -> "Malaysia".equals(pref("PREFERENCE_COUNTRY_USER")));   // read back from the server
        assertEquals("Malaysia", ((TextView) profile.findViewById(R.id.countryNameTV)).getText().toString());

        profile.findViewById(R.id.themeColourRL).performClick();
        ThemeColorDialog themes = (ThemeColorDialog) dialog(ThemeColorDialog.class);
        themes.getDialog().findViewById(R.id.bn_black).performClick();
        screenshot(themes.getDialog().getWindow().getDecorView(), "profile-theme-dialog");
        themes.getDialog().findViewById(R.id.bn_ok).performClick();
        // Tapping bn_black then OK stores theme id 1.
        assertEquals(1, app().getIntPreference("THEME_COLOUR_ID", 0));
        Intent restarted;
        // Started intents are drained until the one for ProfileActivity, so any earlier starts are
        // skipped. The loop also stops when nothing is left.
        do {
            restarted = nextStarted();
        } while (restarted != null && !ProfileActivity.class.getName().equals(restarted.getComponent().getClassName()));
        ProfileActivity themed = Robolectric.buildActivity(ProfileActivity.class, restarted).setup().get();
        TypedValue primary = new TypedValue();
        themed.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        assertEquals(0xFF2E7D32, primary.data);   // Theme.Green
        screenshot(themed, "profile-themed");
        themed.findViewById(R.id.themeColourRL).performClick();   // OK with no colour tapped keeps the theme
        ((ThemeColorDialog) dialog(ThemeColorDialog.class)).getDialog().findViewById(R.id.bn_ok).performClick();
        assertEquals(1, app().getIntPreference("THEME_COLOUR_ID", 0));
    }

    @Test
    public void sendLogOffersTheZippedLogToAnEmailAppAndClearDataDeletesIt() throws Exception {
        signInThroughScreen("logs@example.com");
        // The log is written in the app's external files directory, the same one where the zip is
        // looked for below.
        File log = new File(app().getExternalFilesDir(null), "midget_log.csv");
        try (FileWriter out = new FileWriter(log)) {
            out.write("time,event\n1700000000,scan\n");
        }
        ProfileActivity profile = openProfile();

        profile.findViewById(R.id.btn_upload_midget_log).performClick();
        // The send button starts a chooser that wraps an ACTION_SEND_MULTIPLE email intent. The
        // signed-in address is its first recipient.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("logs@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The first stream is a content Uri whose authority is the package name and whose last
        // segment is the zip's name.
        Uri zip = email.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("my.com.valletra.fobotire2", zip.getAuthority());
        assertEquals("midgetLog.zip", zip.getLastPathSegment());
        // The zip is opened from disk to check that its first entry is the log file written above.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(app().getExternalFilesDir(null), "midgetLog.zip")))) {
            assertEquals("midget_log.csv", in.getNextEntry().getName());
        }

        profile.findViewById(R.id.btn_clear_all_data).performClick();
        confirm(BUTTON_POSITIVE);
        // After clear all data is confirmed, the log file written at the start must be gone.
        assertFalse(log.exists());
    }

    @Test
    public void logOutClearsTheSessionAndOpensSignIn() {
        signInThroughScreen("leaving@example.com");
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.logoutBtn).performClick();
        confirm(BUTTON_POSITIVE);
        Intent next = nextStarted();
        assertEquals(NewLoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(UserPrefs.isUserSignedIn());
        // The "" fallback means a removed token and an emptied one both pass.
        assertEquals("", app().getStringPreference("APP_TOKEN", ""));
        // Signing out must also finish the profile screen, not only open the sign-in screen.
        assertTrue(profile.isFinishing());
    }

    @Test
    public void deactivateNeedsNoVehiclesThenDeletesTheAccount() throws Exception {
        signInThroughScreen("gone@example.com");
        server.addVehicle("gone@example.com", "AP0003", "Old car");
        firstVehiclePage();
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.btn_deactivate_account).performClick();
        dialog(app.dialog.MessageDialog.class);   // the vehicles must go first
        InCar.getIncarList().clear();               // as after releasing them

        profile.findViewById(R.id.btn_deactivate_account).performClick();
        confirm(BUTTON_POSITIVE);
        // After the confirmation, a titled message dialog must appear. Creating the same address
        // again afterwards only succeeds if the server no longer holds it.
        TitledMessageDialog done = (TitledMessageDialog) dialog(TitledMessageDialog.class);
        screenshot(done.getDialog().getWindow().getDecorView(), "profile-deactivated");
        server.createAccount("gone@example.com", "new-password", false);   // the address is free again
    }

    @Test
    public void linksOpenTheBrowserFeatureInfoAndPermissionSettings() {
        signInThroughScreen("links@example.com");
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.btn_open_privacy_policy).performClick();
        Intent web = nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The browser intent's data must be exactly the privacy_policy string resource.
        assertEquals(profile.getString(R.string.privacy_policy), web.getDataString());

        profile.findViewById(R.id.gaugePressureF).performClick();
        ImageMessageDialog info = (ImageMessageDialog) dialog(ImageMessageDialog.class);
        // The info icon's dialog must show the des_gauge_pressure text.
        assertEquals(profile.getString(R.string.des_gauge_pressure), ((TextView) info.getDialog().findViewById(R.id.tv_message)).getText().toString());

        profile.findViewById(R.id.btn_open_permission_setting).performClick();
        Intent settings = nextStarted();
        assertEquals(PermissionSettingActivity.class.getName(), settings.getComponent().getClassName());
        // The default of true means the extra must be present and false, which marks this as a
        // visit from settings rather than a first run.
        assertFalse(settings.getBooleanExtra("isFirstTime", true));
    }
}
