/*
 * Settings screen that loads stored preferences into switches, unit pickers and labels, and
 * handles taps through onClick or a per-switch listener. Enabling gauge pressure or mileage runs
 * as a chain: the switch handler checks location permission, handleLocationToggle checks that a
 * location provider is on, and a confirm dialog stores the preference only on OK; the helper
 * listener classes cover the case where providers are off. Pressure and temperature taps go
 * through changeUnits, which stores units locally only after DocumentHelper reports a successful
 * save. CURRENT_PRESSURE_UNIT holds the last saved pressure unit for confirm and revert. Logout,
 * deactivation, log clearing and log e-mailing also start here.
 */
package my.com.valletra.fobotire2.activities;

import app.dialog.FlagPickerDialog;
import app.dialog.RingtoneDialog;
import app.dialog.ThemeColorDialog;

import app.document.ApiClient;
import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.CrashReporter;
import app.document.CrashReportHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.LocationHelper;
import app.document.MileageHelper;
import app.document.AlertUtils;
import app.document.PermissionCheckingHelper;
import app.document.ReminderHelper;
import app.document.ToastHelper;
import app.document.UnitConverter;
import app.document.UserPrefs;

import com.facebook.login.LoginManager;

import android.Manifest;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.addisonelliott.segmentedbutton.SegmentedButton;
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.Service;
import my.com.valletra.fobotire2.models.TimeLog;
import my.com.valletra.fobotire2.services.OverlayService;

public class ProfileActivity extends FoboBaseActivity implements View.OnClickListener, FlagPickerDialog.FlagSelectionListener {

    /**
     * Package-private, unlike the other views, so that LocationSettingsTask and RevertSwitchTask
     * can uncheck them. Calling setChecked with a value that differs from the current state fires
     * the listener attached in onCreate, and several flows rely on that listener to store the off
     * state.
     */
    SwitchCompat gaugePressureSwitch, mileageSwitch;
    /**
     * Each pressure and temperature segment is wired to onClick, which turns the tap into a
     * changeUnits call. kilometreButton and altitudeUnitButton only write DISTANCE_UNIT locally.
     */
    private SegmentedButton kpaButton, psiButton, barButton, kscButton, celsiusButton, fahrenheitButton, kilometreButton, altitudeUnitButton;
    private ImageView countryFlag, themeColourImage;
    private RelativeLayout countryLayout, mileageSettingsLayout;
    /**
     * The positions hard-coded in refreshUnitSelection and revertPressureSelection assume the
     * segment order of the layout, so they must change together with it.
     */
    private SegmentedButtonGroup pressureUnitGroup, temperatureUnitGroup, distanceUnitGroup;
    /**
     * Built in onStart only when SIGN_IN_METHOD is 0. Logout calls signOut on it under the same
     * test, so the client exists whenever that branch runs after onStart.
     */
    private GoogleSignInClient googleSignInClient;
    private String logTag = "ProfileActivity";
    private TextView themeText, countryText, ringtoneText;
    /**
     * Filled from the package versionName in onCreate. It is shown on screen and copied into the
     * feedback e-mail body, and it stays empty if the package lookup throws.
     */
    private String appVersion = "";


    /**
     * Asks only for fine location, with request code 91; the platform delivers the answer to the
     * activity's permission-result callback. Any exception is sent to CrashReporter, but only
     * while a current activity exists, and the report callbacks ignore the outcome.
     */
    private void requestLocationPermission() {
        try {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, 91);
        } catch (Exception e) {
            if (FoboApplication.instance.getCurrentActivity() != null) {
                CrashReporter.reportCrash(FoboApplication.instance.getCurrentActivity(), "SettingsFragment", "showLocationDialog", e.getMessage(), new CrashReporter.CrashLogCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onNoInternetConnection() {

                    }

                    @Override
                    public void onNotAllowToSendInternalCrashLog() {

                    }
                });
            }
        }
    }

    /**
     * Always dismisses the loading dialog first. On success an info dialog shows the message. On
     * failure a confirm dialog offers a retry button that runs deactivateAccount again, so the
     * user can retry without leaving the screen. Both dialogs attach to the application's current
     * activity, which is not necessarily this one.
     */
    private void showDeactivateResult(String message, boolean isSuccessful) {
        DialogManager.dismissLoadingDialog();

        // The error title is read up front but only the failure branch uses it.
        final String alertDialogTitle = ProfileActivity.this.getString(R.string.title_error);
        if (isSuccessful) {
            final String alertDialogTitleSuccess = ProfileActivity.this.getString(R.string.title_info);
            DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), alertDialogTitleSuccess, message, null);
        } else {
            String tryAgainMessage = ProfileActivity.this.getString(R.string.button_try_again);
            String cancelMessage = ProfileActivity.this.getString(R.string.button_cancel);
            DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), alertDialogTitle, message, tryAgainMessage, cancelMessage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The retry starts a fresh deactivateAccount call, which shows its own loading
                    // dialog again.
                    ProfileActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deactivateAccount();
                        }
                    });
                }
            }, null);
        }
    }

    /**
     * Maps the stored RINGTONE name to a localized label. Each test strips all whitespace and
     * ignores case, so "Buzzer Alert" becomes "BuzzerAlert" and matches buzzeralert. A missing
     * preference reads as "Emergency". Any value that matches none of the four names falls through
     * to the whistle label. Exceptions are reported to CrashReporter and do not reach the caller.
     */
    private void updateRingtoneLabel() {
        try {
            if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").replaceAll("\\s+","").equalsIgnoreCase("emergency")) {
                ringtoneText.setText(FoboApplication.instance.getString(R.string.ring_emergency));
            } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").replaceAll("\\s+","").equalsIgnoreCase("space")) {
                ringtoneText.setText(FoboApplication.instance.getString(R.string.ring_space));
            } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").replaceAll("\\s+","").equalsIgnoreCase("buzzeralert")) {
                ringtoneText.setText(FoboApplication.instance.getString(R.string.title_buzzer_alert));
            } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").replaceAll("\\s+","").equalsIgnoreCase("buzzerloud")) {
                ringtoneText.setText(FoboApplication.instance.getString(R.string.title_buzzer_loud));
            } else {
                ringtoneText.setText(FoboApplication.instance.getString(R.string.ring_whistle));
            }
        } catch (Exception e) {
            CrashReporter.reportCrash(this, "ProfileActivity", "updateRingTone", e.getMessage(), new CrashReporter.CrashLogCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {

                }

                @Override
                public void onNoInternetConnection() {

                }

                @Override
                public void onNotAllowToSendInternalCrashLog() {

                }
            });
        }
    }

    /**
     * The label shows the stored THEME_COLOUR name and defaults to the green-theme string. The
     * swatch tint follows THEME_COLOUR_ID: 1 gives orange, 2 gives the fobo_white colour, and 0 or
     * any other id gives the default theme colour. The theme dialog callback in onClick writes
     * both preferences together before calling this.
     */
    private void updateThemeColourLabel() {
        themeText.setText(FoboApplication.instance.getStringPreference("THEME_COLOUR", getString(R.string.green_theme)));

        switch (FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0)) {
            case 1:
                themeColourImage.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.fobo_orange)));
                break;
            case 2:
                themeColourImage.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.fobo_white)));
                break;
            default:
                themeColourImage.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.fobo_theme)));
                break;
        }
    }

    /**
     * Package-visible so that LocationSettingsTask can call it. Opens the system location settings
     * with request code 93, on top of this activity, so backing out of settings returns here.
     */
    final void requestLocationSourceSettings() {
        startActivityForResult(
                new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 93
        );
    }

    /**
     * Second step, reached only after location permission is confirmed; gaugePressure selects
     * which feature is being enabled. With a provider enabled, a confirm dialog explains the
     * feature, only its OK writes the preference, and cancel unchecks the switch. With both
     * providers off, the error dialog offers the settings screen or cancel, and both choices turn
     * the switch back off through the helper listener classes.
     */
    private void handleLocationToggle(boolean gaugePressure)
    {
        if (isLocationEnabled(this))
        {
            if (gaugePressure)
            {
                DialogManager.showConfirmDialog(this,
                        getString(R.string._information), getString(R.string.entered_fourth_message),
                        getString(R.string.button_ok), getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The preference is written before the helper is rebuilt, so the
                                // new LocationHelper is created while GAUGE_PRESSURE is already
                                // true. Current updates are stopped first, so the old and new
                                // helpers are not both feeding updates.
                                FoboApplication.instance.putBooleanPreference("GAUGE_PRESSURE", true);

                                LocationHelper.stopLocationUpdates();
                                new LocationHelper(ProfileActivity.this);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Unchecking re-enters the gauge listener's off branch, which
                                // stores GAUGE_PRESSURE as false.
                                gaugePressureSwitch.setChecked(false);
                            }
                        });
            }
            else
            {
                DialogManager.showConfirmDialog(this,
                        getString(R.string._information), getString(R.string.mileage_message),
                        getString(R.string.button_ok), getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                FoboApplication.instance.putBooleanPreference("MILEAGE_CHECKING", true);

                                // GPS starts only when at least one InCar entry exists. With none,
                                // the preference is still stored and the section shown, but GPS is
                                // not started here.
                                if (!InCar.listby().isEmpty())
                                {
                                    MileageHelper.startGps(FoboApplication.instance);
                                }
                                setMileageSectionVisible(true);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Unchecking also re-enters the mileage listener's off branch,
                                // which stores false, stops GPS and hides the section.
                                mileageSwitch.setChecked(false);
                                setMileageSectionVisible(false);
                            }
                        });
            }
        } else {
            // Location services are turned off
            DialogManager.showConfirmDialog(this,
                    getString(R.string.title_error), getString(R.string.message_on_denial_of_permission),
                    getString(R.string.open_settings), getString(R.string.button_cancel),
                    new LocationSettingsClickListener(this, gaugePressure), new RevertSwitchClickListener(this, gaugePressure));
        }
    }

    /**
     * Called by the mileage listener only when the switch turns on. With permission it moves on to
     * handleLocationToggle(false). Without it, unchecking re-enters the listener's off branch, so
     * the preference, GPS and section are reset there as well as by the explicit calls below. The
     * mileage-specific permission rationale is then shown.
     */
    private void onMileageSwitched() {
        if (PermissionCheckingHelper.hasLocationPermission(this)) {

            handleLocationToggle(false);
        } else {
            mileageSwitch.setChecked(false);
            FoboApplication.instance.putBooleanPreference("MILEAGE_CHECKING", false);
            MileageHelper.stopGps();

            showLocationPermissionPrompt(false);

            setMileageSectionVisible(false);
        }
    }

    /**
     * Same gate for gauge pressure. There is no GPS or section to tear down, and unchecking
     * re-enters the gauge listener, which also stores GAUGE_PRESSURE as false before the gauge
     * rationale appears.
     */
    private void onGaugePressureSwitched() {
        if (PermissionCheckingHelper.hasLocationPermission(this)) {

            handleLocationToggle(true);
        } else {
            gaugePressureSwitch.setChecked(false);
            FoboApplication.instance.putBooleanPreference("GAUGE_PRESSURE", false);

            showLocationPermissionPrompt(true);
        }
    }

    /**
     * Package-visible for the helper tasks. The mileage settings block and the distance unit group
     * are always shown or hidden together, and GONE removes them from the layout instead of
     * leaving blank space.
     */
    final void setMileageSectionVisible(boolean isVisible) {
        if (isVisible) {
            mileageSettingsLayout.setVisibility(View.VISIBLE);
            distanceUnitGroup.setVisibility(View.VISIBLE);
        } else {
            mileageSettingsLayout.setVisibility(View.GONE);
            distanceUnitGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Used by zipAndSendLogs when zipping fails. It clears any loading dialog before showing the
     * error on the current activity.
     */
    private void showErrorDialog(String errorMessage) {
        DialogManager.dismissLoadingDialog();
        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.title_error), errorMessage, null);
    }

    /**
     * Tries the named browser package first. If that package is not installed, startActivity
     * throws ActivityNotFoundException, and the intent is resent with no package so the system can
     * choose any app that views the URL.
     */
    private void openUrlInChrome(String url) {
        ApiClient.prepareDefault(FoboApplication.instance.getApplicationContext());

        Uri webAddress = Uri.parse(url);
        Intent chromeNew = new Intent(Intent.ACTION_VIEW, webAddress);
        chromeNew.setPackage("com.android.chrome");
        try {
            startActivity(chromeNew);
        } catch (ActivityNotFoundException ex) {
            chromeNew.setPackage(null);
            startActivity(chromeNew);
        }
    }

    /**
     * Shows a rationale before the system permission request. The text is the generic rationale
     * unless FoboBaseActivity.isSOrLater() returns true; in that case isForGaugePressure picks a
     * gauge-specific or mileage-specific message. Only Continue goes on to
     * requestLocationPermission, and cancel just closes the dialog. Failures are reported to
     * CrashReporter.
     */
    private void showLocationPermissionPrompt(boolean isForGaugePressure) {
        try {
            String message = getString(R.string.location_rationale_new);
            if (FoboBaseActivity.isSOrLater()) {
                if (isForGaugePressure) {
                    message = getString(R.string.location_rationale_new_gauge_5);
                } else {
                    message = getString(R.string.location_rationale_new_mileage_5);
                }
            }

            DialogManager.showConfirmDialog(this,
                    getString(R.string.title_error), message,
                    getString(R.string.button_continue), getString(R.string.button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            DialogManager.dismissConfirmDialog();
                            requestLocationPermission();
                        }
                    }, null);

        } catch (Exception e) {
            CrashReporter.reportCrash(this, "SettingsFragment", "grantLocationPermission", e.getMessage(), new CrashReporter.CrashLogCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {

                }

                @Override
                public void onNoInternetConnection() {

                }

                @Override
                public void onNotAllowToSendInternalCrashLog() {

                }
            });
        }
    }

    /*
     * Function to check if the location providers are enabled in the used device
     * @return true if enabled otherwise false
     * */
    private boolean isLocationEnabled(Context context) {
        // If getSystemService returns null, both isProviderEnabled calls throw, the catches absorb
        // the errors, and the method returns false.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Each provider is queried in its own try, so an exception from one does not stop the
        // other from counting.
        boolean isGpsProviderEnabled = false;
        try {
            isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {

        }

        boolean isNetworkProviderEnabled = false;
        try {
            isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {

        }

        // Either provider is enough; for example, GPS off and network on gives true.
        return isGpsProviderEnabled || isNetworkProviderEnabled;
    }

    /**
     * Pads the root view by the combined system-bar and display-cutout insets so content sits
     * clear of them. Returning CONSUMED stops the insets from reaching child views, so none of
     * them pads a second time. The padded strip shows the root background colour set in onCreate.
     */
    private static final WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Deactivation is blocked while any InCar entry exists: with two cars saved, for example, only
     * the restricted warning appears and no request is sent. With none, a caution dialog must be
     * confirmed before deactivateAccount runs. The loading dialog is dismissed in both branches
     * before the next dialog opens.
     */
    private void confirmDeactivateAccount() {

        DialogManager.showLoadingDialog(ProfileActivity.this, getString(R.string.please_wait), getString(R.string.title_deactivating_account));

        if (InCar.listby().size() != 0) {
            DialogManager.dismissLoadingDialog();
            DialogManager.showAccountDeletionWarningDialog(ProfileActivity.this, getString(R.string.title_deactivate_account_restricted), null);
        } else {
            DialogManager.dismissLoadingDialog();
            DialogManager.showConfirmDialog(ProfileActivity.this, getString(R.string._information), getString(R.string.title_deactivate_account_caution),
                    getString(R.string.button_ok), getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            DialogManager.dismissConfirmDialog();
                            deactivateAccount();
                        }
                    }, null);
        }
    }

    /*
     * Function to refresh the selection of units with the used current units (to be called after a successful save)
     * */
    private void refreshUnitSelection() {
        // Each branch also copies the saved unit into CURRENT_PRESSURE_UNIT. The pressure buttons
        // compare against that value to decide whether to ask for confirmation. Comparisons are
        // case-sensitive, so any value other than exactly kpa, psi or bar is treated as ksc.
        if (FoboApplication.instance.getStringPreference("PRESSURE_UNIT", "kpa").equals("kpa")) {
            FoboApplication.instance.putStringPreference("CURRENT_PRESSURE_UNIT", "kpa");
            pressureUnitGroup.setPosition(0, false); // The index of kpa in pressureUnitGroup
        } else if (FoboApplication.instance.getStringPreference("PRESSURE_UNIT", "kpa").equals("psi")) {
            FoboApplication.instance.putStringPreference("CURRENT_PRESSURE_UNIT", "psi");
            pressureUnitGroup.setPosition(1, false); // The index of psi in pressureUnitGroup
        } else if (FoboApplication.instance.getStringPreference("PRESSURE_UNIT", "kpa").equals("bar")) {
            FoboApplication.instance.putStringPreference("CURRENT_PRESSURE_UNIT", "bar");
            pressureUnitGroup.setPosition(2, false); // The index of bar in pressureUnitGroup
        } else {
            FoboApplication.instance.putStringPreference("CURRENT_PRESSURE_UNIT", "ksc");
            pressureUnitGroup.setPosition(3, false); // The index of ksc in pressureUnitGroup
        }

        // Any TEMP_UNIT other than exactly celsius selects the fahrenheit position.
        if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius")) {
            temperatureUnitGroup.setPosition(0, false); // The index of celsius in temperatureUnitGroup
        } else {
            temperatureUnitGroup.setPosition(1, false); // The index of fahrenheit in temperatureUnitGroup
        }

        // Any DISTANCE_UNIT other than exactly km selects the mile position.
        if (FoboApplication.instance.getStringPreference("DISTANCE_UNIT", "km").equals("km")) {
            distanceUnitGroup.setPosition(0, false); // The index of km in distanceUnitGroup
        } else {
            distanceUnitGroup.setPosition(1, false); // The index of mile in distanceUnitGroup
        }
    }

    /*
     * Function to reset the selection of pressure units (to be called when no changes are saved)
     * */
    private void revertPressureSelection() {
        // Runs when the user cancels a pressure change, so the selector shows the last saved unit
        // again. A value outside the four known units leaves the selector where it is, because
        // there is no final else.
        if (FoboApplication.instance.getStringPreference("CURRENT_PRESSURE_UNIT", "kpa").equals("kpa")) {
            pressureUnitGroup.setPosition(0, false); // The index of kpa in pressureUnitGroup
        } else if (FoboApplication.instance.getStringPreference("CURRENT_PRESSURE_UNIT", "kpa").equals("psi")) {
            pressureUnitGroup.setPosition(1, false); // The index of psi in pressureUnitGroup
        } else if (FoboApplication.instance.getStringPreference("CURRENT_PRESSURE_UNIT", "kpa").equals("bar")) {
            pressureUnitGroup.setPosition(2, false); // The index of bar in pressureUnitGroup
        } else if (FoboApplication.instance.getStringPreference("CURRENT_PRESSURE_UNIT", "kpa").equals("ksc")) {
            pressureUnitGroup.setPosition(3, false); // The index of ksc in pressureUnitGroup
        }
    }

    /*
     * Function to:
     * 1. Send the new units to the server
     * 2. Save the new units locally only on a successful save and refresh the selection of units
     * 3. Reset the status of spare sensors that are not FT2 on a successful save
     * */
    private void changeUnits(String pressureUnit, String tempUnit, boolean shouldConvert) {

        // Both units are sent as indexes from UnitConverter.unitToIndex. PRESSURE_UNIT and
        // TEMP_UNIT change only in onSuccess, so an error, unauthorised or offline reply leaves
        // the stored units as they were.
        DocumentHelper.saveUserPreference(UnitConverter.unitToIndex(pressureUnit), UnitConverter.unitToIndex(tempUnit), new DocumentHelper.ResultCallback() {
            @Override
            public void onSuccess() {
                FoboApplication.instance.putStringPreference("PRESSURE_UNIT", pressureUnit);
                FoboApplication.instance.putStringPreference("TEMP_UNIT", tempUnit);

                for (Sensor savedSensor : Sensor.listby()) {
                    // check for tyre that are not empty
                    if (savedSensor != null && savedSensor.getBda() != null) {
                        // if chosen tyre is a spare and not FT2
                        if (savedSensor.getIsSpare() && !savedSensor.getType().equals("FT2")) {
                            // Each reset sensor gets status 2, a recomputed alert type and a
                            // last-seen timestamp one higher (1000 becomes 1001). It is written to
                            // the cache and then saved. If that save fails or finds no connection,
                            // storeSensorRepost keeps the sensor; success and unauthorised replies
                            // store nothing extra.
                            savedSensor.setStatus(2);
                            savedSensor.setAlertType(Sensor.checkAlertType(savedSensor));
                            savedSensor.setLastSeenTimestamp(savedSensor.getLastSeenTimestamp() + 1);
                            CacheMemoryHelper.storeSensor(savedSensor);

                            DocumentHelper.saveSensorDocument(savedSensor, false, new DocumentHelper.ResultCallback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(String error) {
                                    CacheMemoryHelper.storeSensorRepost(savedSensor);
                                }

                                @Override
                                public void onUnauthorized() {

                                }

                                @Override
                                public void onNoInternetConnection() {
                                    CacheMemoryHelper.storeSensorRepost(savedSensor);
                                }
                            });
                        }
                    }
                }

                // shouldConvert is true only when the user confirmed a move away from
                // CURRENT_PRESSURE_UNIT. This class sets CONVERT_PRESSURE_SETTING to true here and
                // never clears it.
                if (shouldConvert) {
                    FoboApplication.instance.putBooleanPreference("CONVERT_PRESSURE_SETTING", true);
                }
                // Refreshing last also copies the new PRESSURE_UNIT into CURRENT_PRESSURE_UNIT, so
                // the next pressure tap is compared with the unit just saved.
                ProfileActivity.this.refreshUnitSelection();
            }

            @Override
            public void onError(String error) {
                // An empty error text is replaced by the generic request-failed message before the
                // dialog is shown.
                if (error.isEmpty()) {
                    error = getString(R.string.message_request_failed);
                }
                DialogManager.showInfoWarningDialog(ProfileActivity.this, ProfileActivity.this.getString(R.string.title_request_failed), error, null);
            }

            @Override
            public void onUnauthorized() {
                // An unauthorised reply ends the session: BLE scanning and GPS stop, and logout
                // runs on the current activity cast to FoboBaseActivity. With no current activity,
                // nothing happens.
                if(FoboApplication.instance.getCurrentActivity() != null) {
                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BleUtils.stopScan();
                            MileageHelper.stopGps();
                            ((FoboBaseActivity)FoboApplication.instance.getCurrentActivity()).logout();
                        }
                    });
                }
            }

            @Override
            public void onNoInternetConnection() {
                String error = FoboApplication.instance.getString(R.string.message_check_wifi_data);
                DialogManager.showInfoWarningDialog(ProfileActivity.this, ProfileActivity.this.getString(R.string.title_request_failed), error, null);
            }
        });
    }

    private void sendFeedbackEmail(String userEmail) {
        // Attaches the zip built by zipAndSendLogs; if that zip is absent, only the empty-log
        // toast appears. Files are shared as content URIs from FileProvider with the package name
        // as authority. The mail goes to the user's own address, and the body lists e-mail, model,
        // OS major version and app version, then an empty comment line.
        File zipLog = new File(FoboApplication.instance.getExternalFilesDir(null), "midgetLog.zip");
        File errorLog = new File(FoboApplication.instance.getExternalFilesDir(null), "errorLog.zip");

        ArrayList<Uri> uris = new ArrayList<>();

        if (zipLog.exists()) {
            if (zipLog.exists()) {
                uris.add(FileProvider.getUriForFile(FoboApplication.instance, "my.com.valletra.fobotire2", zipLog));
            }
            // Staging builds also attach errorLog.zip, but only when that file exists.
            if (FoboApplication.isStagingBuild() && errorLog.exists()) {
                uris.add(FileProvider.getUriForFile(FoboApplication.instance, "my.com.valletra.fobotire2", errorLog));
            }

            String to[] = {userEmail};
            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // The read and write grant flags let the receiving app open the content URIs without
            // holding storage permission of its own.
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "FOBO Tire 2 Log File - Android");
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            int osVersion = 0;
            if (Objects.equals(Build.VERSION.CODENAME, "Baklava")) {
                osVersion = 16;
            } else {
                // Only the major part, as releases like "8.1.0" are not plain numbers
                osVersion = Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]);
            }

            // The dashed line separates the generated device details from the comment the user
            // types after them.
            StringBuffer sb = new StringBuffer()
                    .append("Email" + ": " + userEmail + "\n")
                    .append("Model" + ": " + getDeviceName() + "\n")
                    .append("Os version" + ": " + "Android" + " " + osVersion + "\n")
                    .append("App version" + ": " + appVersion + "\n")
                    .append("Comment" + ": " + "\n")
                    .append("------------------------------------------" + "\n");
            emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

            // The message/rfc822 type narrows the chooser to apps that handle e-mail messages.
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, "Send feedback"));
        } else {
            ToastHelper.showToast(this, getString(R.string.error_empty_log), false);
        }
    }

    /*
     * Function to load the passed in country flag into the relative UI elements
     * */
    private void loadCountryFlag(String selectedCountry) {
        String myUri = selectedCountry;
        Context ctx = countryFlag.getContext();
        // The drawable name is the country name in lower case, with spaces, commas, apostrophes,
        // parentheses, hyphens and a few accented letters turned into underscores; for example
        // "Côte d'Ivoire" becomes "c_te_d_ivoire". getIdentifier returns 0 when no drawable has
        // that name.
        int resId = ctx.getResources().getIdentifier(myUri.toLowerCase().replaceAll("[ ,'()ôãéí-]", "_"), "drawable", ctx.getPackageName());
        // Only a found flag updates the country text. The fallback branch changes the image alone.
        if (resId != 0) {
            countryFlag.setImageResource(resId);
            countryText.setText(selectedCountry);
        } else {
            // Fall back to the default flag when the country's flag is not found in the resources
            countryFlag.setImageResource(R.drawable.ic_fobo_flag_be_nl);
        }
    }

    /**
     * Writes each listed file into midgetLog.zip in the app's external files directory, as an
     * entry named after the file alone, copying 4096 bytes at a time. A missing input or a write
     * error shows the exception message, or the zip-failed text when the message is empty.
     */
    public void zipAndSendLogs(List<String> fileList, final String email) {
        String zipFile = new File(FoboApplication.instance.getExternalFilesDir(null), "midgetLog.zip").getAbsolutePath();

        File targetZipFile = new File(zipFile);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(targetZipFile);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));

            for (String filePath : fileList) {
                // Entries in fileList are names relative to the external files directory, not
                // absolute paths; sendMidgetLog passes just the CSV name.
                File inputFile = new File(FoboApplication.instance.getExternalFilesDir(null), filePath);
                FileInputStream fileInputStream = new FileInputStream(inputFile);

                ZipEntry entry = new ZipEntry(inputFile.getName());
                zos.putNextEntry(entry);

                int length;
                byte[] buffer = new byte[4096];
                while ((length = fileInputStream.read(buffer)) != -1) {
                    zos.write(buffer, 0, length);
                }
                zos.flush();
                fileInputStream.close();
            }
            // Closing the zip stream writes the archive's central directory; without it the file
            // would not be a readable zip. It also closes fos through the wrapper chain.
            zos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (e.getMessage() != null && !e.getMessage().equals("")) {
                showErrorDialog(e.getMessage());
            } else {
                showErrorDialog(getString(R.string.message_zip_failed));
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (e.getMessage() != null && !e.getMessage().equals("")) {
                showErrorDialog(e.getMessage());
            } else {
                showErrorDialog(getString(R.string.message_zip_failed));
            }
        } finally {
            // On success fos is already closed here, and closing it again has no effect. When an
            // exception cut the copy short, this releases the file handle.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {

                }
            }
            // Runs on every path, success or failure. sendFeedbackEmail checks whether the zip
            // exists to choose between the mail chooser and the empty-log toast.
            sendFeedbackEmail(email);
        }
    }

    @Override
    public void onFlagSelected(String countryName, int flagDrawablePosition) {
        // Only the country name is used: loadCountryFlag derives the drawable from the name, so
        // the picker's position argument is ignored.
        loadCountryFlag(countryName);
    }

    /**
     * Shows a loading dialog and asks DocumentHelper to deactivate the account. Every callback
     * moves to the current activity's UI thread before touching dialogs. An error and a lost
     * connection both lead to the failure dialog, whose retry calls this method again. An auth
     * failure logs out instead of showing a result.
     */
    public void deactivateAccount() {
        Log.e("getDeactivateAccount", "general Settings");
        DialogManager.showLoadingDialog(this, getString(R.string.please_wait), getString(R.string.title_deactivating_account));
        DocumentHelper.getDeactivateAccount(new DocumentHelper.DeactivateAccountListener() {
            @Override
            public void onDeactivated(String message) {
                // This callback does nothing when there is no current activity, like onAuthFailed
                // below.
                if (FoboApplication.instance.getCurrentActivity() == null) return;
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The e-mail put into the success text is read when the callback runs.
                        String successMessage = String.format(getString(R.string.msg_deactivate_account_success), UserPrefs.getEmail());
                        showDeactivateResult(successMessage, true);

                    }
                });
            }

            @Override
            public void onError3(String message) {
                if (FoboApplication.instance.getCurrentActivity() == null) return;
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String errorMessage = getString(R.string.msg_deactivate_account_failed);
                        showDeactivateResult(errorMessage, false);
                    }
                });

            }

            @Override
            public void onAuthFailed() {
                if(FoboApplication.instance.getCurrentActivity() != null) {
                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BleUtils.stopScan();
                            MileageHelper.stopGps();
                            ((FoboBaseActivity)FoboApplication.instance.getCurrentActivity()).logout();
                        }
                    });
                }
            }

            @Override
            public void onNoInternetConnection() {
                if (FoboApplication.instance.getCurrentActivity() == null) return;
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String errorMessage = getString(R.string.msg_deactivate_account_failed);
                        showDeactivateResult(errorMessage, false);
                    }
                });

            }
        });
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this screen first, and then the home page is marked
        // active again.
        super.onBackPressed();

        FoboApplication.instance.putBooleanPreference("_HOMEPAGE_IS_ACTIVE", true);
    }

    @Override
    public void onClick(View v) {
        // Single dispatcher for the views registered in onCreate, keyed by view id; an id with no
        // case does nothing.
        switch (v.getId()) {
            case R.id.settingsImg:
                // The toolbar icon returns to FoboMainActivity. CLEAR_TOP reuses an existing
                // instance and removes activities above it, this screen finishes, and the slide
                // animation plays.
                Intent mainIntent = new Intent(this, FoboMainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(mainIntent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                break;
            case R.id.ringtoneRL:
                DialogManager.showRingtoneDialog(this, new RingtoneDialog.RingtoneListener() {
                    @Override
                    public void onRingtoneSaved() {
                        updateRingtoneLabel();
                    }
                });
                break;
            case R.id.themeColourRL:
                DialogManager.showThemeColourDialog(this, new ThemeColorDialog.OnThemeSelectedListener() {
                    @Override
                    public void onThemeSelected(String theme, int themeId) {
                        // Both theme preferences are stored before the label refresh reads them.
                        // The task stack is then relaunched as FoboMainActivity with this screen's
                        // intent on top, so back from the new settings screen still reaches the
                        // main screen.
                        FoboApplication.instance.putStringPreference("THEME_COLOUR", theme);
                        FoboApplication.instance.putIntPreference("THEME_COLOUR_ID", themeId);
                        updateThemeColourLabel();

                        TaskStackBuilder.create(ProfileActivity.this)
                                .addNextIntent(new Intent(ProfileActivity.this, FoboMainActivity.class))
                                .addNextIntent(getIntent())
                                .startActivities();
                    }
                });
                break;
            case R.id.btn_clear_all_data:
                DialogManager.showConfirmDialog(ProfileActivity.this, getString(R.string.title_error), getString(R.string.general_clear_data),
                        getString(R.string.button_continue), getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                DialogManager.dismissConfirmDialog();
                                // Clear data deletes seven CSV logs in the external files
                                // directory and skips any that do not exist, then calls
                                // TimeLog.clearAll(). Session, account data and preferences are
                                // left as they are.
                                File midgetLog = new File(FoboApplication.instance.getExternalFilesDir(null), "midget_log.csv");
                                if (midgetLog.exists()) {
                                    midgetLog.delete();
                                }

                                File mileageLog = new File(FoboApplication.instance.getExternalFilesDir(null), "mileage.csv");
                                if (mileageLog.exists()) {
                                    mileageLog.delete();
                                }

                                File bleLog = new File(FoboApplication.instance.getExternalFilesDir(null), "bluetooth.csv");
                                if (bleLog.exists()) {
                                    bleLog.delete();
                                }

                                File mileageLOCALog = new File(FoboApplication.instance.getExternalFilesDir(null), "mileage_log.csv");
                                if (mileageLOCALog.exists()) {
                                    mileageLOCALog.delete();
                                }

                                File batteryLog = new File(FoboApplication.instance.getExternalFilesDir(null), "battery_log.csv");
                                if (batteryLog.exists()) {
                                    batteryLog.delete();
                                }

                                File activityRecognition = new File(FoboApplication.instance.getExternalFilesDir(null), "activity_recognition.csv");
                                if (activityRecognition.exists()) {
                                    activityRecognition.delete();
                                }

                                File errorLog = new File(FoboApplication.instance.getExternalFilesDir(null), "errorLog.csv");
                                if (errorLog.exists()) {
                                    errorLog.delete();
                                }

                                TimeLog.clearAll();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                DialogManager.dismissConfirmDialog();
                            }
                        });
                break;
            case R.id.logoutBtn:
                // Logout needs a network connection; without one, only a close dialog appears.
                if (!ApiClient.isNetworkAvailable(this)) {
                    DialogManager.showConfirmDialog(ProfileActivity.this, getString(R.string.title_error), getString(R.string.message_check_wifi_data),
                            getString(R.string.button_close), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    DialogManager.dismissConfirmDialog();
                                }
                            }, null);
                } else {
                    DialogManager.showLoadingDialog(ProfileActivity.this, getString(R.string.please_wait), getString(R.string.title_deactivating_account));

                    // onClick already runs on the UI thread, so runOnUiThread executes this
                    // Runnable at once. The loading dialog is therefore dismissed straight away,
                    // before the confirm dialog opens.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogManager.dismissLoadingDialog();
                            DialogManager.showConfirmDialog(ProfileActivity.this, getString(R.string._information), getString(R.string.title_logout_caution),
                                    getString(R.string.button_ok), getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            DialogManager.dismissConfirmDialog();

                                            // Teardown order: location, GPS, alerts, reminder
                                            // alarms and BLE stop first. The notification token is
                                            // then replaced with an empty one, log files and
                                            // session preferences are removed, flags and caches
                                            // are reset, and the social sign-out runs before the
                                            // jump to login.
                                            LocationHelper.stopLocationUpdates();
                                            MileageHelper.stopGps();

                                            AlertUtils.cancelAll();
                                            ReminderHelper.clearAllAlarms();

                                            BleUtils.reset();

                                            // Reset the notification token when the user signs out
                                            AlertUtils.sendToken("", new AlertUtils.SendTokenCallback() {
                                                @Override
                                                public void onSuccess() {
                                                    Log.e("Logout", "onSuccess: reset notification token");
                                                }

                                                @Override
                                                public void onError() {
                                                    Log.e("Logout", "onError: reset notification token");
                                                }
                                            });

                                            File midgetLog = new File(FoboApplication.instance.getExternalFilesDir(null), "midget_log.csv");
                                            if (midgetLog.exists()) {
                                                midgetLog.delete();
                                            }

                                            File mileageLog = new File(FoboApplication.instance.getExternalFilesDir(null), "mileage.csv");
                                            if (mileageLog.exists()) {
                                                mileageLog.delete();
                                            }

                                            File activityRecognition = new File(FoboApplication.instance.getExternalFilesDir(null), "activity_recognition.csv");
                                            if (activityRecognition.exists()) {
                                                activityRecognition.delete();
                                            }

                                            File bleLog = new File(FoboApplication.instance.getExternalFilesDir(null), "bluetooth.csv");
                                            if (bleLog.exists()) {
                                                bleLog.delete();
                                            }

                                            File batteryLog = new File(FoboApplication.instance.getExternalFilesDir(null), "battery_log.csv");
                                            if (batteryLog.exists()) {
                                                batteryLog.delete();
                                            }

                                            File mileageLOCALog = new File(FoboApplication.instance.getExternalFilesDir(null), "mileage_log.csv");
                                            if (mileageLOCALog.exists()) {
                                                mileageLOCALog.delete();
                                            }

                                            File errorLog = new File(FoboApplication.instance.getExternalFilesDir(null), "errorLog.csv");
                                            if (errorLog.exists()) {
                                                errorLog.delete();
                                            }

                                            // Session keys are removed one by one. Settings such
                                            // as units, theme, night mode, ringtone and
                                            // CRASH_ANALYTIC are kept, and the reporter set up
                                            // below reads the CRASH_ANALYTIC flag.
                                            FoboApplication.instance.removePreference("APP_TOKEN");
                                            FoboApplication.instance.removePreference("OVERLAY_SERVICES");
                                            FoboApplication.instance.removePreference("NOTIFICATION_TOKEN");
                                            FoboApplication.instance.removePreference("PREVIOUS_SENSOR_LIST_LOCAL_MEMORY");
                                            FoboApplication.instance.removePreference("PREVIOUS_INCAR_LIST_LOCAL_MEMORY");
                                            FoboApplication.instance.removePreference("WIDGET_INCAR_ID");
                                            FoboApplication.instance.removePreference("WIDGET_NOT_SELECTED_INCAR");
                                            FoboApplication.instance.removePreference("WIDGET_INCAR_RELEASE");

                                            FoboApplication.instance.removePreference("email");
                                            FoboApplication.instance.removePreference("DEVICE_UUID");

                                            FoboApplication.instance.removePreference("SECRET_KEY" + UserPrefs.getEmail());
                                            FoboApplication.instance.removePreference("_HOMEPAGE_IS_ACTIVE");
                                            FoboApplication.instance.removePreference("TIMER_NOTIFICATION");
                                            FoboApplication.instance.removePreference("NEW_APP_FIRST");
                                            FoboApplication.instance.removePreference("DESTROY_NEW_APP");

                                            // Flags inherited from FoboBaseActivity are set back
                                            // to false as part of the reset.
                                            postPermissionChecksRun = false;
                                            isUserPreferenceChecked = false;
                                            isSavingAppVersion = false;
                                            isFirmwareChecked = false;

                                            // This is to reset the crash report identifier back to empty
                                            CrashReportHelper.initCrashReporter(FoboApplication.instance, "", FoboApplication.instance.getBooleanPreference("CRASH_ANALYTIC", false));

                                            BleUtils.reset();

                                            // Caches, the signed-in user and the in-memory car,
                                            // sensor and service lists are cleared only after all
                                            // the background work above has been stopped.
                                            CacheMemoryHelper.clearAll();

                                            UserPrefs.signOut();

                                            InCar.getIncarList().clear();
                                            Sensor.getSensorList().clear();
                                            Service.getServiceList().clear();

                                            // Google's GoogleSignInAccount auth session sign out process
                                            if (FoboApplication.instance.getIntPreference("SIGN_IN_METHOD", 3) == 0) {
                                                Log.e(logTag, "onClick: sign out using google");
                                                googleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener() {
                                                    @Override
                                                    public void onComplete(Task task) {

                                                    }
                                                });
                                            } else if (FoboApplication.instance.getIntPreference("SIGN_IN_METHOD", 3) == 1) {    // This is to sign out from Facebook account if their Facebook sign in method was used to sign in previously
                                                Log.e(logTag, "onClick: sign out using fb");
                                                LoginManager.getInstance().logOut();
                                            }
                                            FoboApplication.instance.removePreference("SIGN_IN_METHOD");

                                            // Night mode is forced off for the login screen, while
                                            // the stored NIGHT_MODE value is left unchanged.
                                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

                                            Intent loginIntent = new Intent(FoboApplication.instance.getApplicationContext(), NewLoginActivity.class);
                                            // CLEAR_TASK together with NEW_TASK removes every
                                            // activity in the task, so login starts a fresh task
                                            // and back cannot return to signed-in screens.
                                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(loginIntent);

                                            finish();
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            DialogManager.dismissConfirmDialog();
                                        }
                                    });
                        }
                    });
                }
                break;
            case R.id.btn_deactivate_account:
                // Deactivation also needs a connection. As with logout, runOnUiThread runs
                // confirmDeactivateAccount immediately because onClick is already on the UI
                // thread.
                if (!ApiClient.isNetworkAvailable(this)) {
                    DialogManager.showConfirmDialog(ProfileActivity.this, getString(R.string.title_error), getString(R.string.message_check_wifi_data),
                            getString(R.string.button_close), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    DialogManager.dismissConfirmDialog();
                                }
                            }, null);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            confirmDeactivateAccount();
                        }
                    });
                }
                break;
            case R.id.btn_upload_midget_log:
                // Zips midget_log.csv and e-mails it to the signed-in user's own address; if the
                // log is absent, a toast is shown instead.
                sendMidgetLog(UserPrefs.getEmail());
                break;
            case R.id.btn_open_permission_setting:
                Intent permissionSetting = new Intent(ProfileActivity.this, PermissionSettingActivity.class);
                permissionSetting.putExtra("isFirstTime", false);
                startActivity(permissionSetting);
                break;
            case R.id.btn_open_eula_terms_condition:
                // Both legal links come from string resources and open through openUrlInChrome,
                // which falls back to any viewer.
                openUrlInChrome(getString(R.string.terms_conditions_link));
                break;
            case R.id.btn_open_privacy_policy:
                openUrlInChrome(getString(R.string.privacy_policy));
                break;
            case R.id.altitudeAlertF:
                DialogManager.showFeatureInfoDialog(this, R.drawable.debug_mode_4x, getString(R.string.des_altitude_alert));
                break;
            case R.id.kpaButton:
                // Pressure buttons compare against CURRENT_PRESSURE_UNIT. With psi saved, for
                // example, tapping kPa shows the change-units warning: OK saves kPa with
                // shouldConvert true, and cancel puts the selector back on psi. Tapping the unit
                // already saved skips the dialog and saves it again with shouldConvert false. The
                // temperature half is carried over from TEMP_UNIT.
                if (!FoboApplication.instance.getStringPreference("CURRENT_PRESSURE_UNIT", "kpa").equals("kpa")) {
                    DialogManager.showConfirmDialog(ProfileActivity.this, String.format(getString(R.string.confirm_change_units_continue_without_save), getString(R.string.title_pressure_kpa)),
                            getString(R.string.message_change_units), getString(R.string.button_ok), getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    DialogManager.dismissConfirmDialog();
                                    changeUnits("kpa", FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius"), true);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    DialogManager.dismissConfirmDialog();

                                    revertPressureSelection();
                                }
                            });
                } else {
                    changeUnits("kpa", FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius"), false);
                }
                break;
            case R.id.psiButton:
                // Same confirm, save or revert flow as kPa, for psi.
                if (!FoboApplication.instance.getStringPreference("CURRENT_PRESSURE_UNIT", "kpa").equals("psi")) {
                    DialogManager.showConfirmDialog(ProfileActivity.this, String.format(getString(R.string.confirm_change_units_continue_without_save), getString(R.string.title_pressure_psi)),
                            getString(R.string.message_change_units), getString(R.string.button_ok), getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    DialogManager.dismissConfirmDialog();
                                    changeUnits("psi", FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius"), true);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    DialogManager.dismissConfirmDialog();

                                    revertPressureSelection();
                                }
                            });
                } else {
                    changeUnits("psi", FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius"), false);
                }
                break;
            case R.id.barButton:
                // Same flow for bar.
                if (!FoboApplication.instance.getStringPreference("CURRENT_PRESSURE_UNIT", "kpa").equals("bar")) {
                    DialogManager.showConfirmDialog(ProfileActivity.this, String.format(getString(R.string.confirm_change_units_continue_without_save), getString(R.string.title_pressure_bar)),
                            getString(R.string.message_change_units), getString(R.string.button_ok), getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    DialogManager.dismissConfirmDialog();
                                    changeUnits("bar", FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius"), true);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    DialogManager.dismissConfirmDialog();

                                    revertPressureSelection();
                                }
                            });
                } else {
                    changeUnits("bar", FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius"), false);
                }
                break;
            case R.id.kscButton:
                // Same flow for ksc, the unit that refreshUnitSelection picks for any unrecognised
                // stored value.
                if (!FoboApplication.instance.getStringPreference("CURRENT_PRESSURE_UNIT", "kpa").equals("ksc")) {
                    DialogManager.showConfirmDialog(ProfileActivity.this, String.format(getString(R.string.confirm_change_units_continue_without_save), getString(R.string.title_pressure_ksc)),
                            getString(R.string.message_change_units), getString(R.string.button_ok), getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    DialogManager.dismissConfirmDialog();
                                    changeUnits("ksc", FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius"), true);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    DialogManager.dismissConfirmDialog();

                                    revertPressureSelection();
                                }
                            });
                } else {
                    changeUnits("ksc", FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius"), false);
                }
                break;
            case R.id.celsiusButton:
                // Temperature changes save at once, with no dialog and no pressure conversion; the
                // pressure half of the request is the stored PRESSURE_UNIT.
                changeUnits(FoboApplication.instance.getStringPreference("PRESSURE_UNIT", "kpa"), "celsius", false);
                break;
            case R.id.fahrenheitButton:
                changeUnits(FoboApplication.instance.getStringPreference("PRESSURE_UNIT", "kpa"), "fahrenheit", false);
                break;
            case R.id.kilometreButton:
                // Distance units are local only: they are written straight to preferences with no
                // save request and no confirmation.
                FoboApplication.instance.putStringPreference("DISTANCE_UNIT", "km");
                break;
            case R.id.altitudeButton:
                FoboApplication.instance.putStringPreference("DISTANCE_UNIT", "mile");
                break;
            case R.id.countryRL:
                // The country row opens the flag picker with an empty completion callback; the
                // flag shown changes only when onFlagSelected is called.
                DialogManager.showNewAppDialog(this, true, false, new FlagPickerDialog.OptOutCallback() {
                    @Override
                    public void onComplete() {

                    }
                });
                break;
            // Each info icon opens the same feature-info dialog with its own image and description
            // text.
            case R.id.debugF:
                DialogManager.showFeatureInfoDialog(this, R.drawable.debug_mode_4x, getString(R.string.des_debug_mode));
                break;
            case R.id.syncAllF:
                DialogManager.showFeatureInfoDialog(this, R.drawable.sync_all_4x, getString(R.string.des_sync_all));
                break;
            case R.id.sparePairF:
                DialogManager.showFeatureInfoDialog(this, R.drawable.pair_spare_4x, getString(R.string.des_pair_spare));
                break;
            case R.id.autoAssignSensorF:
                DialogManager.showFeatureInfoDialog(this, R.drawable.auto_assign_4x, getString(R.string.des_auto_assign));
                break;
            case R.id.mileageF:
                DialogManager.showFeatureInfoDialog(this, R.drawable.mileage_checking_4x, getString(R.string.des_mileage_checking));
                break;
            case R.id.backgroundAlertF:
                DialogManager.showFeatureInfoDialog(this, R.drawable.background_alerts_4x, getString(R.string.des_background_alert));
                break;
            case R.id.gaugePressureF:
                DialogManager.showFeatureInfoDialog(this, R.drawable.gauge_pressure_4x, getString(R.string.des_gauge_pressure));
                break;
        }
    }

    /**
     * Sets up the screen in a fixed order: window styling and insets, toolbar, view lookup and
     * click wiring, debug-only visibility, version text, switch states from preferences, labels
     * and unit selectors, and only then the switch listeners, the user-preference listener and
     * bottom navigation. Because the listeners are attached after the states are restored,
     * restoring fires no handler, and recreate() from the night-mode switch does not loop back
     * into it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        View rootLayout = findViewById(R.id.root_layout);
        TypedValue tv = new TypedValue();
        // The root background comes from a theme attribute resolved at run time, so it follows the
        // active theme. With light status-bar appearance turned off, the status bar icons are
        // drawn light over it.
        getTheme().resolveAttribute(R.attr.defaultStatusBarAndBottomNavigationColorSetter, tv, true);
        rootLayout.setBackgroundColor(tv.data);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);

        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
            return applyWindowInsets(v, insets);
        });

        Toolbar myToolBar = findViewById(R.id.tool_bar);

        setSupportActionBar(myToolBar);
        TextView title = myToolBar.findViewById(R.id.title);
        // The toolbar's settings icon goes through onClick like the other views. The action bar
        // title is blanked so that only the custom title view shows.
        ImageButton settingsImg = myToolBar.findViewById(R.id.settingsImg);
        settingsImg.setOnClickListener(this);
        title.setText(getString(R.string.action_settings));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        ImageView profileImageView = findViewById(R.id.profile_image);
        TextView email = findViewById(R.id.emailTV);
        TextView version = findViewById(R.id.versionTV);
        TextView simulatorDebugModeTxtV = findViewById(R.id.simulatorDebugTVF);
        TextView backgroundServiceDebugModeTxtV = findViewById(R.id.backgroundServiceDebugTVF);
        countryLayout = findViewById(R.id.countryRL);
        countryFlag = findViewById(R.id.countryFlagImg);
        countryText = findViewById(R.id.countryNameTV);

        RelativeLayout ringtoneRL = findViewById(R.id.ringtoneRL);
        ringtoneText = findViewById(R.id.ringtoneTV);
        RelativeLayout themeColourRL = findViewById(R.id.themeColourRL);
        themeText = findViewById(R.id.themeColourTV);
        themeColourImage = findViewById(R.id.themeColourImg);

        AppCompatButton midgetLogBtn = findViewById(R.id.btn_upload_midget_log);
        AppCompatButton permissionBtn = findViewById(R.id.btn_open_permission_setting);
        AppCompatButton privacyPolicyBtn = findViewById(R.id.btn_open_privacy_policy);
        AppCompatButton eulaTermsBtn = findViewById(R.id.btn_open_eula_terms_condition);
        AppCompatButton logoutBtn = findViewById(R.id.logoutBtn);
        AppCompatButton btn_clear_all_data = findViewById(R.id.btn_clear_all_data);
        AppCompatButton btn_deactivate_account_FB = findViewById(R.id.btn_deactivate_account);

        mileageSettingsLayout = findViewById(R.id.mileageSettingsRL);

        pressureUnitGroup = findViewById(R.id.pressureUnitGroup);
        temperatureUnitGroup = findViewById(R.id.temperatureUnitGroup);
        distanceUnitGroup = findViewById(R.id.distanceUnitGroup);

        kpaButton = findViewById(R.id.kpaButton);
        psiButton = findViewById(R.id.psiButton);
        barButton = findViewById(R.id.barButton);
        kscButton = findViewById(R.id.kscButton);
        celsiusButton = findViewById(R.id.celsiusButton);
        fahrenheitButton = findViewById(R.id.fahrenheitButton);
        kilometreButton = findViewById(R.id.kilometreButton);
        altitudeUnitButton = findViewById(R.id.altitudeButton);

        SwitchCompat overlayAlertSwitch = findViewById(R.id.overlayAlertSC);
        gaugePressureSwitch = findViewById(R.id.gaugePressureSC);
        SwitchCompat runningScreenSwitch = findViewById(R.id.runningScreenSC);
        SwitchCompat nightModeSwitch = findViewById(R.id.nightModeSC);
        mileageSwitch = findViewById(R.id.mileageSC);
        SwitchCompat crashAnalyticSwitch = findViewById(R.id.cloudCrashReportSC);
        SwitchCompat bluetoothAutoStartSwitch = findViewById(R.id.backgroundServiceDebugSC);
        SwitchCompat bluetoothAutoStopSwitch = findViewById(R.id.bleAutoStopSwitch);

        ImageView gaugePressureInfoImgV = findViewById(R.id.gaugePressureF);
        ImageView autoAssignSensorInfoImgV = findViewById(R.id.autoAssignSensorF);
        ImageView mileageInfoImgV = findViewById(R.id.mileageF);
        ImageView sparePairInfoImgV = findViewById(R.id.sparePairF);
        ImageView backgroundAlertInfoImgV = findViewById(R.id.backgroundAlertF);
        ImageView syncAllInfoImgV = findViewById(R.id.syncAllF);
        ImageView simulatorDebugModeImgV = findViewById(R.id.simulatorDebugImgF);
        ImageView bleAutoStopInfoImgV = findViewById(R.id.bleAutoStopInfoImgF);
        ImageView debugInfoImgV = findViewById(R.id.debugF);
        ImageView altitudeInfoImgV = findViewById(R.id.altitudeAlertF);

        ringtoneRL.setOnClickListener(this);
        themeColourRL.setOnClickListener(this);
        btn_clear_all_data.setOnClickListener(this);
        midgetLogBtn.setOnClickListener(this);
        privacyPolicyBtn.setOnClickListener(this);
        eulaTermsBtn.setOnClickListener(this);
        logoutBtn.setOnClickListener(this);
        btn_deactivate_account_FB.setOnClickListener(this);
        permissionBtn.setOnClickListener(this);
        kpaButton.setOnClickListener(this);
        psiButton.setOnClickListener(this);
        barButton.setOnClickListener(this);
        kscButton.setOnClickListener(this);
        celsiusButton.setOnClickListener(this);
        fahrenheitButton.setOnClickListener(this);
        kilometreButton.setOnClickListener(this);
        altitudeUnitButton.setOnClickListener(this);
        gaugePressureInfoImgV.setOnClickListener(this);
        autoAssignSensorInfoImgV.setOnClickListener(this);
        mileageInfoImgV.setOnClickListener(this);
        sparePairInfoImgV.setOnClickListener(this);
        backgroundAlertInfoImgV.setOnClickListener(this);
        syncAllInfoImgV.setOnClickListener(this);
        debugInfoImgV.setOnClickListener(this);
        altitudeInfoImgV.setOnClickListener(this);

        countryLayout.setOnClickListener(this);

        // Debug builds show the simulator debug row, the debug info icon and the Bluetooth
        // auto-start switch. Otherwise these are GONE, although the auto-start switch still gets
        // its state and listener below.
        if (FoboApplication.instance.isDebug()) {
            simulatorDebugModeTxtV.setVisibility(View.VISIBLE);
            simulatorDebugModeImgV.setVisibility(View.VISIBLE);
            debugInfoImgV.setVisibility(View.VISIBLE);
            bluetoothAutoStartSwitch.setVisibility(View.VISIBLE);
        } else {
            simulatorDebugModeTxtV.setVisibility(View.GONE);
            simulatorDebugModeImgV.setVisibility(View.GONE);
            debugInfoImgV.setVisibility(View.GONE);
            bluetoothAutoStartSwitch.setVisibility(View.GONE);
        }

        email.setText(UserPrefs.getEmail());

        try {
            // If getPackageInfo throws NameNotFoundException, appVersion stays empty and the
            // version text is left as the layout has it.
            appVersion = FoboApplication.instance.getPackageManager().getPackageInfo(FoboApplication.instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (appVersion != null && !appVersion.equals("")) {
            Log.e("AppVersion", appVersion);

            // Staging builds prefix the shown version with "S " so they can be told apart on
            // screen; the e-mail body uses the bare version.
            if (FoboApplication.isStagingBuild()) {
                version.setText("S" + " " + appVersion);
            } else {
                version.setText(appVersion);
            }
        }

        boolean overlayServiceModel = FoboApplication.instance.getBooleanPreference("OVERLAY_SERVICES", false);
        overlayAlertSwitch.setChecked(overlayServiceModel);

        // These setChecked calls run before any listener exists, so loading the stored state
        // starts no service, dialog or permission check.
        gaugePressureSwitch.setChecked(FoboApplication.instance.getBooleanPreference("GAUGE_PRESSURE", false));
        runningScreenSwitch.setChecked(FoboApplication.instance.getBooleanPreference("IS_KEEP_SCREEN_ON", false));
        nightModeSwitch.setChecked(FoboApplication.instance.getBooleanPreference("NIGHT_MODE", false));
        mileageSwitch.setChecked(FoboApplication.instance.getBooleanPreference("MILEAGE_CHECKING", false));
        crashAnalyticSwitch.setChecked(FoboApplication.instance.getBooleanPreference("CRASH_ANALYTIC", false));
        bluetoothAutoStartSwitch.setChecked(FoboApplication.instance.getBooleanPreference("BLUETOOTH_AUTO_START", false));
        bluetoothAutoStopSwitch.setChecked(FoboApplication.instance.getBooleanPreference("BLUETOOTH_AUTO_STOP", false));

        // The mileage section's visibility follows MILEAGE_CHECKING from the start.
        if (FoboApplication.instance.getBooleanPreference("MILEAGE_CHECKING", false)) {
            setMileageSectionVisible(true);
        } else {
            setMileageSectionVisible(false);
        }

        String countryName = FoboApplication.instance.getStringPreference("PREFERENCE_COUNTRY_USER", "");
        // fetchUserCountry is started, but the flag drawn now comes from the country already
        // stored in PREFERENCE_COUNTRY_USER.
        DocumentHelper.fetchUserCountry();
        loadCountryFlag(countryName);
        updateRingtoneLabel();
        updateThemeColourLabel();
        refreshUnitSelection(); // Refresh the selection of units to ensure the right unit is used for the first time

        overlayAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Turning the switch on without overlay permission stores false and unchecks
                    // the switch; the uncheck re-enters this listener's off branch and stops the
                    // service. It then opens the overlay permission screen for this package with
                    // request code 2048. With no current activity, the permission check is skipped
                    // and the service starts directly.
                    if (FoboApplication.instance.getCurrentActivity() != null && !Settings.canDrawOverlays(FoboApplication.instance.getApplicationContext())) {
                        FoboApplication.instance.putBooleanPreference("OVERLAY_SERVICES", false);
                        overlayAlertSwitch.setChecked(false);

                        Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + FoboApplication.instance.getApplicationContext().getPackageName()));
                        startActivityForResult(myIntent, 2048);
                    } else {
                        FoboApplication.instance.putBooleanPreference("OVERLAY_SERVICES", true);
                        FoboApplication.instance.getApplicationContext().startService(new Intent(ProfileActivity.this, OverlayService.class));
                    }
                } else {
                    FoboApplication.instance.putBooleanPreference("OVERLAY_SERVICES", false);
                    FoboApplication.instance.getApplicationContext().stopService(new Intent(FoboApplication.instance.getApplicationContext(), OverlayService.class));
                }
            }
        });
        gaugePressureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning on goes through the permission and location checks. Turning off only
                // stores false, and this branch is also what runs whenever other code unchecks the
                // switch.
                if (isChecked) {
                    ProfileActivity.this.onGaugePressureSwitched();
                } else {
                    FoboApplication.instance.putBooleanPreference("GAUGE_PRESSURE", false);
                }

            }
        });
        runningScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Keep-screen-on is only stored here; nothing on this screen applies it.
                FoboApplication.instance.putBooleanPreference("IS_KEEP_SCREEN_ON", isChecked);
            }
        });
        nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sets the app-wide night mode, stores it and recreates this activity so the new
                // theme takes effect. The rerun of onCreate restores this switch before its
                // listener is attached.
                if (isChecked) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    FoboApplication.instance.putBooleanPreference("NIGHT_MODE", true);
                    ProfileActivity.this.recreate();
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    FoboApplication.instance.putBooleanPreference("NIGHT_MODE", false);
                    ProfileActivity.this.recreate();
                }
            }
        });
        crashAnalyticSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning reporting on applies at once with the user's e-mail. Turning it off
                // needs confirmation. Cancel re-checks the switch, which re-enters this listener's
                // on branch and sets reporting up again.
                if (isChecked) {
                    FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC", true);
                    CrashReportHelper.initCrashReporter(ProfileActivity.this, UserPrefs.getEmail(), true);
                } else {
                    DialogManager.showConfirmDialog(ProfileActivity.this, getString(R.string._information), getString(R.string.user_prompt_crash_analytic),
                            getString(R.string.button_ok), getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC", false);
                                    CrashReportHelper.initCrashReporter(ProfileActivity.this, UserPrefs.getEmail(), false);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    crashAnalyticSwitch.setChecked(true);
                                }
                            });
                }
            }
        });
        mileageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning on goes through permission and location checks. Turning off stores
                // false, stops GPS and hides the mileage section in one place for every path that
                // unchecks the switch.
                if (isChecked) {
                    ProfileActivity.this.onMileageSwitched();
                } else {
                    FoboApplication.instance.putBooleanPreference("MILEAGE_CHECKING", false);
                    MileageHelper.stopGps();

                    setMileageSectionVisible(false);
                }
            }
        });
        bluetoothAutoStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both Bluetooth switches simply mirror their state into preferences.
                FoboApplication.instance.putBooleanPreference("BLUETOOTH_AUTO_START", isChecked);
            }
        });
        bluetoothAutoStopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FoboApplication.instance.putBooleanPreference("BLUETOOTH_AUTO_STOP", isChecked);
            }
        });

        // Sets a listener for changes in user settings
        DocumentHelper.setUserPreferenceListener(true, new DocumentHelper.ActionCallback2() {
            @Override
            public void onComplete() {
                // Each user-preference update re-syncs the unit selectors, and with them
                // CURRENT_PRESSURE_UNIT, from the stored units.
                Log.e("ProfileActivity", "onUpdate: UserListener");
                ProfileActivity.this.refreshUnitSelection();
            }
        });
        DocumentHelper.getUserPreference();

        // In day mode the logout icon colour follows THEME_COLOUR_ID: 0 green, 1 orange, 2 blue.
        // Any other id, and night mode, keep the icon from the layout.
        if (!FoboApplication.instance.getBooleanPreference("NIGHT_MODE", false)) {
            ImageView logoutMenu = findViewById(R.id.ic_logout);

            switch (FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0)) {
                case 0:
                    logoutMenu.setImageResource(R.drawable.ic_logout_green);
                    break;
                case 1:
                    logoutMenu.setImageResource(R.drawable.ic_logout_orange);
                    break;
                case 2:
                    logoutMenu.setImageResource(R.drawable.ic_logout_blue);
                    break;
            }
        }

        BottomNavigationView bottomNavigationView = findViewById(R.id.new_bottom_navigation);
        // A null tint list keeps each navigation icon's own colours instead of tinting them by
        // selection state.
        bottomNavigationView.setItemIconTintList(null);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Profile is this screen, so selecting it only returns true. Search and home both
                // finish this screen, and home also marks the home page active, as onBackPressed
                // does.
                switch (item.getItemId()) {
                    case R.id.navigation_search:
                        ProfileActivity.this.finish();
                        Intent supportIntent = new Intent(FoboApplication.instance.getApplicationContext(), SupportActivity.class);
                        startActivity(supportIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                        return true;
                    case R.id.navigation_home:
                        ProfileActivity.this.finish();
                        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_left);

                        FoboApplication.instance.putBooleanPreference("_HOMEPAGE_IS_ACTIVE", true);
                        return true;
                    case R.id.navigation_profile:
                        return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button behaves like back, home-page flag included, and the item is still passed
        // to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // The Google client is built before super.onStart, only for SIGN_IN_METHOD 0 and with the
        // e-mail scope requested; logout uses it under the same condition.
        if (FoboApplication.instance.getIntPreference("SIGN_IN_METHOD", 3) == 0) {
            GoogleSignInOptions signInOption = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
            googleSignInClient = GoogleSignIn.getClient(this, signInOption);
        }
        super.onStart();
    }

    /**
     * Runs only when midget_log.csv exists; otherwise the empty-log toast appears. Any old
     * midgetLog.zip is deleted first, so the existence check in sendFeedbackEmail can only see an
     * archive written in this run.
     */
    public void sendMidgetLog(String sendEmail) {
        File midgetLog = new File(FoboApplication.instance.getExternalFilesDir(null), "midget_log.csv");
        File midgetLogZ = new File(FoboApplication.instance.getExternalFilesDir(null), "midgetLog.zip");

        List<String> fileList = new ArrayList<>();

        if (midgetLog.exists()) {

            if (midgetLogZ.exists()) {
                midgetLogZ.delete();
            }

            if (midgetLog.exists()) {
                fileList.add("midget_log.csv");
            }

            zipAndSendLogs(fileList, sendEmail);
        } else {
            ToastHelper.showToast(this, getString(R.string.error_empty_log), false);
        }
    }

}
