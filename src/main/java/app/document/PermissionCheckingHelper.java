/*
 * Answers whether the runtime permissions checked here are granted, gating each by
 * FoboBaseActivity's version checks, and turns the missing ones into a user-facing sentence built
 * from string resources. Each has* check is a static method around
 * ContextCompat.checkSelfPermission, and some run another check first: connect runs the scan check
 * and background location runs the fine location check. hasAllPermissions combines five of them,
 * and getMissingPermissionText calls them again group by group to choose its phrases and commas.
 * Nothing is cached, so every call reads the current grant state.
 */
package app.document;

import my.com.valletra.fobotire2.R;
import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;

/**
 * Permissions that do not exist on the running Android version count as granted. A null context
 * counts as not granted once a version check passes. Exceptions are sent to CrashReporter with an
 * empty listener, and the check then returns false.
 */
public abstract class PermissionCheckingHelper {

    /**
     * Short-circuits in this order: storage, fine location, background location, Bluetooth scan,
     * Bluetooth connect. Notification, camera and alarm are not part of it.
     */
    public static boolean hasAllPermissions(Context context) {
        return hasStoragePermission(context) &&
                hasFineLocationPermission(context) &&
                hasBackgroundLocation(context) &&
                hasBluetoothScanPermission(context) &&
                hasBluetoothConnectPermission(context);
    }

    /**
     * Shows the Bluetooth warning when the adapter is off and returns false in either case.
     */
    public static boolean checkPermissionsAndWarn(Context context) {
        if (!BleUtils.isBluetoothEnabled())
            BleUtils.showWarning();
        return false;
    }

    /**
     * With hasExplanation the text covers location and Bluetooth only. On the isQOrLater path it
     * also adds the background phrase after the suffix when location is missing. Without
     * hasExplanation it covers storage, location, Bluetooth and notification. Example, with
     * explanation, location and Bluetooth both missing: prefix, " location phrase,", " bluetooth
     * phrase", then suffix.
     */
    public static String getMissingPermissionText(Context context, boolean hasExplanation) {
        // A null context returns this empty string; an exception returns whatever text was built
        // up to that point.
        String missingPermission = "";
        try {
            if (context != null) {
                String permission = context.getString(R.string.permission_missing_prefix);
                if (hasExplanation) {
                    missingPermission = permission;
                    // Location counts as missing when either fine or background location is not
                    // granted.
                    if (!PermissionCheckingHelper.hasFineLocationPermission(context) || !PermissionCheckingHelper.hasBackgroundLocation(context)) {
                        missingPermission += " " + context.getString(R.string.permission_missing_location);
                        if (!PermissionCheckingHelper.hasBluetoothScanPermission(context) || !PermissionCheckingHelper.hasBluetoothConnectPermission(context))
                            missingPermission += ",";
                    }

                    if (!PermissionCheckingHelper.hasBluetoothScanPermission(context) || !PermissionCheckingHelper.hasBluetoothConnectPermission(context)) {
                        missingPermission += " " + context.getString(R.string.permission_missing_bluetooth);
                    }

                    missingPermission += context.getString(R.string.permission_missing_suffix);
                    if (FoboBaseActivity.isQOrLater() && (!PermissionCheckingHelper.hasFineLocationPermission(context) || !PermissionCheckingHelper.hasBackgroundLocation(context))) {
                        missingPermission += " " + context.getString(R.string.permission_missing_background);
                    }
                } else {
                    missingPermission = permission;
                    // Storage is named only when isAndroid10OrEarlier holds. Its comma checks
                    // every later group.
                    if (!PermissionCheckingHelper.hasStoragePermission(context) && FoboBaseActivity.isAndroid10OrEarlier()) {
                        missingPermission += " " + context.getString(R.string.permission_missing_storage);
                        if (!PermissionCheckingHelper.hasFineLocationPermission(context) || !PermissionCheckingHelper.hasBackgroundLocation(context) || !PermissionCheckingHelper.hasBluetoothScanPermission(context) || !PermissionCheckingHelper.hasBluetoothConnectPermission(context) || !PermissionCheckingHelper.hasNotificationPermission(context))
                            missingPermission += ",";
                    }

                    if (!PermissionCheckingHelper.hasFineLocationPermission(context) || !PermissionCheckingHelper.hasBackgroundLocation(context)) {
                        missingPermission += " " + context.getString(R.string.permission_missing_location);
                        if (!PermissionCheckingHelper.hasBluetoothScanPermission(context) || !PermissionCheckingHelper.hasBluetoothConnectPermission(context))
                            missingPermission += ",";
                    }

                    if (!PermissionCheckingHelper.hasBluetoothScanPermission(context) || !PermissionCheckingHelper.hasBluetoothConnectPermission(context)) {
                        missingPermission += " " + context.getString(R.string.permission_missing_bluetooth);

                        if (!PermissionCheckingHelper.hasNotificationPermission(context))
                            missingPermission += ",";
                    }

                    // Notification is the last group, so no comma follows it.
                    if (!PermissionCheckingHelper.hasNotificationPermission(context)) {
                        missingPermission += " " + context.getString(R.string.permission_missing_notification);
                    }

                    missingPermission += context.getString(R.string.permission_missing_suffix);
                }
            }
        } catch (Exception exception) {
            CrashReporter.reportCrash(context, "PermissionCheckingHelper", "checkingMissingPermissionText", exception.getMessage(), new CrashReporter.CrashLogCallback() {
                @Override
                public void onError() {
                }

                @Override
                public void onNoInternetConnection() {
                }

                @Override
                public void onNotAllowToSendInternalCrashLog() {
                }

                @Override
                public void onSuccess() {
                }
            });
        }
        return missingPermission;
    }

    /**
     * Always names the location group alone, without checking any grant. context is used without a
     * null guard, so it must be non-null.
     */
    public static String getPermissionRationale(Context context) {
        String rationale = context.getString(R.string.permission_missing_prefix) +
                " " +
                context.getString(R.string.permission_missing_location);

        rationale += context.getString(R.string.permission_missing_suffix);
        return rationale;
    }

    /**
     * On the isSOrLater path the answer is canScheduleExactAlarms(), and a null context or an
     * exception gives false. Otherwise it returns true without reading context.
     */
    public static boolean hasAlarmPermission(Context context) {
        if (FoboBaseActivity.isSOrLater()) {
            if (context != null) {
                try {

                    return ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
                } catch (Exception exception) {
                    CrashReporter.reportCrash(context, "PermissionCheckingHelper", "isAlarmPermission", exception.getMessage(), new CrashReporter.CrashLogCallback() {
                        @Override
                        public void onError() {
                        }

                        @Override
                        public void onNoInternetConnection() {
                        }

                        @Override
                        public void onNotAllowToSendInternalCrashLog() {
                        }

                        @Override
                        public void onSuccess() {
                        }
                    });
                }
            }
            return false;
        }
        return true;
    }

    /**
     * A null context gives false before any version check. When fine location is granted and
     * isQOrLater holds, the result is the ACCESS_BACKGROUND_LOCATION grant. When isQOrLater does
     * not hold, it returns true after the fine location check.
     */
    public static boolean hasBackgroundLocationPermission(Context context) {
        if (context != null) {
            try {
                if (hasLocationPermission(context)) {
                    if (FoboBaseActivity.isQOrLater()) {
                        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    }
                }
            } catch (Exception exception) {
                CrashReporter.reportCrash(context, "PermissionCheckingHelper", "isBackgroundLocationPermission", exception.getMessage(), new CrashReporter.CrashLogCallback() {
                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onNoInternetConnection() {
                    }

                    @Override
                    public void onNotAllowToSendInternalCrashLog() {
                    }

                    @Override
                    public void onSuccess() {
                    }
                });
                return false;
            }
        } else return false;
        return true;
    }

    /**
     * Checks the version first: when isQOrLater does not hold it returns true for any context,
     * including null. On the isQOrLater path, fine location is tested before the background grant
     * is read.
     */
    public static boolean hasBackgroundLocation(Context context) {
        if (FoboBaseActivity.isQOrLater()) {
            if (context != null) {
                try {
                    if (hasFineLocationPermission(context)) {
                        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    }
                } catch (Exception exception) {
                    CrashReporter.reportCrash(context, "PermissionCheckingHelper", "isBackgroundLocationPermission", exception.getMessage(), new CrashReporter.CrashLogCallback() {
                        @Override
                        public void onError() {
                        }

                        @Override
                        public void onNoInternetConnection() {
                        }

                        @Override
                        public void onNotAllowToSendInternalCrashLog() {
                        }

                        @Override
                        public void onSuccess() {
                        }
                    });
                    return false;
                }
            } else return false;
        }
        return true;
    }

    /**
     * Reads BLUETOOTH_CONNECT once hasBluetoothScanPermission returns true. When isSOrLater does
     * not hold, it returns true without touching context.
     */
    public static boolean hasBluetoothConnectPermission(Context context) {
        if (FoboBaseActivity.isSOrLater()) {
            if (context != null) {
                try {
                    if (hasBluetoothScanPermission(context))
                        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
                } catch (Exception exception) {
                    CrashReporter.reportCrash(context, "PermissionCheckingHelper", "isBluetoothConnectPermission", exception.getMessage(), new CrashReporter.CrashLogCallback() {
                        @Override
                        public void onError() {
                        }

                        @Override
                        public void onNoInternetConnection() {
                        }

                        @Override
                        public void onNotAllowToSendInternalCrashLog() {
                        }

                        @Override
                        public void onSuccess() {
                        }
                    });
                    return false;
                }
            } else return false;
        }
        return true;
    }

    /**
     * Connect already tests scan, so scan is read twice here.
     */
    public static boolean hasBluetoothPermissions(Context context) {
        return hasBluetoothScanPermission(context) && hasBluetoothConnectPermission(context);
    }

    /**
     * Gated by isSOrLater; off that path the result is true for any context.
     */
    public static boolean hasBluetoothScanPermission(Context context) {
        if (FoboBaseActivity.isSOrLater()) {
            if (context != null) {
                try {
                    return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
                } catch (Exception exception) {
                    CrashReporter.reportCrash(context, "PermissionCheckingHelper", "isBluetoothScanPermission", exception.getMessage(), new CrashReporter.CrashLogCallback() {
                        @Override
                        public void onError() {
                        }

                        @Override
                        public void onNoInternetConnection() {
                        }

                        @Override
                        public void onNotAllowToSendInternalCrashLog() {
                        }

                        @Override
                        public void onSuccess() {
                        }
                    });
                    return false;
                }
            } else return false;
        }
        return true;
    }

    /**
     * No version gate, so a null context or an exception gives false.
     */
    public static boolean hasCameraPermission(Context context) {
        if (context != null) {
            try {
                return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            } catch (Exception exception) {
                CrashReporter.reportCrash(context, "PermissionCheckingHelper", "isCameraPermission", exception.getMessage(), new CrashReporter.CrashLogCallback() {
                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onNoInternetConnection() {
                    }

                    @Override
                    public void onNotAllowToSendInternalCrashLog() {
                    }

                    @Override
                    public void onSuccess() {
                    }
                });
                return false;
            }
        } else return false;
    }

    /**
     * Tests ACCESS_FINE_LOCATION just as hasFineLocationPermission does and reports under the same
     * "isLocationPermission" name, but returns false from inside the catch.
     */
    public static boolean hasLocationPermission(Context context) {
        if (context != null) {
            try {
                return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            } catch (Exception exception) {
                CrashReporter.reportCrash(context, "PermissionCheckingHelper", "isLocationPermission", exception.getMessage(), new CrashReporter.CrashLogCallback() {
                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onNoInternetConnection() {
                    }

                    @Override
                    public void onNotAllowToSendInternalCrashLog() {
                    }

                    @Override
                    public void onSuccess() {
                    }
                });
                return false;
            }
        } else return false;
    }

    /**
     * Returns true without reading settings when isAndroid9OrLater holds or the
     * BACKGROUND_LOCATION_PERMISSION preference is set. Otherwise only LOCATION_MODE_HIGH_ACCURACY
     * counts, so battery-saving or sensors-only modes give false.
     */
    public static boolean isLocationEnabled(Context context) {
        if (FoboBaseActivity.isAndroid9OrLater() || FoboApplication.instance.getBooleanPreference("BACKGROUND_LOCATION_PERMISSION", false))
            return true;


        int locationMode = 0;

        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            // A missing setting is treated as high accuracy, which makes the result true.
            locationMode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        }

        return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
    }


    /**
     * After an exception is reported, control falls through to the false at the end.
     */
    public static boolean hasFineLocationPermission(Context context) {

        if (context != null) {
            try {
                return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            } catch (Exception exception) {
                CrashReporter.reportCrash(context, "PermissionCheckingHelper", "isLocationPermission", exception.getMessage(), new CrashReporter.CrashLogCallback() {
                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onNoInternetConnection() {
                    }

                    @Override
                    public void onNotAllowToSendInternalCrashLog() {
                    }

                    @Override
                    public void onSuccess() {
                    }
                });
            }
        }
        return false;
    }

    /**
     * Reads POST_NOTIFICATIONS on the isTiramisuOrLater path; otherwise returns true for any
     * context.
     */
    public static boolean hasNotificationPermission(Context context) {
        if (FoboBaseActivity.isTiramisuOrLater()) {
            if (context != null) {
                try {
                    return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
                } catch (Exception exception) {
                    CrashReporter.reportCrash(context, "PermissionCheckingHelper", "isNotificationPermission", exception.getMessage(), new CrashReporter.CrashLogCallback() {
                        @Override
                        public void onError() {
                        }

                        @Override
                        public void onNoInternetConnection() {
                        }

                        @Override
                        public void onNotAllowToSendInternalCrashLog() {
                        }

                        @Override
                        public void onSuccess() {
                        }
                    });
                    return false;
                }
            } else return false;
        }
        return true;
    }

    /**
     * Works in three version bands: WRITE_EXTERNAL_STORAGE when isAndroid10OrEarlier holds,
     * READ_MEDIA_IMAGES when isTiramisuOrLater holds, and true between them. In the first two
     * bands a null context gives false, and an exception falls through to the final false.
     */
    public static boolean hasStoragePermission(Context context) {
        if (FoboBaseActivity.isAndroid10OrEarlier()) {
            if (context != null) {
                try {
                    return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                } catch (Exception exception) {
                    CrashReporter.reportCrash(context, "PermissionCheckingHelper", "isStoragePermission", exception.getMessage(), new CrashReporter.CrashLogCallback() {
                        @Override
                        public void onError() {
                        }

                        @Override
                        public void onNoInternetConnection() {
                        }

                        @Override
                        public void onNotAllowToSendInternalCrashLog() {
                        }

                        @Override
                        public void onSuccess() {
                        }
                    });
                }
            } else return false;
        } else if (FoboBaseActivity.isTiramisuOrLater()) {
            if (context != null) {

                try {
                    return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
                } catch (Exception exception) {
                    CrashReporter.reportCrash(context, "PermissionCheckingHelper", "isStoragePermission", exception.getMessage(), new CrashReporter.CrashLogCallback() {
                        @Override
                        public void onError() {
                        }

                        @Override
                        public void onNoInternetConnection() {
                        }

                        @Override
                        public void onNotAllowToSendInternalCrashLog() {
                        }

                        @Override
                        public void onSuccess() {
                        }
                    });
                }
            } else return false;
        } else return true;
        return false;
    }
}
