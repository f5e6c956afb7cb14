/*
 * Shows a screen of permission and device-setting rows (notification, Bluetooth, location, camera,
 * battery optimization, Wi-Fi scanning, storage, exact alarms, crash analytics), each with a
 * button that turns green and disabled once its grant is detected. Grant state is read through
 * PermissionCheckingHelper and system services, cached in boolean fields, and mirrored on the
 * buttons. Several SHOW_* preferences in FoboApplication decide which optional rows count toward
 * completion. onCreate writes those flags and then runs one of two init passes, chosen by the
 * isFirstTime extra. Button taps start system prompts or settings screens, and the outcome comes
 * back through onRequestPermissionsResult, onActivityResult or the onResume refresh. The continue
 * button and back both run confirmPermissionsAndExit, which lists what is still missing, records
 * PERMISSION_SETTING_DONE, and either finishes or opens FoboMainActivity.
 */
package my.com.valletra.fobotire2.activities;

import com.google.android.material.color.MaterialColors;

import app.dialog.TitledMessageDialog;
import app.dialog.ConfirmDialog;

import app.document.CrashReporter;
import app.document.PermissionCheckingHelper;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

/**
 * The activity is the click listener for every button on the screen, and onClick dispatches on
 * view id. At most one dialog is tracked at a time through currentDialog.
 */
public class PermissionSettingActivity extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout storageLayout;
    private RelativeLayout locationLayout;
    private TextView summaryText;
    private AppCompatButton storageButton;
    private AppCompatButton locationButton;
    private AppCompatButton continueButton;
    /**
     * Read from the isFirstTime intent extra in onCreate and false when there are no extras. It
     * selects the init pass, decides whether the crash-analytics row counts as missing, and
     * decides whether leaving opens FoboMainActivity or just finishes.
     */
    private boolean firstTime = false;

    /**
     * Each request code has its own value, so onRequestPermissionsResult and onActivityResult can
     * tell apart which prompt or screen is answering.
     */
    private final int storageRequestCode = 2;

    // permission request codes
    private static final int fineLocationRequestCode = 1;
    private static final int bluetoothScanRequestCode = 3;
    private static final int bluetoothConnectRequestCode = 4;
    private static final int backgroundLocationRequestCode = 8;
    /**
     * Passed to startActivityForResult, but onActivityResult takes no action on either code. State
     * changed on those screens is picked up by the onResume refresh when the user comes back.
     */
    private static final int locationSettingsRequestCode = 10;
    private static final int notificationSettingsRequestCode = 11;

    private RelativeLayout notificationLayout;
    private AppCompatButton notificationButton;
    private static final int notificationRequestCode = 40;
    private boolean notificationChecked = false;
    /**
     * Assigned in onCreate before either init pass runs. The null checks only matter if a check
     * runs before that assignment.
     */
    private NotificationManagerCompat notificationManagerCompat;

    private static final int batteryRequestCode = 12;
    private RelativeLayout batteryLayout;
    private AppCompatButton batteryButton;

    private static final int cameraRequestCode = 15;
    private RelativeLayout cameraLayout;
    private AppCompatButton cameraButton;

    private RelativeLayout bluetoothLayout;
    private AppCompatButton bluetoothButton;
    private boolean bluetoothChecked = false;

    private RelativeLayout crashAnalyticLayout;
    private AppCompatButton crashAnalyticButton;
    /**
     * The one dialog currently on screen. showWarningDialog and showConfirmDialog each dismiss it
     * before replacing it, so a new dialog never stacks on top of an old one.
     */
    private DialogFragment currentDialog;

    private RelativeLayout alarmLayout;
    private AppCompatButton alarmButton;

    private static final int wifiScanRequestCode = 6;
    private RelativeLayout wifiScanLayout;
    private AppCompatButton wifiScanButton;

    /**
     * Set true at the end of either init pass. onResume refreshes only after that, because the
     * refresh assumes row visibility and the SHOW_* flags have already been decided.
     */
    private boolean buttonStatesInitialized = false;

    /**
     * Cached grant state that updateContinueButtonText and confirmPermissionsAndExit read without
     * querying the system again. Any path that grants something must update the field as well as
     * the button, or the exit dialog will still list that row.
     */
    private boolean notificationGranted = false;
    private boolean bluetoothGranted = false;
    private boolean locationGranted = false;
    private boolean cameraGranted = false;
    private boolean batteryGranted = false;
    private boolean wifiScanGranted = false;
    private boolean storageGranted = false;
    private boolean crashAnalyticGranted = false;
    private boolean alarmGranted = false;

    /**
     * Queries each permission again and updates both its button and its cached field. Optional
     * rows are re-checked only while their SHOW_* preference is true. Row visibility is left as
     * the init pass set it, except for storage. The crash-analytics row is not touched, because
     * its state lives in a preference that only its dialog changes.
     */
    private void refreshButtonStates() {
        Log.e("Permission", "refreshButtonStates: ");

        // Refresh notification permission
        if (isNotificationGranted()) {
            Log.e("Permission", "refreshButtonStates: notification true");
            updateButtonState(notificationButton, false);
            notificationGranted = true;
        } else {
            Log.e("Permission", "refreshButtonStates: notification false");
            updateButtonState(notificationButton, true);
            notificationGranted = false;
        }

        // Refresh Bluetooth permission
        if (FoboApplication.instance.getBooleanPreference("SHOW_BLUETOOTH_PERMISSION", false)) {
            if (isBluetoothGranted()) {
                Log.e("Permission", "refreshButtonStates: isBluetoothGranted true");
                updateButtonState(bluetoothButton, false);
                bluetoothGranted = true;
            } else {
                Log.e("Permission", "refreshButtonStates: isBluetoothGranted false");
                updateButtonState(bluetoothButton, true);
                bluetoothGranted = false;
            }
        }

        // Refresh location permission
        if (isLocationGranted()) {
            Log.e("Permission", "refreshButtonStates: isLocationGranted true");
            updateButtonState(locationButton, false);
            locationGranted = true;
        } else {
            Log.e("Permission", "refreshButtonStates: isLocationGranted false");
            updateButtonState(locationButton, true);
            locationGranted = false;
        }

        // Refresh camera permission
        if (isCameraGranted()) {
            Log.e("Permission", "refreshButtonStates: isCameraPermission true");
            updateButtonState(cameraButton, false);
            cameraGranted = true;
        } else {
            Log.e("Permission", "refreshButtonStates: isCameraPermission false");
            updateButtonState(cameraButton, true);
            cameraGranted = false;
        }

        // Refresh battery permission
        if (FoboApplication.instance.getBooleanPreference("SHOW_BATTERY_PERMISSION", false)) {
            if (isBatteryUnrestricted()) {
                Log.e("Permission", "refreshButtonStates: isBatteryUnresticted true");
                updateButtonState(batteryButton, false);
                batteryGranted = true;
            } else {
                Log.e("Permission", "refreshButtonStates: isBatteryUnresticted false");
                updateButtonState(batteryButton, true);
                batteryGranted = false;
            }
        }

        // Refresh WiFi permission
        if (FoboApplication.instance.getBooleanPreference("SHOW_WIFI_SCAN_PERMISSION", false)) {
            if (isWifiScanAvailable(this)) {
                Log.e("Permission", "refreshButtonStates: isImproveAccuracyWiFi true");
                updateButtonState(wifiScanButton, false);
                wifiScanGranted = true;
            } else {
                Log.e("Permission", "refreshButtonStates: isImproveAccuracyWiFi false");
                updateButtonState(wifiScanButton, true);
                wifiScanGranted = false;
            }
        }

        // Refresh storage permission
        if (FoboApplication.instance.getBooleanPreference("SHOW_STORAGE_PERMISSION", false)) {
            if (isStorageGranted()) {
                Log.e("Permission", "refreshButtonStates: isStorageGranted true");
                updateButtonState(storageButton, false);
                storageGranted = true;
            } else {
                Log.e("Permission", "refreshButtonStates: isStorageGranted false");
                // Unlike the other rows, the storage row is forced visible when its grant is
                // missing, so a revoked storage grant shows up again.
                storageLayout.setVisibility(View.VISIBLE);
                updateButtonState(storageButton, true);
                storageGranted = false;
            }
        }

        // Refresh alarm permission
        if (FoboApplication.instance.getBooleanPreference("SHOW_ALARM_PERMISSION", false)) {
            if (isAlarmPermissionGranted()) {
                Log.e("Permission", "refreshButtonStates: isAlarmGranted true");
                updateButtonState(alarmButton, false);
                alarmGranted = true;
            } else {
                Log.e("Permission", "refreshButtonStates: isAlarmGranted false");
                updateButtonState(alarmButton, true);
                alarmGranted = false;
            }
        }

        // Update continue button text
        updateContinueButtonText();
    }

    /**
     * Builds the list of rows still missing from the cached fields, not from fresh system checks.
     * Optional rows count only while their SHOW_* flag is true, and crash analytics counts only on
     * first run. Storage is checked without a flag. On API 30–32 both init passes set
     * storageGranted true, so storage is never listed there.
     */
    private void confirmPermissionsAndExit() {
        String[] strPermissions;
        List<String> perms = new ArrayList<String>();

        // check permissions not granted
        // notification
        if (!notificationGranted) {
            perms.add(getString(R.string.permission_notification_title));
        }

        // bluetooth
        if (FoboApplication.instance.getBooleanPreference("SHOW_BLUETOOTH_PERMISSION", false)) {
            if (!bluetoothGranted) {
                perms.add(getString(R.string.permission_bluetooth_title));
            }
        }

        // location
        if (!locationGranted) {
            perms.add(getString(R.string.permission_location_title));
        }

        // camera
        if (!cameraGranted) {
            perms.add(getString(R.string.permission_camera_title));
        }

        // battery
        if (FoboApplication.instance.getBooleanPreference("SHOW_BATTERY_PERMISSION", false)) {
            if (!batteryGranted) {
                perms.add(getString(R.string.permission_battery_title));
            }
        }

        // wifi
        if (FoboApplication.instance.getBooleanPreference("SHOW_WIFI_SCAN_PERMISSION", false)) {
            if (!wifiScanGranted) {
                perms.add(getString(R.string.permission_wifi_title));
            }
        }

        // storage
        if (!storageGranted) {
            perms.add(getString(R.string.permission_storage_title));
        }

        // alarm
        if (FoboApplication.instance.getBooleanPreference("SHOW_ALARM_PERMISSION", false)) {
            if (!alarmGranted) {
                perms.add(getString(R.string.permission_alarm_title));
            }
        }

        // crash
        if (firstTime) {
            if (!crashAnalyticGranted) {
                perms.add(getString(R.string.permissionTitleCrashAnalytics));
            }
        }

        // With anything missing, PERMISSION_SETTING_DONE is stored false and a confirm dialog
        // opens. Its cancel handler is null, so Cancel only closes the dialog and the user stays
        // on this screen.
        if (perms.size() > 0) {
            FoboApplication.instance.putBooleanPreference("PERMISSION_SETTING_DONE", false);
            strPermissions = perms.toArray(new String[perms.size()]);

            // Joins the titles with commas and a final "and". For example, Notification, Camera
            // and Storage become "Notification", "Camera" and "Storage", while a single missing
            // row yields just "Camera" in quotes.
            String quotedTitles = "\"" + strPermissions[0] + "\"";
            if (strPermissions.length > 1) {
                for (int i = 1; i < strPermissions.length; i++) {
                    if (i == (strPermissions.length - 1))
                        quotedTitles = quotedTitles + " and " + "\"" + strPermissions[i] + "\"";
                    else
                        quotedTitles = quotedTitles + ", " + "\"" + strPermissions[i] + "\"";
                }
            }

            // On first run, while crash analytics is still unanswered, Yes both accepts leaving
            // with rows missing and turns crash analytics on.
            if (firstTime && !crashAnalyticGranted) {
                showConfirmDialog(this, getString(R.string.app_name),
                        String.format(getString(R.string.permission_exit_message), quotedTitles),
                        getString(R.string.yes_txt), getString(R.string.cancel_txt),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC_PERMISSION", true);
                                FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC", true);
                                // CLEAR_TASK together with NEW_TASK starts FoboMainActivity in a
                                // fresh task, so back from the main screen cannot return here.
                                Intent intent = new Intent(PermissionSettingActivity.this, FoboMainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
                            }
                        }, null);
            } else {
                showConfirmDialog(this, getString(R.string.app_name),
                        String.format(getString(R.string.permission_exit_message_granted), quotedTitles),
                        getString(R.string.yes_txt), getString(R.string.cancel_txt),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                // On first run Yes moves on to the main screen. On later visits it
                                // only finishes back to whatever opened this screen.
                                if (firstTime) {
                                    Intent intent = new Intent(PermissionSettingActivity.this, FoboMainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    finish();
                                }
                            }
                        }, null);
            }
        } else {
            // Nothing is missing, so completion is recorded before deciding where to go.
            FoboApplication.instance.putBooleanPreference("PERMISSION_SETTING_DONE", true);
            if (firstTime) {
                // On first run with every row granted but crash analytics unanswered, Yes turns
                // crash analytics on and finishes without starting FoboMainActivity.
                if (!crashAnalyticGranted) {
                    showConfirmDialog(this, getString(R.string.app_name),
                            getString(R.string.permission_crash_analytics_message_granted),
                            getString(R.string.yes_txt), getString(R.string.cancel_txt),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC_PERMISSION", true);
                                    FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC", true);
                                    finish();
                                }
                            }, null);
                } else {
                    // First run with everything granted and crash analytics answered goes straight
                    // to the main screen with no dialog.
                    Intent intent = new Intent(PermissionSettingActivity.this, FoboMainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            } else {
                // On a later visit with nothing missing, the screen closes without asking
                // anything.
                finish();
            }
        }
    }

    /**
     * Caps the font scale at 1. A scale of 1.3 becomes 1, and scaledDensity is set equal to
     * density (for example 2.625 becomes 2.625), so sp sizes match dp sizes. Scales at or below
     * 1.0 are left unchanged. attachBaseContext already forces fontScale to 1, so this mainly acts
     * when that override did not hold.
     */
    public void adjustFontScale(Configuration configuration) {
        Log.e("Permission", "adjustFontScale: configuration.fontScale = " + configuration.fontScale);
        if (configuration.fontScale > 1.0) {
            Log.e("Permission", "adjustFontScale: " + "fontScale=" + configuration.fontScale);
            Log.e("Permission", "adjustFontScale: " + "font too big. scale down...");
            configuration.fontScale = 1;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }

    /**
     * Maps THEME_COLOUR_ID to a style: 0 is blue, 1 is green, 2 is orange, and any other value is
     * blue. onCreate calls it before setContentView so the inflated views and resolved theme
     * attributes use the chosen style.
     */
    private void applyThemeColour() {
        int themeColourId = FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0);
        switch (themeColourId) {
            case 0:
                setTheme(R.style.AppTheme_NoActionBar_Blue);
                break;
            case 1:
                setTheme(R.style.AppTheme_NoActionBar_Green);
                break;
            case 2:
                setTheme(R.style.AppTheme_NoActionBar_Orange);
                break;
            default:
                // Fallback to blue theme if somehow an invalid id appears
                setTheme(R.style.AppTheme_NoActionBar_Blue);
                break;
        }
    }

    /**
     * Pads the view by the system-bar and display-cutout insets on the left, top and right, and
     * keeps its existing bottom padding. Returning CONSUMED stops child views from also applying
     * these insets.
     */
    private static WindowInsetsCompat applyWindowInsetsPadding(View view, WindowInsetsCompat windowInsets) {
        androidx.core.graphics.Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, view.getPaddingBottom());
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Here enabled means not yet granted: a blue button showing the allow text that can be tapped.
     * Disabled means granted: a green button showing the granted text, which can no longer be
     * tapped to request again. Text colours come from theme attributes and fall back to black. A
     * null button is ignored.
     */
    private void updateButtonState(AppCompatButton button, boolean enabled) {
        if (button != null) {
            if (enabled) {
                button.setBackground(ContextCompat.getDrawable(this, R.drawable.button_blue));
                button.setTextColor(MaterialColors.getColor(this, R.attr.txtViToc, Color.BLACK));
                button.setEnabled(true);
                button.setText(getString(R.string.permission_allow_button));
            } else {
                button.setBackground(ContextCompat.getDrawable(this, R.drawable.button_green));
                button.setTextColor(MaterialColors.getColor(this, R.attr.txtOtherInstructions, Color.BLACK));
                button.setEnabled(false);
                button.setText(getString(R.string.granted));
            }
        }
    }

    /**
     * Later visits always show the OK label. On first run the label depends on the cached grants
     * and on crash analytics.
     */
    private void updateContinueButtonText() {
        if (continueButton != null) {
            if (firstTime) {
                boolean allGranted = notificationGranted;


                if (FoboApplication.instance.getBooleanPreference("SHOW_BLUETOOTH_PERMISSION", false)) {
                    allGranted = allGranted && bluetoothGranted;
                }

                allGranted = allGranted && locationGranted;

                allGranted = allGranted && cameraGranted;

                if (FoboApplication.instance.getBooleanPreference("SHOW_BATTERY_PERMISSION", false)) {
                    allGranted = allGranted && batteryGranted;
                }

                // Wi-Fi scanning and alarm rows are left out of this conjunction, so they never
                // change the label.
                allGranted = allGranted && storageGranted;

                // For example, with every counted grant true and crash analytics answered, the
                // label becomes the skip text. If camera is still false, or crash analytics is
                // unanswered, it stays the continue text.
                if (!crashAnalyticGranted || !allGranted) {
                    continueButton.setText(getString(R.string.permission_continue_text));
                } else {
                    continueButton.setText(getString(R.string.permission_skip_text));
                }
            } else {
                continueButton.setText(getString(R.string.permission_ok_text));
            }
        }
    }

    /**
     * A missing setting reads as 0, which counts as airplane mode off.
     */
    private boolean isAirplaneModeOn(Context context) {
        return android.provider.Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Returns true in airplane mode without asking WifiManager. Otherwise the result is
     * WifiManager.isScanAlwaysAvailable. onCreate and the first-run pass also use it to decide
     * whether the Wi-Fi row is shown at all.
     */
    private boolean isWifiScanAvailable(Context context) {
        if (!isAirplaneModeOn(context)) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);

            if (wifiManager.isScanAlwaysAvailable()) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }


    /**
     * True only when fine location is held, the device is below Android 10 (SDK 28 or lower),
     * BACKGROUND_LOCATION_PERMISSION is still false, and the location mode is not high accuracy.
     * openLocationSettings sets that preference true, so after one visit to location settings this
     * check always returns false.
     */
    private boolean isLocationModeRestricted(Context context) {
        if (PermissionCheckingHelper.hasLocationPermission(this)) {
            if (!isAndroid10OrNewer()) {
                if (!FoboApplication.instance.getBooleanPreference("BACKGROUND_LOCATION_PERMISSION", false)) {
                    int locationMode;
                    try {
                        locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                        // A missing location-mode setting is treated as high accuracy, which means
                        // not restricted.
                        locationMode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
                    }

                    return locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    // init normal button states
    private void initButtonStates() {
        // Init pass for later visits. It reads the SHOW_* flags that onCreate has just written,
        // sets each row's visibility, button and cached grant, and writes the alarm flag itself.
        // The notification, location and camera rows are shown whether or not they are granted.
        Log.e("Permission", "initButtonStates: ");
        if (isNotificationGranted()) {
            Log.e("Permission", "initButtonStates: notification true");
            notificationLayout.setVisibility(View.VISIBLE);
            updateButtonState(notificationButton, false);
            notificationGranted = true;
        } else {
            Log.e("Permission", "initButtonStates: notification false");
            notificationLayout.setVisibility(View.VISIBLE);
            updateButtonState(notificationButton, true);
            notificationGranted = false;
        }


        // In the not-granted branch bluetoothGranted is not assigned, so it keeps its field value,
        // which is false on a new instance.
        if (FoboApplication.instance.getBooleanPreference("SHOW_BLUETOOTH_PERMISSION", false)) {
            if (isBluetoothGranted()) {
                Log.e("Permission", "initButtonStates: isBluetoothGranted true");
                bluetoothLayout.setVisibility(View.VISIBLE);
                updateButtonState(bluetoothButton, false);
                bluetoothGranted = true;
            } else {
                Log.e("Permission", "initButtonStates: isBluetoothGranted false");
                bluetoothLayout.setVisibility(View.VISIBLE);
                updateButtonState(bluetoothButton, true);
            }
        } else {
            bluetoothLayout.setVisibility(View.GONE);
        }

        if (isLocationGranted()) {
            Log.e("Permission", "initButtonStates: isLocationGranted true");
            locationLayout.setVisibility(View.VISIBLE);
            updateButtonState(locationButton, false);
            locationGranted = true;
        } else {
            Log.e("Permission", "initButtonStates: isLocationGranted false");
            locationLayout.setVisibility(View.VISIBLE);
            updateButtonState(locationButton, true);
            locationGranted = false;
        }

        // summary text based on OS version
        if (FoboBaseActivity.isSOrLater()) {
            summaryText.setText(getString(R.string.permission_summary_s));
        } else {
            summaryText.setText(getString(R.string.permission_summary_old));
        }

        if (isCameraGranted()) {
            Log.e("Permission", "initButtonStates: isCameraPermission true");
            cameraLayout.setVisibility(View.VISIBLE);
            updateButtonState(cameraButton, false);
            cameraGranted = true;
        } else {
            Log.e("Permission", "initButtonStates: isCameraPermission false");
            cameraLayout.setVisibility(View.VISIBLE);
            updateButtonState(cameraButton, true);
            cameraGranted = false;
        }

        if (FoboApplication.instance.getBooleanPreference("SHOW_BATTERY_PERMISSION", false)) {
            if (isBatteryUnrestricted()) {
                Log.e("Permission", "initButtonStates: isBatteryUnresticted true");
                batteryLayout.setVisibility(View.VISIBLE);
                updateButtonState(batteryButton, false);
                batteryGranted = true;
            } else {
                Log.e("Permission", "initButtonStates: isBatteryUnresticted false");
                batteryLayout.setVisibility(View.VISIBLE);
                updateButtonState(batteryButton, true);
                batteryGranted = false;
            }
        } else {
            batteryLayout.setVisibility(View.GONE);
        }

        if (FoboApplication.instance.getBooleanPreference("SHOW_WIFI_SCAN_PERMISSION", false)) {
            if (isWifiScanAvailable(this)) {
                Log.e("Permission", "initButtonStates: isImproveAccuracyWiFi true");
                wifiScanLayout.setVisibility(View.VISIBLE);
                updateButtonState(wifiScanButton, false);
                wifiScanGranted = true;
            } else {
                Log.e("Permission", "initButtonStates: isImproveAccuracyWiFi false");
                wifiScanLayout.setVisibility(View.VISIBLE);
                updateButtonState(wifiScanButton, true);
                wifiScanGranted = false;
            }
        } else {
            wifiScanLayout.setVisibility(View.GONE);
        }

        // Visibility is chosen by OS version rather than by SHOW_STORAGE_PERMISSION. On versions
        // between the two checks the row is hidden and storage counts as granted, so
        // confirmPermissionsAndExit will not list it.
        if (FoboBaseActivity.isAndroid10OrEarlier()) {
            if (isStorageGranted()) {
                Log.e("Permission", "initButtonStates: isStorageGranted true");
                storageLayout.setVisibility(View.VISIBLE);
                updateButtonState(storageButton, false);
                storageGranted = true;
            } else {
                Log.e("Permission", "initButtonStates: isStorageGranted false");
                storageLayout.setVisibility(View.VISIBLE);
                updateButtonState(storageButton, true);
                storageGranted = false;
            }
        } else if (FoboBaseActivity.isTiramisuOrLater()) {
            if (isStorageGranted()) {
                Log.e("Permission", "initButtonStates: isStorageGranted true");
                storageLayout.setVisibility(View.VISIBLE);
                updateButtonState(storageButton, false);
                storageGranted = true;
            } else {
                Log.e("Permission", "initButtonStates: isStorageGranted false");
                storageLayout.setVisibility(View.VISIBLE);
                updateButtonState(storageButton, true);
                storageGranted = false;
            }
        } else {
            storageLayout.setVisibility(View.GONE);
            storageGranted = true;
        }

        // On S or later the alarm row is shown and SHOW_ALARM_PERMISSION is written true.
        // Otherwise the row is hidden and the flag is written false, so refresh and exit skip
        // alarms. onCreate does not write this flag, so this pass owns it.
        if (FoboBaseActivity.isSOrLater()) {
            if (isAlarmPermissionGranted()) {
                Log.e("Permission", "initButtonStates: isAlarmGranted true");
                alarmLayout.setVisibility(View.VISIBLE);
                updateButtonState(alarmButton, false);
                FoboApplication.instance.putBooleanPreference("SHOW_ALARM_PERMISSION", true);
                alarmGranted = true;
            } else {
                Log.e("Permission", "initButtonStates: isAlarmGranted false");
                alarmLayout.setVisibility(View.VISIBLE);
                updateButtonState(alarmButton, true);
                FoboApplication.instance.putBooleanPreference("SHOW_ALARM_PERMISSION", true);
                alarmGranted = false;
            }
        } else {
            alarmLayout.setVisibility(View.GONE);
            FoboApplication.instance.putBooleanPreference("SHOW_ALARM_PERMISSION", false);
        }

        // CRASH_ANALYSIS_PERMISSION_RATIONALE defaults to true, and both init passes clear it at
        // their end. The crash row therefore appears here only if no init pass has run before.
        // After a first run it stays hidden, with crashAnalyticGranted false, which later visits
        // do not count.
        if (FoboApplication.instance.getBooleanPreference("CRASH_ANALYSIS_PERMISSION_RATIONALE", true)) {
            crashAnalyticLayout.setVisibility(View.VISIBLE);
            if (FoboApplication.instance.getBooleanPreference("CRASH_ANALYTIC_PERMISSION", false)) {
                updateButtonState(crashAnalyticButton, false);
                crashAnalyticGranted = true;
            } else {
                updateButtonState(crashAnalyticButton, true);
                crashAnalyticGranted = false;
            }
        } else {
            crashAnalyticLayout.setVisibility(View.GONE);
            crashAnalyticGranted = false;
        }

        FoboApplication.instance.putBooleanPreference("CRASH_ANALYSIS_PERMISSION_RATIONALE", false);

        // check continue button can be skip or continue
        updateContinueButtonText();
        // From here on onResume may call refreshButtonStates.
        buttonStatesInitialized = true;
    }

    // init button states for the first time instance
    private void initFirstButtonStates() {
        // First-run pass. Besides setting rows and cached grants, it writes the SHOW_* flags from
        // the OS version and the current grants. Those flags then decide which optional rows later
        // visits and the refresh consider.
        Log.e("Permission", "initButtonStates: ");
        if (isNotificationGranted()) {
            Log.e("Permission", "initFirstButtonStates: notification true");
            notificationLayout.setVisibility(View.VISIBLE);
            updateButtonState(notificationButton, false);
            notificationGranted = true;
        } else {
            Log.e("Permission", "initFirstButtonStates: notification false");
            notificationLayout.setVisibility(View.VISIBLE);
            updateButtonState(notificationButton, true);
            notificationGranted = false;
        }

        // On S or later the Bluetooth row is shown and counted. Otherwise it is hidden and its
        // flag is cleared, so no later check looks at Bluetooth.
        if (FoboBaseActivity.isSOrLater()) {
            FoboApplication.instance.putBooleanPreference("SHOW_BLUETOOTH_PERMISSION", true);
            if (isBluetoothGranted()) {
                Log.e("Permission", "initFirstButtonStates: isBluetoothGranted true");
                bluetoothLayout.setVisibility(View.VISIBLE);
                updateButtonState(bluetoothButton, false);
                bluetoothGranted = true;
            } else {
                Log.e("Permission", "initFirstButtonStates: isBluetoothGranted false");
                bluetoothLayout.setVisibility(View.VISIBLE);
                updateButtonState(bluetoothButton, true);
            }
        } else {
            bluetoothLayout.setVisibility(View.GONE);
            FoboApplication.instance.putBooleanPreference("SHOW_BLUETOOTH_PERMISSION", false);
        }

        if (isLocationGranted()) {
            Log.e("Permission", "initFirstButtonStates: isLocationGranted true");
            locationLayout.setVisibility(View.VISIBLE);
            updateButtonState(locationButton, false);
            locationGranted = true;
        } else {
            Log.e("Permission", "initFirstButtonStates: isLocationGranted false");
            locationLayout.setVisibility(View.VISIBLE);
            updateButtonState(locationButton, true);
            locationGranted = false;
        }

        // summary text based on OS version
        if (FoboBaseActivity.isSOrLater()) {
            summaryText.setText(getString(R.string.permission_summary_s));
        } else {
            summaryText.setText(getString(R.string.permission_summary_old));
        }

        if (isCameraGranted()) {
            Log.e("Permission", "initFirstButtonStates: isCameraPermission true");
            cameraLayout.setVisibility(View.VISIBLE);
            updateButtonState(cameraButton, false);
            cameraGranted = true;
        } else {
            Log.e("Permission", "initFirstButtonStates: isCameraPermission false");
            cameraLayout.setVisibility(View.VISIBLE);
            updateButtonState(cameraButton, true);
            cameraGranted = false;
        }

        // Battery optimization is shown and counted on every first run, whatever the OS version.
        FoboApplication.instance.putBooleanPreference("SHOW_BATTERY_PERMISSION", true);

        if (isBatteryUnrestricted()) {
            Log.e("Permission", "initFirstButtonStates: isBatteryUnresticted true");
            batteryLayout.setVisibility(View.VISIBLE);
            updateButtonState(batteryButton, false);
            batteryGranted = true;
        } else {
            Log.e("Permission", "initFirstButtonStates: isBatteryUnresticted false");
            batteryLayout.setVisibility(View.VISIBLE);
            updateButtonState(batteryButton, true);
            batteryGranted = false;
        }

        // SHOW_STORAGE_PERMISSION is written true only when storage is missing now. For example,
        // if storage is already granted at first run, the refresh on later visits skips the
        // storage check entirely.
        if (FoboBaseActivity.isAndroid10OrEarlier()) {
            if (isStorageGranted()) {
                Log.e("Permission", "initFirstButtonStates: isStorageGranted true");
                storageLayout.setVisibility(View.VISIBLE);
                updateButtonState(storageButton, false);
                FoboApplication.instance.putBooleanPreference("SHOW_STORAGE_PERMISSION", false);
                storageGranted = true;
            } else {
                Log.e("Permission", "initFirstButtonStates: isStorageGranted false");
                storageLayout.setVisibility(View.VISIBLE);
                updateButtonState(storageButton, true);
                FoboApplication.instance.putBooleanPreference("SHOW_STORAGE_PERMISSION", true);
                storageGranted = false;
            }
        } else if (FoboBaseActivity.isTiramisuOrLater()) {
            if (isStorageGranted()) {
                Log.e("Permission", "initFirstButtonStates: isStorageGranted true");
                storageLayout.setVisibility(View.VISIBLE);
                updateButtonState(storageButton, false);
                FoboApplication.instance.putBooleanPreference("SHOW_STORAGE_PERMISSION", false);
                storageGranted = true;
            } else {
                Log.e("Permission", "initFirstButtonStates: isStorageGranted false");
                storageLayout.setVisibility(View.VISIBLE);
                updateButtonState(storageButton, true);
                FoboApplication.instance.putBooleanPreference("SHOW_STORAGE_PERMISSION", true);
                storageGranted = false;
            }
        } else {
            storageLayout.setVisibility(View.GONE);
            FoboApplication.instance.putBooleanPreference("SHOW_STORAGE_PERMISSION", false);
            storageGranted = true;
        }

        if (FoboBaseActivity.isSOrLater()) {
            if (isAlarmPermissionGranted()) {
                Log.e("Permission", "initFirstButtonStates: isAlarmGranted true");
                alarmLayout.setVisibility(View.VISIBLE);
                updateButtonState(alarmButton, false);
                FoboApplication.instance.putBooleanPreference("SHOW_ALARM_PERMISSION", true);
                alarmGranted = true;
            } else {
                Log.e("Permission", "initFirstButtonStates: isAlarmGranted false");
                alarmLayout.setVisibility(View.VISIBLE);
                updateButtonState(alarmButton, true);
                FoboApplication.instance.putBooleanPreference("SHOW_ALARM_PERMISSION", true);
                alarmGranted = false;
            }
        } else {
            alarmLayout.setVisibility(View.GONE);
            FoboApplication.instance.putBooleanPreference("SHOW_ALARM_PERMISSION", false);
            // Below S, alarmGranted is set true so the alarm row can never count as missing.
            alarmGranted = true;
        }

        // The Wi-Fi row is shown only when scanning is not already available, and no button state
        // is set here. wifiScanGranted keeps its current value.
        if (isWifiScanAvailable(this)) {
            Log.e("Permission", "initFirstButtonStates: isImproveAccuracyWiFi true");
            wifiScanLayout.setVisibility(View.GONE);
            FoboApplication.instance.putBooleanPreference("SHOW_WIFI_SCAN_PERMISSION", false);
        } else {
            Log.e("Permission", "initFirstButtonStates: isImproveAccuracyWiFi false");
            wifiScanLayout.setVisibility(View.VISIBLE);
            FoboApplication.instance.putBooleanPreference("SHOW_WIFI_SCAN_PERMISSION", true);
        }

        // On first run the crash-analytics row is shown regardless of the rationale preference.
        crashAnalyticLayout.setVisibility(View.VISIBLE);
        if (FoboApplication.instance.getBooleanPreference("CRASH_ANALYTIC_PERMISSION", false)) {
            updateButtonState(crashAnalyticButton, false);
            crashAnalyticGranted = true;
        } else {
            updateButtonState(crashAnalyticButton, true);
            crashAnalyticGranted = false;
        }
        FoboApplication.instance.putBooleanPreference("CRASH_ANALYSIS_PERMISSION_RATIONALE", false);

        // check continue button can be skip or continue
        updateContinueButtonText();
        buttonStatesInitialized = true;
    }


    /**
     * True only when the app is already exempt from battery optimizations. Any exception is
     * reported through CrashReporter and reads as not exempt. The listener callbacks are empty, so
     * the report's outcome is ignored.
     */
    private boolean isBatteryUnrestricted() {
        try {
            String packageName = this.getPackageName();
            PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
            // Any result other than exempt falls through to the final false.
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                return true;
            }

        } catch (Exception e) {
            CrashReporter.reportCrash(this, "Permission", "isBatteryUnresticted", e.getMessage(), new CrashReporter.CrashLogCallback() {
                @Override
                public void onError() {

                }

                @Override
                public void onSuccess() {

                }

                @Override
                public void onNotAllowToSendInternalCrashLog() {

                }

                @Override
                public void onNoInternetConnection() {

                }
            });
        }
        return false;
    }

    /**
     * Both conditions must hold: PermissionCheckingHelper must report the notification permission,
     * and NotificationManagerCompat must report notifications enabled for the app.
     */
    private boolean isNotificationGranted() {
        if (!areNotificationsEnabled()) {
            Log.e("Permission", "isNotificationGranted: false");
            return false;
        }
        // Covers the case where the permission is held but the app's notifications are switched
        // off in system settings.
        if (notificationManagerCompat != null && !notificationManagerCompat.areNotificationsEnabled()) {
            Log.e("Permission", "isNotificationGranted: notificationManagerCompat false");
            return false;
        }
        Log.e("Permission", "isNotificationGranted: true");
        return true;
    }



    /**
     * Either answer marks the row as handled and sets CRASH_ANALYTIC_PERMISSION true, so the row
     * turns green even after a No. The two answers differ only in the CRASH_ANALYTIC value they
     * store.
     */
    private void showCrashAnalyticsDialog() {
        showConfirmDialog(this, getString(R.string.settingsTitleCrashAnalytics),
                getString(R.string.settingsTextCrashAnalytics),
                getString(R.string.settings_yes_2),
                getString(R.string.settings_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateButtonState(crashAnalyticButton, false);
                        crashAnalyticGranted = true;
                        updateContinueButtonText();
                        FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC_PERMISSION", true);
                        FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC", true);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateButtonState(crashAnalyticButton, false);
                        crashAnalyticGranted = true;
                        updateContinueButtonText();
                        FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC_PERMISSION", true);
                        FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC", false);
                    }
                });
    }

    /**
     * Reached when fine and background location are held but the location mode is not high
     * accuracy. OK closes this warning and opens location settings, which also sets the preference
     * that turns off the mode check afterwards.
     */
    private void showLocationSettingsWarning() {
        showWarningDialog(this, getString(R.string.app_name),
                getString(R.string.permission_location_message_normal),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissWarningDialog();
                                openLocationSettings();
                            }
                        });
                    }
                });
    }


    /**
     * Always returns true, so every branch guarded by it runs.
     */
    private static boolean isPermissionCheckSupported() {
        return true;
    }

    /**
     * Each request in this class asks for one permission, so only grantResults[0] is examined. An
     * empty grantResults array, as when the prompt is interrupted, takes the same path as a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("Permission", "onRequestPermissionsResult: requestCode = " + requestCode + ", grantResults length = " + grantResults.length);

        if (grantResults.length > 0) {
            Log.e("Permission", "onRequestPermissionsResult: grantResults[0] = " + grantResults[0]);
        }

        if (requestCode == storageRequestCode) {
            if (isPermissionCheckSupported()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateButtonState(storageButton, false);
                    storageGranted = true;
                    updateContinueButtonText();
                } else {
                    storageGranted = false;
                }
            }
        } else if (requestCode == bluetoothScanRequestCode) {
            // A granted scan request runs checkBluetoothPermissions again. That either prompts for
            // BLUETOOTH_CONNECT next or, if connect is already held, marks the row granted.
            if (isPermissionCheckSupported()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkBluetoothPermissions();
                } else {
                    bluetoothGranted = false;
                }
            }
        } else if (requestCode == bluetoothConnectRequestCode) {
            if (isPermissionCheckSupported()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkBluetoothPermissions();
                } else {
                    bluetoothGranted = false;
                }
            }
        } else if (requestCode == fineLocationRequestCode) {
            // Granting fine location runs the chain again, which moves on to background location
            // and then to the mode check. A denial leaves locationGranted false, as
            // checkLocationPermissions set it before prompting.
            if (isPermissionCheckSupported()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkLocationPermissions();
                }
            }
        } else if (requestCode == backgroundLocationRequestCode) {
            if (isPermissionCheckSupported()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkLocationPermissions();
                }
            }
        } else if (requestCode == cameraRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateButtonState(cameraButton, false);
                cameraGranted = true;
                updateContinueButtonText();
            } else {
                cameraGranted = false;
            }
        } else if (requestCode == notificationRequestCode) {
            if (isPermissionCheckSupported()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateButtonState(notificationButton, false);
                    notificationGranted = true;
                    updateContinueButtonText();
                } else {
                    notificationGranted = false;
                }
            }
        }
        // The superclass is called only after this class's own handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only the battery result is acted on here. Other returning screens rely on the onResume
     * refresh.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("Permission", "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);

        if (requestCode == notificationSettingsRequestCode) {
            // states are refreshed in onResume
        } else if (requestCode == batteryRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (isBatteryUnrestricted()) {
                    updateButtonState(batteryButton, false);
                    batteryGranted = true;
                    updateContinueButtonText();
                } else {
                    // The exemption may not be reported at once when the dialog returns. For
                    // example, at the OK result isBatteryUnrestricted may still read false. It is
                    // checked once more after 1000 ms, and if it is still false, the button stays
                    // as it is until the next onResume refresh.
                    Log.e("Permission", "onActivityResult: if battery still returns false so delay before update");
                    // If battery still returns false, try again after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isBatteryUnrestricted()) {
                                updateButtonState(batteryButton, false);
                                batteryGranted = true;
                                updateContinueButtonText();
                            }
                        }
                    }, 1000);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each row button starts its own request or settings flow. The continue button runs the same
     * exit check as back.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.b_storage:
                handleStorageDialogPermission();
                break;
            case R.id.b_location:
                checkLocationPermissions();
                break;
            case R.id.b_continue:
                confirmPermissionsAndExit();
                break;
            case R.id.b_notification:
                handleNotificationPermission();
                break;
            case R.id.b_bluetooth:
                checkBluetoothPermissions();
                break;
            case R.id.b_crash_analytic:
                showCrashAnalyticsDialog();
                break;
            case R.id.b_camera:
                requestCameraPermission();
                break;
            case R.id.b_battery:
                requestBatteryOptimizationExemption();
                break;
            case R.id.b_alarm:
                requestAlarmPermission();
                break;
            case R.id.b_wifi_scan:
                requestWifiScanAlwaysAvailable();
                break;
        }
    }

    /**
     * Refreshes before super.onResume. This catches grants the user changed in system screens
     * whose results are not otherwise handled, such as app details, notification settings, alarm
     * access, Wi-Fi scanning and location settings.
     */
    @Override
    protected void onResume() {
        if (buttonStatesInitialized) {
            refreshButtonStates();
        }
        super.onResume();
    }

    /**
     * Runs on every start, including a return from a settings screen. Without Bluetooth LE a
     * non-cancelable warning appears, and OK finishes the activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showWarningDialog(this, getString(R.string.app_name),
                    getString(R.string.no_bl_le), new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, final int id) {
                            dismissWarningDialog();
                            finish();
                        }
                    });
        }
    }

    /**
     * Order matters here: font scale and theme are applied before setContentView, views are looked
     * up before listeners are attached and before the init passes touch them, and the SHOW_* flags
     * are written before the init pass that reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge drawing lets content go under the system bars. The insets listener attached
        // below adds the padding back.
        EdgeToEdge.enable(this);

        adjustFontScale(getResources().getConfiguration());

        applyThemeColour();

        setContentView(R.layout.activity_fobo_first_time);

        // Without extras firstTime stays false, so the screen behaves as a later visit.
        Bundle bFirstTime = getIntent().getExtras();
        if (bFirstTime == null) {
            Log.e("Permission", "bundle is null");
        } else {
            firstTime = bFirstTime.getBoolean("isFirstTime");
        }

        View rootView = findViewById(R.id.permission_setting_root);
        TypedValue typedValue = new TypedValue();
        // Resolves the background colour from the theme that applyThemeColour set. resolveRefs is
        // true so references resolve to a final value.
        getTheme().resolveAttribute(R.attr.permissionSettingBg, typedValue, true);
        rootView.setBackgroundColor(typedValue.data);

        // Passing false asks for light status-bar icons drawn over the background.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);

        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
            return applyWindowInsetsPadding(v, windowInsets);
        });
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        TextView toolbarTitle = myToolbar.findViewById(R.id.toolbar_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        toolbarTitle.setText(getString(R.string.permission_dialog_title));

        // Runs the same id-to-style mapping as applyThemeColour when NIGHT_MODE is off. This
        // happens after the layout has already been inflated.
        if (!FoboApplication.instance.getBooleanPreference("NIGHT_MODE", false)) {
            ImageView logo = findViewById(R.id.logo);
            int themeColourId = FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0);
            switch (themeColourId) {
                case 0:
                    setTheme(R.style.AppTheme_NoActionBar_Blue);
                    break;
                case 1:
                    setTheme(R.style.AppTheme_NoActionBar_Green);
                    break;
                case 2:
                    setTheme(R.style.AppTheme_NoActionBar_Orange);
                    break;
                default:
                    // Fallback to blue theme if somehow an invalid id appears
                    setTheme(R.style.AppTheme_NoActionBar_Blue);
                    break;
            }
        }
        // storage
        storageLayout = findViewById(R.id.rl_storage);
        // notification
        notificationLayout = findViewById(R.id.rl_notification);
        // bluetooth
        bluetoothLayout = findViewById(R.id.rl_bluetooth);
        // location
        locationLayout = findViewById(R.id.rl_location);
        // crash analytic
        crashAnalyticLayout = findViewById(R.id.rl_crash_analytic);
        // camera
        cameraLayout = findViewById(R.id.rl_camera);
        // battery
        batteryLayout = findViewById(R.id.rl_battery);
        // alarm
        alarmLayout = findViewById(R.id.rl_alarm);
        // wifi
        wifiScanLayout = findViewById(R.id.rl_wifi_scan);
        // summary
        summaryText = findViewById(R.id.tv_summary);

        // storage
        storageButton = findViewById(R.id.b_storage);
        // notification
        notificationButton = findViewById(R.id.b_notification);
        // bluetooth
        bluetoothButton = findViewById(R.id.b_bluetooth);
        // location
        locationButton = findViewById(R.id.b_location);
        // crash analytic
        crashAnalyticButton = findViewById(R.id.b_crash_analytic);
        // camera
        cameraButton = findViewById(R.id.b_camera);
        // battery
        batteryButton = findViewById(R.id.b_battery);
        // alarm
        alarmButton = findViewById(R.id.b_alarm);
        // wifi
        wifiScanButton = findViewById(R.id.b_wifi_scan);

        continueButton = findViewById(R.id.b_continue);

        storageButton.setOnClickListener(this);
        notificationButton.setOnClickListener(this);
        bluetoothButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        crashAnalyticButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        batteryButton.setOnClickListener(this);
        alarmButton.setOnClickListener(this);
        wifiScanButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);

        // Assigned before either init pass, so the notification checks inside it can use the
        // app-level enabled state.
        notificationManagerCompat = NotificationManagerCompat.from(this);

        // Bluetooth and battery flags are written here for every launch. The first-run pass writes
        // them again with the same outcome.
        if (FoboBaseActivity.isSOrLater()) {
            FoboApplication.instance.putBooleanPreference("SHOW_BLUETOOTH_PERMISSION", true);
        } else {
            FoboApplication.instance.putBooleanPreference("SHOW_BLUETOOTH_PERMISSION", false);
        }

        FoboApplication.instance.putBooleanPreference("SHOW_BATTERY_PERMISSION", true);

        // Check storage permission availability
        if (FoboBaseActivity.isAndroid10OrEarlier()) {
            if (isStorageGranted()) {
                FoboApplication.instance.putBooleanPreference("SHOW_STORAGE_PERMISSION", false);
            } else {
                FoboApplication.instance.putBooleanPreference("SHOW_STORAGE_PERMISSION", true);
            }
        } else if (FoboBaseActivity.isTiramisuOrLater()) {
            if (isStorageGranted()) {
                FoboApplication.instance.putBooleanPreference("SHOW_STORAGE_PERMISSION", false);
            } else {
                FoboApplication.instance.putBooleanPreference("SHOW_STORAGE_PERMISSION", true);
            }
        } else {
            FoboApplication.instance.putBooleanPreference("SHOW_STORAGE_PERMISSION", false);
        }

        // Check wifi scan always available
        if (isWifiScanAvailable(this)) {
            FoboApplication.instance.putBooleanPreference("SHOW_WIFI_SCAN_PERMISSION", false);
        } else {
            FoboApplication.instance.putBooleanPreference("SHOW_WIFI_SCAN_PERMISSION", true);
        }

        // The first-run pass rewrites the SHOW_* flags from what it finds. The normal pass only
        // reads them, apart from the alarm flag.
        if (firstTime) {
            initFirstButtonStates();
        } else {
            initButtonStates();
        }
    }

    /**
     * Back never leaves directly. It goes through the same missing-permission check and dialogs as
     * the continue button.
     */
    @Override
    public void onBackPressed() {
        confirmPermissionsAndExit();
    }

    /**
     * Builds the activity context from a copy of the configuration with the stable device density
     * and a font scale of 1. For example, a user display-size setting that gives 480 dpi on a 420
     * dpi stable device is reset to 420, so layouts ignore display-size and font-size settings.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (newBase != null) {
            Configuration cfg = new Configuration(newBase.getResources().getConfiguration());
            int densityDpi = newBase.getResources().getDisplayMetrics().densityDpi;
            if (densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
                // force the stable density
                cfg.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            }
            cfg.fontScale = 1;

            super.attachBaseContext(newBase.createConfigurationContext(cfg));
        } else {
            super.attachBaseContext(newBase);
        }
    }


    /**
     * SDK 29 and above, since P is 28.
     */
    private static boolean isAndroid10OrNewer() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    // Storage permissions
    private static boolean isLegacyStorageVersion() {
        // SDK 29 and below, where WRITE_EXTERNAL_STORAGE is the storage permission checked.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q;
    }

    /**
     * SDK 33 and above, where READ_MEDIA_IMAGES is the storage permission checked.
     */
    private static boolean isTiramisuOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * A missing permission goes to the request flow. A held permission with notifications switched
     * off goes to the notification-settings dialog. When both are fine, the tap does nothing.
     */
    private void handleNotificationPermission() {
        if (!areNotificationsEnabled()) {
            requestNotificationPermission();
        } else {
            if (notificationManagerCompat != null && !notificationManagerCompat.areNotificationsEnabled()) {
                showNotificationSettingsDialog(getString(R.string.permission_notification_dialog_title),
                        String.format(getString(R.string.permission_message_normal),
                                getString(R.string.permission_notification_title)));
            }
        }
    }

    /**
     * Settings opens the app's notification settings screen with this package as the target. That
     * screen's result is not used, and the state is re-read in onResume.
     */
    private void showNotificationSettingsDialog(String title, String message) {
        Log.e("Permission", "checkNotificationFeatures: ");
        showConfirmDialog(this, title,
                message,
                FoboApplication.instance.getString(R.string.app_settings_text),
                FoboApplication.instance.getString(R.string.cancel_txt),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // opens the app's notification settings screen directly
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                        startActivityForResult(intent, notificationSettingsRequestCode);
                    }
                }, null);
    }

    /**
     * The rationale preference is set before the first system prompt, so only the first tap ever
     * shows the system dialog. Every later tap opens the settings dialog instead, whatever the
     * user answered. shouldShowRequestPermissionRationale is only logged.
     */
    private void requestNotificationPermission() {
        Log.e("Permission", "grantNotificationPermission: ");
        if (!FoboApplication.instance.getBooleanPreference("NOTIFICATION_PERMISSION_RATIONALE", false)) {
            FoboApplication.instance.putBooleanPreference("NOTIFICATION_PERMISSION_RATIONALE", true);
            ActivityCompat.requestPermissions(PermissionSettingActivity.this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    notificationRequestCode);
            if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                Log.e("Permission", "grantNotificationPermission: shouldShowRequestPermissionRationale true");
            } else {
                Log.e("Permission", "grantNotificationPermission: shouldShowRequestPermissionRationale false");
            }
        } else {
            Log.e("Permission", "grantNotificationPermission: app settings after rationale");
            showNotificationSettingsDialog(getString(R.string.permission_notification_dialog_title),
                    String.format(getString(R.string.permission_message_normal),
                            getString(R.string.permission_notification_title)));
        }
    }

    /**
     * Returns PermissionCheckingHelper's answer for the notification permission unchanged.
     */
    private boolean areNotificationsEnabled() {
        if (PermissionCheckingHelper.hasNotificationPermission(this)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * On SDK 29 and below the result follows WRITE_EXTERNAL_STORAGE, and on 33 and above it
     * follows READ_MEDIA_IMAGES. On SDK 30–32 no permission is checked and the result is true.
     */
    private boolean isStorageGranted() {
        if (isLegacyStorageVersion()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        } else if (isTiramisuOrLater()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private void handleStorageDialogPermission() {
        Log.e("Permission", "grantStorageDialogPermission: ");
        requestStoragePermission();
    }

    /**
     * Follows the same first-tap-prompts, later-taps-go-to-settings pattern as notifications. On
     * SDK 30–32 the flag is still set but no permission is requested, since neither version branch
     * matches.
     */
    private void requestStoragePermission() {
        Log.e("Permission", "grantStoragePermission: ");
        if (!FoboApplication.instance.getBooleanPreference("STORAGE_PERMISSION_RATIONALE", false)) {
            FoboApplication.instance.putBooleanPreference("STORAGE_PERMISSION_RATIONALE", true);
            if (isLegacyStorageVersion()) {
                ActivityCompat.requestPermissions(PermissionSettingActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        storageRequestCode);
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Log.e("Permission", "grantStoragePermission: shouldShowRequestPermissionRationale true");
                } else {
                    Log.e("Permission", "grantStoragePermission: shouldShowRequestPermissionRationale false");
                }
            } else if (isTiramisuOrLater()) {
                ActivityCompat.requestPermissions(PermissionSettingActivity.this,
                        new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                        storageRequestCode);
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES)) {
                    Log.e("Permission", "grantStoragePermission: shouldShowRequestPermissionRationale true");
                } else {
                    Log.e("Permission", "grantStoragePermission: shouldShowRequestPermissionRationale false");
                }
            }
        } else {
            Log.e("Permission", "grantStoragePermission: app settings after rationale");
            showAppSettingsDialog(getString(R.string.permission_storage_dialog_title),
                    String.format(getString(R.string.permission_message_normal),
                            getString(R.string.permission_storage_title)));
        }
    }

    /**
     * Replaces any current dialog with a non-cancelable titled message, so the user must press its
     * button. Exceptions from dismissing or showing are only printed, and in that case no dialog
     * appears.
     */
    private void showWarningDialog(Context context, String titleText,
                                   String messageText, DialogInterface.OnClickListener listener) {
        if (context != null) {
            if (currentDialog != null) {
                try {
                    currentDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            currentDialog = TitledMessageDialog.newInstance(messageText, titleText, listener);
            currentDialog.setCancelable(false);
            try {
                currentDialog.show(getFragmentManager(), "WarningInfoDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dismisses the current dialog only if it is a TitledMessageDialog, so a confirm dialog is
     * left open.
     */
    private void dismissWarningDialog() {
        if (currentDialog != null && currentDialog instanceof TitledMessageDialog) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces any current dialog with a non-cancelable two-button confirm dialog. A null
     * cancelHandler is passed through to ConfirmDialog as given. Callers use that for a cancel
     * button that only closes the dialog.
     */
    private void showConfirmDialog(Context context, String titleText,
                                   String messageText, String yesText, String noText,
                                   DialogInterface.OnClickListener proceedHandler, DialogInterface.OnClickListener cancelHandler) {
        if (context != null) {
            if (currentDialog != null) {
                try {
                    currentDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            currentDialog = ConfirmDialog
                    .newInstance(titleText, messageText, yesText, noText, proceedHandler, cancelHandler);
            currentDialog.setCancelable(false);
            try {
                currentDialog.show(getFragmentManager(), "ConfirmDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Settings opens the system app-details screen for this package, where the user can grant
     * permissions by hand. The result is not awaited, and onResume re-reads the state.
     */
    private void showAppSettingsDialog(String title, String message) {
        showConfirmDialog(PermissionSettingActivity.this, title,
                message,
                FoboApplication.instance.getString(R.string.app_settings_text),
                FoboApplication.instance.getString(R.string.cancel_txt),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", PermissionSettingActivity.this.getPackageName(),
                                null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }, null);
    }

    private void handleBackgroundLocation() {
        requestBackgroundLocationPermission();
    }

    private void handleBluetoothScan() {
        requestBluetoothScanPermission();
    }

    private void handleBluetoothConnect() {
        requestBluetoothConnectPermission();
    }

    private void handleFineLocation() {
        Log.e("Permission", "fineLocationPermissionDialog: ");
        requestFineLocationPermission();
    }

    /**
     * Same one-prompt pattern. Later taps show a location-specific app-settings message, which
     * background location shares.
     */
    private void requestFineLocationPermission() {
        if (!FoboApplication.instance.getBooleanPreference("FINE_LOCATION_PERMISSION_RATIONALE", false)) {
            FoboApplication.instance.putBooleanPreference("FINE_LOCATION_PERMISSION_RATIONALE", true);
            ActivityCompat.requestPermissions(PermissionSettingActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    fineLocationRequestCode);
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                Log.e("Permission", "grantFineLocationPermission: shouldShowRequestPermissionRationale true");
            } else {
                Log.e("Permission", "grantFineLocationPermission: shouldShowRequestPermissionRationale false");
            }
        } else {
            Log.e("Permission", "grantFineLocationPermission: app settings after rationale");
            showAppSettingsDialog(getString(R.string.permission_location_dialog_title),
                    getString(R.string.permission_location_message));
        }
    }

    /**
     * Asked only after fine location is held, because isBackgroundLocationMissing is false while
     * fine location is missing.
     */
    private void requestBackgroundLocationPermission() {
        if (!FoboApplication.instance.getBooleanPreference("BACKGROUND_LOCATION_PERMISSION_RATIONALE", false)) {
            FoboApplication.instance.putBooleanPreference("BACKGROUND_LOCATION_PERMISSION_RATIONALE", true);
            ActivityCompat.requestPermissions(PermissionSettingActivity.this,
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    backgroundLocationRequestCode);
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                Log.e("Permission", "grantBackgroundPermission: shouldShowRequestPermissionRationale true");
            } else {
                Log.e("Permission", "grantBackgroundPermission: shouldShowRequestPermissionRationale false");
            }
        } else {
            Log.e("Permission", "grantBackgroundPermission: app settings after rationale");
            showAppSettingsDialog(getString(R.string.permission_location_dialog_title),
                    getString(R.string.permission_location_message));
        }
    }

    /**
     * Same one-prompt pattern, with the Bluetooth field title in the app-settings message.
     */
    private void requestBluetoothConnectPermission() {
        Log.e("Permission", "grantBluetoothConnectPermission: ");
        if (!FoboApplication.instance.getBooleanPreference("BLUETOOTH_CONNECT_PERMISSION_RATIONALE", false)) {
            FoboApplication.instance.putBooleanPreference("BLUETOOTH_CONNECT_PERMISSION_RATIONALE", true);
            ActivityCompat.requestPermissions(PermissionSettingActivity.this,
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    bluetoothConnectRequestCode);
            if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                Log.e("Permission", "grantBluetoothConnectPermission: shouldShowRequestPermissionRationale true");
            } else {
                Log.e("Permission", "grantBluetoothConnectPermission: shouldShowRequestPermissionRationale false");
            }
        } else {
            Log.e("Permission", "grantBluetoothConnectPermission: app settings after rationale");
            showAppSettingsDialog(getString(R.string.permission_bluetooth_dialog_title),
                    String.format(getString(R.string.permission_message_normal),
                            getString(R.string.permission_bluetooth_field_title)));
        }
    }

    /**
     * Checks scan first, then connect, and prompts for only one at a time. Each grant returns
     * through onRequestPermissionsResult and calls this method again, so a device missing both
     * sees two prompts in a row before the row turns green.
     */
    private void checkBluetoothPermissions() {
        Log.e("Permission", "grantBluetoothPermissionChecking: ");
        if (isBluetoothScanMissing()) {
            Log.e("Permission", "grantBluetoothPermissionChecking: isBluetoothScan");
            handleBluetoothScan();
        } else if (isBluetoothConnectMissing()) {
            Log.e("Permission", "grantBluetoothPermissionChecking: isBluetoothConnect");
            handleBluetoothConnect();
        } else {
            Log.e("Permission", "grantBluetoothPermissionChecking: else");
            bluetoothGranted = true;
            updateButtonState(bluetoothButton, false);
            updateContinueButtonText();
        }
    }

    /**
     * Both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be held. The scan check runs first, so a
     * device missing both logs only the scan message.
     */
    private boolean isBluetoothGranted() {
        if (isBluetoothScanMissing()) {
            Log.e("Permission", "isBluetoothGranted: isBluetoothScan false");
            return false;
        } else if (isBluetoothConnectMissing()) {
            Log.e("Permission", "isBluetoothGranted: isBluetoothConnect false");
            return false;
        } else {
            return true;
        }
    }

    private boolean isBluetoothScanMissing() {
        return !PermissionCheckingHelper.hasBluetoothScanPermission(this);
    }

    private boolean isBluetoothConnectMissing() {
        return !PermissionCheckingHelper.hasBluetoothConnectPermission(this);
    }

    private void requestBluetoothScanPermission() {
        Log.e("Permission", "grantBluetoothScanPermission: ");
        if (!FoboApplication.instance.getBooleanPreference("BLUETOOTH_SCAN_PERMISSION_RATIONALE", false)) {
            FoboApplication.instance.putBooleanPreference("BLUETOOTH_SCAN_PERMISSION_RATIONALE", true);
            ActivityCompat.requestPermissions(PermissionSettingActivity.this,
                    new String[]{Manifest.permission.BLUETOOTH_SCAN},
                    bluetoothScanRequestCode);
            if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) {
                Log.e("Permission", "grantBluetoothScanPermission: shouldShowRequestPermissionRationale true");
            } else {
                Log.e("Permission", "grantBluetoothScanPermission: shouldShowRequestPermissionRationale false");
            }
        } else {
            Log.e("Permission", "grantBluetoothScanPermission: app settings after rationale");
            showAppSettingsDialog(getString(R.string.permission_bluetooth_dialog_title),
                    String.format(getString(R.string.permission_message_normal),
                            getString(R.string.permission_bluetooth_field_title)));
        }
    }

    /**
     * Sets BACKGROUND_LOCATION_PERMISSION before launching, so isLocationModeRestricted stops
     * checking the mode even if the user changes nothing.
     */
    private void openLocationSettings() {
        FoboApplication.instance.putBooleanPreference("BACKGROUND_LOCATION_PERMISSION", true);
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, locationSettingsRequestCode);
    }

    /**
     * Handles the first missing step in the order fine location, background location, location
     * mode. For example, with fine granted, background missing and mode low, only the background
     * prompt is shown now. The mode warning comes after that grant arrives.
     */
    private void checkLocationPermissions() {
        Log.e("Permission", "grantLocationPermissionChecking: " + "isFineLocationPermission() = " + isFineLocationMissing() +
                ", isBackgroundLocation() = " + isBackgroundLocationMissing() +
                ", isLocationMode(this) = " + isLocationModeRestricted(this));
        if (isFineLocationMissing()) {
            locationGranted = false;
            handleFineLocation();
        } else if (isBackgroundLocationMissing()) {
            locationGranted = false;
            handleBackgroundLocation();
        } else if (isLocationModeRestricted(this)) {
            locationGranted = false;
            showLocationSettingsWarning();
        } else {
            Log.e("Permission", "grantLocationPermissionChecking: else");
            locationGranted = true;
            updateButtonState(locationButton, false);
            updateContinueButtonText();
        }
    }

    private boolean isFineLocationMissing() {
        return !PermissionCheckingHelper.hasLocationPermission(this);
    }

    /**
     * True only when fine location is held and background is not, so it never overlaps with
     * isFineLocationMissing.
     */
    private boolean isBackgroundLocationMissing() {
        return PermissionCheckingHelper.hasLocationPermission(this) && !PermissionCheckingHelper.hasBackgroundLocationPermission(this);
    }

    /**
     * Applies the same three steps as checkLocationPermissions without prompting. The mode check
     * uses the application context.
     */
    private boolean isLocationGranted() {
        Log.e("Permission", "isLocationGranted: ");
        if (isFineLocationMissing()) {
            Log.e("Permission", "isFineLocationPermission: false");
            return false;
        } else if (isBackgroundLocationMissing()) {
            Log.e("Permission", "isBackgroundLocation: false");
            return false;
        } else if (isLocationModeRestricted(FoboApplication.instance)) {
            Log.e("Permission", "isLocationMode: false");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same one-prompt pattern. Its result updates the row directly in onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        Log.e("Permission", "grantCameraPermission: ");
        if (!FoboApplication.instance.getBooleanPreference("CAMERA_PERMISSION_RATIONALE", false)) {
            FoboApplication.instance.putBooleanPreference("CAMERA_PERMISSION_RATIONALE", true);
            ActivityCompat.requestPermissions(PermissionSettingActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    cameraRequestCode);
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                Log.e("Permission", "grantCameraPermission: shouldShowRequestPermissionRationale true");
            } else {
                Log.e("Permission", "grantCameraPermission: shouldShowRequestPermissionRationale false");
            }
        } else {
            Log.e("Permission", "grantCameraPermission: app settings after rationale");
            showAppSettingsDialog(getString(R.string.permission_camera_dialog_title),
                    String.format(getString(R.string.permission_message_normal),
                            getString(R.string.permission_camera_title)));
        }
    }

    /**
     * Returns PermissionCheckingHelper's camera answer unchanged.
     */
    private boolean isCameraGranted() {
        if (!PermissionCheckingHelper.hasCameraPermission(this)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A failed launch is reported through CrashReporter and the row stays as it was. The report's
     * outcome is ignored.
     */
    private void requestBatteryOptimizationExemption() {
        Log.e("Permission", "grantBatteryUnrestricted: ");
        try {
            Intent intent = new Intent();
            String packageName = this.getPackageName();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The package: data URI names this app, so the system dialog asks about exempting this
            // package.
            intent.setData(Uri.parse("package:" + packageName));
            startActivityForResult(intent, batteryRequestCode);
        } catch (Exception e) {
            CrashReporter.reportCrash(this, "Permission", "grantBatteryUnrestricted", e.getMessage(), new CrashReporter.CrashLogCallback() {
                @Override
                public void onError() {

                }

                @Override
                public void onSuccess() {

                }

                @Override
                public void onNotAllowToSendInternalCrashLog() {

                }

                @Override
                public void onNoInternetConnection() {

                }
            });
        }
    }

    /**
     * Launched without a result code, so the new alarm state appears only through the onResume
     * refresh. A launch failure is reported through CrashReporter, and its outcome is ignored.
     */
    private void requestAlarmPermission() {
        Log.e("Permission", "grantAlarmPermission: ");
        try {
            Intent intent = new Intent();
            String packageName = this.getPackageName();
            intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        } catch (Exception e) {
            CrashReporter.reportCrash(this, "Permission", "grantAlarmPermission", e.getMessage(), new CrashReporter.CrashLogCallback() {
                @Override
                public void onError() {

                }

                @Override
                public void onSuccess() {

                }

                @Override
                public void onNotAllowToSendInternalCrashLog() {

                }

                @Override
                public void onNoInternetConnection() {

                }
            });
        }
    }

    /**
     * Returns PermissionCheckingHelper's exact-alarm answer and logs it.
     */
    private boolean isAlarmPermissionGranted() {
        if (!PermissionCheckingHelper.hasAlarmPermission(this)) {
            Log.e("Permission", "isAlarmGranted: false");
            return false;
        } else {
            Log.e("Permission", "isAlarmGranted: true");
            return true;
        }
    }

    /**
     * The result code is not acted on in onActivityResult. Whether scanning became available is
     * read again by the onResume refresh while SHOW_WIFI_SCAN_PERMISSION is true.
     */
    private void requestWifiScanAlwaysAvailable() {
        Intent intent = new Intent(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE);
        startActivityForResult(intent, wifiScanRequestCode);
    }
}
