/*
 * Base activity for the app's signed-in screens. It sends signed-out users to the login screen,
 * walks the user through a chain of permission and settings prompts, and then runs a startup
 * sequence. checkPermissions drives the chain through runPermissionCheckFlow, which opens the
 * first prompt still needed; the prompts' result handlers call back into the chain, and a declined
 * step clears its do…Check flag so the next pass skips it. Once the chain has passed, onResume
 * runs postPermissionChecks, and signInUser leads through a token check, an optional
 * advertisement, account migration and unit preferences to a firmware check that runs TI, MLX 900,
 * MLX 1400 and ends in giveRate. Static flags stop these one-shot steps from repeating on other
 * screens until sign-out or logout clears some of them.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.CrashReporter;
import app.document.CrashReportHelper;
import app.document.CipherHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.LocationHelper;
import app.document.MigrationHelper;
import app.document.MileageHelper;
import app.document.AlertUtils;
import app.document.PermissionCheckingHelper;
import app.document.ProgressTracker;
import app.document.ReminderHelper;
import app.document.ToastHelper;
import app.document.UnitConverter;
import app.document.UserPrefs;
import app.dialog.FlagPickerDialog;
import app.dialog.MessageDialog3;
import app.dialog.SegmentedChoiceDialog;
import org.shredzone.commons.suncalc.SunTimes;

import android.Manifest;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.broadcast.BluetoothBroadcastReceiver;
import my.com.valletra.fobotire2.broadcast.LocationBroadcastReceiver;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.Service;
import my.com.valletra.fobotire2.services.FoboService;
import my.com.valletra.fobotire2.services.OverlayService;
import my.com.valletra.fobotire2.widgets.TireWidgetProvider;

/**
 * Every screen that extends this class shares the static flags below, so a step finished on one
 * screen counts as finished on the others for the life of the process. Instance fields such as the
 * do…Check flags start over on each new activity instance. Subclasses that override lifecycle
 * methods must call through to super, because onStart, onResume and onDestroy handle registration,
 * sign-in routing and unregistration here.
 */
public abstract class FoboBaseActivity extends AppCompatActivity {
    /**
     * Set when every check in runPermissionCheckFlow has passed, or passed within its window;
     * checkPermissions then skips the chain and onResume runs the post-permission checks. Cleared
     * by signOutUser.
     */
    public static boolean permissionChecksPassed;
    /**
     * Set by the first postPermissionChecks run, so migrateUserData and saveAppVersion are started
     * from there only once; later runs may show the new-app notice instead. signOutUser and logout
     * leave it set.
     */
    public static boolean postPermissionChecksRun;
    /**
     * Makes checkLatestFirmware start the download sequence only once; later calls go straight to
     * giveRate. logout clears it so the next session checks again.
     */
    public static boolean isFirmwareChecked;
    /**
     * While true, initUserPreference does nothing. In this class it is set only when the user
     * picks units in the measurement picker, and it is cleared by signOutUser.
     */
    public static boolean isUserPreferenceChecked;
    /**
     * Set before the version is even read, so saveAppVersion sends at most one request per
     * session, even when that request fails; logout clears it.
     */
    public static boolean isSavingAppVersion;
    /**
     * BleUtils.startScan runs only when both this flag and isLocationOn are true. Here it is set
     * from the adapter's state when the permission chain passes, and from the result of the
     * enable-Bluetooth screen.
     */
    public static boolean isBluetoothOn;
    /**
     * Set from the providers' state when the permission chain passes and from the result of the
     * location settings screen, and cleared when the location prompt is declined.
     */
    public static boolean isLocationOn;
    /**
     * Created on first use in requestLocationUpdate.
     */
    private LocationManager locationManager;
    /**
     * Replaced in each onStart; onStop drops whatever is still queued on it.
     */
    private Handler handler;
    /**
     * Both receivers are registered in onResume only while their field is null, so each activity
     * holds at most one of each. onDestroy unregisters them and nulls the fields.
     */
    private LocationBroadcastReceiver locationReceiver;
    private BluetoothBroadcastReceiver bluetoothReceiver;
    private GoogleSignInClient googleSignInClient;
    /**
     * Cached by isServiceRunning on its first call.
     */
    private ActivityManager activityManager;
    /**
     * Set when the one-minute or seven-day window in runPermissionCheckFlow has run out, or when
     * the chain passes. While it is set, onRequestPermissionsResult shows no rationale toasts. A
     * denied Bluetooth-connect request then opens the settings dialog instead of continuing the
     * Bluetooth checks.
     */
    private boolean isRequesting = false;
    /**
     * Per instance. It is set once migrateUserData finds a signed-in user with an email; after
     * that, further calls only save the app version and load the user preference.
     */
    private boolean isMigrationDone = false;
    /**
     * Each do…Check flag starts true and is cleared when its step is declined, fails, or has
     * returned from its settings screen. The matching test then reports the step as done, so the
     * chain moves on instead of asking again. The flags live on the instance, so a new activity
     * asks the cleared steps again.
     */
    private boolean doStorageCheck = true;
    private boolean doFineLocationCheck = true;
    private boolean doBackgroundLocationCheck = true;
    private boolean doBluetoothScanCheck = true;
    private boolean doBluetoothConnectCheck = true;
    private boolean doWifiCheck = true;
    private boolean doBluetoothOnCheck = true;
    private boolean doLocationSettingsCheck = true;
    private boolean doBatteryCheck = true;
    private boolean doNotificationCheck = true;
    /**
     * Set by the first back press on FoboMainActivity and reset after 2000 ms, so only a second
     * press within that time leaves the app.
     */
    private boolean willExit = false;
    /**
     * True while Picasso is fetching the advertisement picture. showAdvertisement starts no second
     * download while it is set, and onCreate resets it.
     */
    private boolean isGettingAdvertisement = false;
    private Target advertTarget;

    public static boolean isQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isROrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Inclusive of Q, so Android 10 counts as both isQOrLater and isAndroid10OrEarlier.
     * needsStoragePermission and requestStorageOrMediaPermission use this helper to choose
     * WRITE_EXTERNAL_STORAGE.
     */
    public static boolean isAndroid10OrEarlier() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q;
    }

    public static boolean isSOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean isROrEarlier() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.R;
    }

    public static boolean isTiramisuOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * The four helpers below return true on every device. The isLocationPermissionSupported guards
     * in onRequestPermissionsResult and in the request methods therefore always pass.
     */
    public static boolean isLocationPermissionSupported() {
        return true;
    }

    public static boolean needsBackgroundLocationSupported() {
        return true;
    }

    public static boolean isBackgroundLocationSupported() {
        return true;
    }

    public static boolean isForegroundServiceSupported() {
        return true;
    }

    /**
     * Compares with > P, so it is true from API 29 upward and false on API 28 itself.
     * needsLocationModeFix applies only where this is false.
     */
    public static boolean isAndroid9OrLater() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    /**
     * Lower-cases the manufacturer string and looks for one maker's name in it. On a matching
     * device the answer stays true until the sound preference is stored as true, which
     * showNotificationSoundSettings does when the user taps its dialog, so the chain offers that
     * step once. On other devices the answer is always false.
     */
    public static boolean isXiaomiSoundSettingNeeded() {
        if (Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
            return !FoboApplication.instance.getBooleanPreference("NOTIFICATION_SOUND_XIAOMI", false);
        } else {
            return false;
        }
    }

    /**
     * Upper-cases the first character of each string and drops the maker when the model already
     * starts with it. Example: maker "acme" and model "acme X1" become "Acme" and "Acme X1"; the
     * model starts with the maker, so the result is "Acme X1". Model "x1" would instead be joined
     * to give "Acme X1". Both strings must be non-empty, because substring(0, 1) throws on an
     * empty one.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        model = model.substring(0, 1).toUpperCase() + model.substring(1);
        manufacturer = manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1);
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Entry to the firmware sequence, reached from initUserPreference. Each stage looks up the
     * newest file and downloads and unpacks it when its name differs from the stored one, then
     * moves on. A failed lookup or no connection also skips to the next stage. The stages run TI,
     * MLX 900, MLX 1400, and the last one calls giveRate.
     */
    public void checkLatestFirmware() {
        if (!isFirmwareChecked) {
            isFirmwareChecked = true;
            Log.e("FoboActivity", "check Latest Firmware");
            getLatestTiFirmware();
        } else {
            giveRate();
        }
    }

    /**
     * The zip is named after the stored latest TI version, or a built-in default when none is
     * stored. It is deleted first so an older download does not stay in external storage. Every
     * callback hops to the UI thread before choosing the next stage.
     */
    private void getLatestTiFirmware() {
        Log.e("FoboActivity", "checkLatestTiFirmware");
        File file = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_TI_FIRMWARE", "FBMSSR_R01.03.04") + ".zip");
        if (file.exists()) {
            Log.e("FoboActivity", "delete latest ti firmware zip file - avoid zip file still in external storage");
            file.delete();
        }
        DocumentHelper.getFirmwareList(this, false, false, new DocumentHelper.FirmwareListCallback() {
            @Override
            public void onFailure(String message) {
                runOnUiThread(() -> {
                    Log.e("FoboActivity", "on Error");
                    getLatestMlx900Firmware();
                });
            }

            @Override
            public void onDataReceived(String fileName, String fileTitle, String fileContainer, String fileContent) {
                runOnUiThread(() -> {
                    Log.e("FoboActivity", "getLatestFirmware");
                    // The same name as the stored one means the device copy is current, so the
                    // sequence moves on. Any other name, newer or not, is downloaded.
                    if (fileName.equals(FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_TI_FIRMWARE", "FBMSSR_R01.03.04"))) {
                        getLatestMlx900Firmware();
                    } else {
                        downloadTiFirmware(fileName, fileContainer);
                    }
                });
            }

            @Override
            public void onNoInternetConnection() {
                runOnUiThread(() -> {
                    Log.e("FoboActivity", "on No internet connection");
                    getLatestMlx900Firmware();
                });
            }
        });
    }

    /**
     * Reorders the list result's (fileName, fileContainer) into the (container, title) order that
     * downloadTiFirmwareFile takes.
     */
    private void downloadTiFirmware(String fileName, String fileContainer) {
        Log.e("FoboActivity", "requestDownloadTiFirmware");
        downloadTiFirmwareFile(fileContainer, fileName);
    }

    private void downloadTiFirmwareFile(String container, String containerTitle) {
        Log.e("FoboActivity", "startDownloadTiFirmware");
        Log.e("FoboActivity", "startDownloadTiFirmware fileName: " + containerTitle);
        // Nothing runs after this call here. Whatever follows the download is up to the
        // FirmwareDownloadListener built with this activity and the file title.
        DocumentHelper.downloadFirmware(this, container, containerTitle, new FirmwareDownloadListener(this, containerTitle));
    }

    /**
     * Unpacks each named zip from the app's external files folder into that same folder, records
     * the title as the newest version of its chip family, and moves the firmware sequence on.
     * isMlx and is900 choose the family: not MLX means TI and continues to MLX 900; MLX with is900
     * continues to MLX 1400; MLX without it ends in giveRate. Example: title "T" removes "T.zip"
     * and stores "T" as the latest version and "T.bin" as the OAD file.
     */
    public void unzipFirmware(List containerList, String title, boolean isMlx, boolean is900) {
        Log.e("FoboActivity", "unzipFirmware: ");
        FileOutputStream outStream = null;
        try {
            for (Object containerValue : containerList) {
                // Each list item is a file name inside the external files folder. A missing file
                // raises FileNotFoundException, which ends the whole loop.
                File zipFile = new File(FoboApplication.instance.getExternalFilesDir(null), (String) containerValue);
                FileInputStream fIn = new FileInputStream(zipFile);
                ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fIn));
                ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {
                    Log.e("FoboActivity", "unzipFirmware: ze = " + entry.getName() + ", size = " + entry.getSize());
                    File outFile = new File(FoboApplication.instance.getExternalFilesDir(null), entry.getName());
                    // The trailing separator stops a sibling folder, whose name merely begins with
                    // this folder's name, from passing the prefix test below.
                    String targetDir = FoboApplication.instance.getExternalFilesDir(null).getCanonicalPath() + File.separator;
                    // entries resolving outside the target folder are skipped
                    if (!entry.getName().contains("MACOSX") && !entry.isDirectory()
                            && outFile.getCanonicalPath().startsWith(targetDir)) {
                        // One field is reused for every extracted file. Each stream is closed
                        // after its entry, and the finally block closes whichever one is still
                        // open after a failure.
                        outStream = new FileOutputStream(outFile);
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = zin.read(buffer)) != -1) {
                            outStream.write(buffer, 0, len);
                        }
                        outStream.close();
                    }
                    // closeEntry finishes the current entry so getNextEntry can move to the next
                    // one; skipped entries are passed over the same way.
                    zin.closeEntry();
                }
                fIn.close();
                zin.close();
            }
            // Only the zip named after the title is removed, and only after all entries are
            // unpacked; other zips in the list stay on disk.
            File file = new File(FoboApplication.instance.getExternalFilesDir(null), title + ".zip");
            if (file.exists()) {
                Log.e("FoboActivity", "remove zip firmware: " + title);
                file.delete();
            }
            // The stored version name is what this family's next lookup compares against. The .bin
            // name is kept under the matching OAD preference.
            if (isMlx) {
                if (is900) {
                    FoboApplication.instance.putStringPreference("PREFERENCE_LATEST_MLX_900_FIRMWARE", title);
                    FoboApplication.instance.putStringPreference("PREFERENCE_FIRMWARE_OAD_MLX_900_FILE", title + ".bin");
                    getLatestMlx1400Firmware();
                } else {
                    FoboApplication.instance.putStringPreference("PREFERENCE_LATEST_MLX_1400_FIRMWARE", title);
                    FoboApplication.instance.putStringPreference("PREFERENCE_FIRMWARE_OAD_MLX_1400_FILE", title + ".bin");
                    giveRate();
                }
            } else {
                FoboApplication.instance.putStringPreference("PREFERENCE_LATEST_TI_FIRMWARE", title);
                FoboApplication.instance.putStringPreference("PREFERENCE_FIRMWARE_OAD_TI_FILE", title + ".bin");
                getLatestMlx900Firmware();
            }
        } catch (FileNotFoundException e) {
            // On failure nothing is recorded, so the next run finds the names different and
            // downloads again. The sequence still moves to the same next stage, so later families
            // are still checked.
            e.printStackTrace();
            if (isMlx) {
                if (is900) {
                    getLatestMlx1400Firmware();
                } else {
                    giveRate();
                }
            } else {
                getLatestMlx900Firmware();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (isMlx) {
                if (is900) {
                    getLatestMlx1400Firmware();
                } else {
                    giveRate();
                }
            } else {
                getLatestMlx900Firmware();
            }
        } finally {
            // Closing here matters only when an exception left a stream open; errors while closing
            // are ignored.
            try {
                if (outStream != null) outStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Second stage, reached from the TI stage or from its unzip. It follows the TI stage's pattern
     * with its own stored name and default. A failed lookup or no connection moves on to the MLX
     * 1400 stage.
     */
    void getLatestMlx900Firmware() {
        Log.e("FoboActivity", "checkLatestMlx900Firmware");
        File file = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_MLX_900_FIRMWARE", "MLXAPP_R01.03.04") + ".zip");
        if (file.exists()) {
            file.delete();
        }
        DocumentHelper.getFirmwareList(this, true, true, new DocumentHelper.FirmwareListCallback() {
            @Override
            public void onFailure(String message) {
                runOnUiThread(() -> {
                    getLatestMlx1400Firmware();
                });
            }

            @Override
            public void onDataReceived(String fileName, String fileTitle, String fileContainer, String fileContent) {
                runOnUiThread(() -> {
                    Log.e("FoboActivity", "getLatestFirmware");
                    if (fileName.equals(FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_MLX_900_FIRMWARE", "MLXAPP_R01.03.04"))) {
                        getLatestMlx1400Firmware();
                    } else {
                        downloadMlx900Firmware(fileName, fileContainer);
                    }
                });
            }

            @Override
            public void onNoInternetConnection() {
                runOnUiThread(() -> {
                    getLatestMlx1400Firmware();
                });
            }
        });
    }

    /**
     * is900 true tells downloadMlxFirmware, and through it the listener, that this file belongs to
     * the 900 family.
     */
    private void downloadMlx900Firmware(String fileName, String fileContainer) {
        Log.e("FoboActivity", "requestDownloadMlx900Firmware");
        downloadMlxFirmware(fileContainer, fileName, true);
    }

    /**
     * Shared by both MLX stages. The download result goes to an MlxFirmwareListener given the
     * activity, the file name and is900, so one download path serves both families.
     */
    private void downloadMlxFirmware(String fileContainer, String fileName, boolean is900) {
        Log.e("FoboActivity", "startDownloadMlxFirmware is900: " + is900);
        Log.e("FoboActivity", "startDownloadMlxFirmware fileName: " + fileName);
        DocumentHelper.downloadFirmware(this, fileContainer, fileName, new MlxFirmwareListener(this, fileName, is900));
    }

    /**
     * Last stage. Every outcome here ends in giveRate: current, failed, offline, or after
     * unzipFirmware has unpacked a new file.
     */
    void getLatestMlx1400Firmware() {
        Log.e("FoboActivity", "checkLatestMlx1400Firmware");
        File file = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_MLX_1400_FIRMWARE", "MLXAPP_R05.03.04") + ".zip");
        if (file.exists()) {
            file.delete();
        }
        DocumentHelper.getFirmwareList(this, true, false, new DocumentHelper.FirmwareListCallback() {
            @Override
            public void onFailure(String message) {
                runOnUiThread(() -> {
                    Log.e("FoboActivity", "onError");
                    giveRate();
                });
            }

            @Override
            public void onDataReceived(String fileName, String fileTitle, String fileContainer, String fileContent) {
                runOnUiThread(() -> {
                    Log.e("FoboActivity", "getLatestFirmware");
                    if (fileName.equals(FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_MLX_1400_FIRMWARE", "MLXAPP_R05.03.04"))) {
                        giveRate();
                    } else {
                        downloadMlx1400Firmware(fileName, fileContainer);
                    }
                });
            }

            @Override
            public void onNoInternetConnection() {
                runOnUiThread(() -> {
                    Log.e("FoboActivity", "onNoInternetConnection");
                    giveRate();
                });
            }
        });
    }

    private void downloadMlx1400Firmware(String fileName, String fileContainer) {
        downloadMlxFirmware(fileContainer, fileName, false);
    }

    /**
     * End of the firmware sequence; it only closes any loading dialog still shown. Subclasses may
     * override it because it is public.
     */
    public void giveRate() {
        Log.e("FoboActivity", "giveRate");
        DialogManager.dismissLoadingDialog();
    }

    /**
     * Sends the app's version name once per session. Because the static flag is set before the
     * version is read, a missing version or a failed request still counts as done and later calls
     * return at once. That is why the migration code can call this in almost every branch. A
     * cancel reply is handled as an invalid token: BLE, GPS tracking and location updates stop,
     * and logout clears the session.
     */
    final void saveAppVersion() {
        if (!isSavingAppVersion) {
            isSavingAppVersion = true;
            if (getAppVersionName() != null && !getAppVersionName().equals("")) {
                DocumentHelper.saveAppVersion(getAppVersionName(), new DocumentHelper.AppVersionCallback() {
                    @Override
                    public void onCancel() {
                        runOnUiThread(() -> {
                            Log.e("FoboActivity", "token invalid in save app version");

                            BleUtils.reset();
                            MileageHelper.stopGps();
                            LocationHelper.stopLocationUpdates();
                            logout();
                        });
                    }

                    @Override
                    public void onFailure(String message) {
                        runOnUiThread(() -> {
                            Log.e("FoboActivity", "OnFailed");
                            Log.e("FoboActivity", "Save App Version onFailed message: " + message);
                        });
                    }

                    @Override
                    public void onError() {
                        runOnUiThread(() -> {
                            Log.e("FoboActivity", "Save App Version onError");
                        });
                    }

                    @Override
                    public void onNoInternetConnection() {
                        runOnUiThread(() -> {
                            Log.e("FoboActivity", "OnFailed");
                        });
                    }

                    @Override
                    public void onSuccess() {
                        runOnUiThread(() -> {
                            Log.e("FoboActivity", "onSuccess");
                        });
                    }
                });
            }
        }
    }

    /**
     * The running list is checked first so no second start is sent while the service is up. A
     * service started with startForegroundService must call startForeground soon after it starts.
     */
    private void startFoboService() {
        if (!isServiceRunning(FoboService.class)) {
            startForegroundService(new Intent(this, FoboService.class));
        }
    }

    /**
     * Used when the notification permission is newly granted. A stopped service is started. A
     * running one gets FoboService.restartPending set before stopService, so the flag is already
     * set when the service shuts down.
     */
    private void toggleFobotService() {
        if (!isServiceRunning(FoboService.class)) {
            startFoboService();
        } else {
            FoboService.restartPending = true;
            stopService(new Intent(this, FoboService.class));
        }
    }

    private void migrateUserData() {
        Log.e("FoboActivity", "Check Migration");
        // The country lookup starts on every call, before the migration guard.
        DocumentHelper.fetchUserCountry();
        if (!isMigrationDone) {
            Log.e("FoboActivity", "onStart: PREFERENCE_IS_FIRST_LOGIN = " + FoboApplication.instance.getBooleanPreference("IS_FIRST_LOGIN", true));
            // With no signed-in user or an empty email, nothing else happens and isMigrationDone
            // stays false, so a later call tries again.
            if (UserPrefs.isUserSignedIn() && UserPrefs.getEmail() != null && !UserPrefs.getEmail().isEmpty()) {
                isMigrationDone = true;
                // First login on this device. The hub migration runs when this account has not
                // been moved and holds no app token; the old-tire migration further down runs
                // whatever the hub branch did.
                if (FoboApplication.instance.getBooleanPreference("IS_FIRST_LOGIN", true)) {
                    if (FoboApplication.instance.getIntPreference(UserPrefs.getEmail() + "_IS_MIGRATED_HUB", 0) == 0 && !UserPrefs.hasAppToken()) {
                        // The loading dialog stays up until the hub login finishes, and the widget
                        // is reset before the account data behind it changes.
                        DialogManager.showLoadingDialog(this, FoboApplication.instance.getString(R.string.processing), FoboApplication.instance.getString(R.string.migrated_account));
                        TireWidgetProvider.scheduleRefresh();
                        TireWidgetProvider.resetToDefaultView();
                        MigrationHelper.postHubMigrationLogin(UserPrefs.getEmail(), new MigrationHelper.MigrationCallback() {
                            @Override
                            public void onFailure() {
                                runOnUiThread(() -> {
                                    DialogManager.dismissLoadingDialog();
                                    saveAppVersion();
                                    Log.d("FoboActivity", "save 2");
                                    initUserPreference();
                                });
                            }

                            @Override
                            public void onSuccess() {
                                runOnUiThread(() -> {
                                    Log.e("FoboActivity", "onSuccess: postHubMigrationLogin");
                                    // A successful hub login ends the first-login state, so later
                                    // instances take the non-first-login branches.
                                    if (FoboApplication.instance.getBooleanPreference("IS_FIRST_LOGIN", true)) {
                                        FoboApplication.instance.putBooleanPreference("IS_FIRST_LOGIN", false);
                                    }
                                    // The dialog closes and the preference step starts only after
                                    // the vehicle-list fetch reports done.
                                    DocumentHelper.getInCarList(() -> {
                                        DialogManager.dismissLoadingDialog();
                                        saveAppVersion();
                                        Log.d("FoboActivity", "save 1");
                                        initUserPreference();
                                    });
                                });
                            }
                        });
                    } else {
                        // Already migrated or already holding a token. A token alone is enough to
                        // end the first-login state. Only the version is saved here; the
                        // preference step comes from the old-tire branch below.
                        if (UserPrefs.hasAppToken()) {
                            if (FoboApplication.instance.getBooleanPreference("IS_FIRST_LOGIN", true)) {
                                FoboApplication.instance.putBooleanPreference("IS_FIRST_LOGIN", false);
                            }
                        }
                        saveAppVersion();
                        Log.d("FoboActivity", "save 3");
                    }
                    // The old-tire migration runs once per account. _IS_MIGRATED is set to 1 only
                    // after the server accepts the migrated status, so a failure at that point
                    // means the migration runs again next time.
                    if (FoboApplication.instance.getIntPreference(UserPrefs.getEmail() + "_IS_MIGRATED", 0) == 0) {
                        // onSensorsMigrated is not wrapped in runOnUiThread. The vehicle-list
                        // reload and the status post start directly from that callback.
                        MigrationHelper.migrateFromInternet(this, UserPrefs.getEmail(), new MigrationHelper.SensorListCallback() {
                            @Override
                            public void onSensorsMigrated(ArrayList sensorList) {
                                Log.e("FoboActivity", "migrateFromInternet: complete migrate old tire");
                                DocumentHelper.getInCarList(null);
                                MigrationHelper.postMigratedStatus(FoboBaseActivity.this, UserPrefs.getEmail(), new MigrationHelper.SuccessCallback() {
                                    @Override
                                    public void onSuccess() {
                                        runOnUiThread(() -> {
                                            Log.e("FoboActivity", "migrateFromInternet: success post old tire migrate status");
                                            FoboApplication.instance.putIntPreference(UserPrefs.getEmail() + "_IS_MIGRATED", 1);
                                            saveAppVersion();
                                            Log.d("FoboActivity", "save 4");
                                            initUserPreference();
                                        });
                                    }
                                }, new MigrationHelper.ErrorCallback() {
                                    @Override
                                    public void onError(String message) {
                                        runOnUiThread(() -> {
                                            Log.e("FoboActivity", "migrateFromInternet: error post migrate status");
                                            saveAppVersion();
                                            Log.d("FoboActivity", "save 5");
                                            initUserPreference();
                                        });
                                    }
                                });
                            }
                        }, new MigrationHelper.ErrorCallback() {
                            @Override
                            public void onError(String message) {
                                // A failed old-tire migration saves the version but does not start
                                // the preference step from here.
                                runOnUiThread(() -> {
                                    Log.e("FoboActivity", "migrateFromInternet: error migrate - " + message);
                                    saveAppVersion();
                                    Log.d("FoboActivity", "save 6");
                                });
                            }
                        });
                    } else {
                        saveAppVersion();
                        Log.d("FoboActivity", "save 7");
                        initUserPreference();
                    }
                } else if (!UserPrefs.hasAppToken()) {
                    if (FoboApplication.instance.getIntPreference(UserPrefs.getEmail() + "_IS_MIGRATED_HUB", 0) == 0) {
                        DialogManager.showLoadingDialog(this, FoboApplication.instance.getString(R.string.processing), FoboApplication.instance.getString(R.string.migrated_account));
                        TireWidgetProvider.scheduleRefresh();
                        TireWidgetProvider.resetToDefaultView();
                        MigrationHelper.postHubMigrationLogin(UserPrefs.getEmail(), new MigrationHelper.MigrationCallback() {
                            @Override
                            public void onFailure() {
                                // A failed hub login continues only if a token is present anyway.
                                // Otherwise the flow stops here with the dialog closed.
                                runOnUiThread(() -> {
                                    DialogManager.dismissLoadingDialog();
                                    if (UserPrefs.hasAppToken()) {
                                        saveAppVersion();
                                        Log.d("FoboActivity", "save 9");
                                        initUserPreference();
                                    }
                                });
                            }

                            @Override
                            public void onSuccess() {
                                runOnUiThread(() -> {
                                    Log.e("FoboActivity", "onSuccess: postHubMigrationLogin");
                                    if (FoboApplication.instance.getBooleanPreference("IS_FIRST_LOGIN", true)) {
                                        FoboApplication.instance.putBooleanPreference("IS_FIRST_LOGIN", false);
                                    }
                                    DocumentHelper.getInCarList(new DocumentHelper.DoneCallback() {
                                        @Override
                                        public void onDone() {
                                            DialogManager.dismissLoadingDialog();
                                            saveAppVersion();
                                            Log.d("FoboActivity", "save 8");
                                            initUserPreference();
                                        }
                                    });
                                });
                            }
                        });
                    }
                } else {
                    // Not a first login and already holding a token. Only the version is saved;
                    // the preference step is not started from this branch.
                    saveAppVersion();
                    Log.d("FoboActivity", "save 10");
                }
            }
        } else {
            // Repeat calls on the same instance skip migration and go straight to saving the
            // version and loading the preference.
            saveAppVersion();
            Log.d("FoboActivity", "save 11");
            initUserPreference();
        }
    }

    /**
     * Loads the stored pressure and temperature units and makes sure both are set before the
     * firmware check runs. The listener is registered first and getUserPreference is started at
     * the end, so the listener is in place when that fetch completes. onComplete removes the
     * listener so a later fetch does not start this flow again. Missing units bring up the
     * measurement picker; present ones lead to the country dialog or new-app notice and then to
     * checkLatestFirmware.
     */
    public void initUserPreference() {
        Log.e("FoboActivity", "initUserPreference: ");
        if (!isUserPreferenceChecked) {
            DocumentHelper.setUserPreferenceListener(true, new DocumentHelper.ActionCallback2() {
                @Override
                public void onComplete() {
                    DocumentHelper.setUserPreferenceListener(false, null);
                    // Both unit preferences must be non-empty; if either one is missing, the
                    // picker is shown.
                    if (!FoboApplication.instance.getStringPreference("PRESSURE_UNIT", "").isEmpty()
                            && !FoboApplication.instance.getStringPreference("TEMP_UNIT", "").isEmpty()) {
                        // With no country stored, the flag picker opens and the notice follows its
                        // completion. The firmware check below starts without waiting for the
                        // picker.
                        if (!UserPrefs.hasCountry()) {
                            Log.e("FoboActivity", "initialise: country not set");
                            DialogManager.showNewAppDialog(FoboBaseActivity.this, Boolean.TRUE, Boolean.TRUE, new FlagPickerDialog.OptOutCallback() {
                                @Override
                                public void onComplete() {
                                    Log.d("FoboActivity", "onSET");

                                    // The new-app notice is shown when it has never been shown
                                    // (NEW_APP_FIRST defaults to true) or when DESTROY_NEW_APP
                                    // asks for it again. Both flags are then cleared, so the
                                    // notice appears once per request. The same test is repeated
                                    // in each branch below and in postPermissionChecks.
                                    if (FoboApplication.instance.getBooleanPreference("NEW_APP_FIRST", true)
                                            || FoboApplication.instance.getBooleanPreference("DESTROY_NEW_APP", false)) {
                                        DialogManager.showNewAppNoticeDialog(FoboBaseActivity.this, Boolean.FALSE);
                                        FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
                                        FoboApplication.instance.putBooleanPreference("DESTROY_NEW_APP", false);
                                    }
                                }
                            });
                        } else {
                            if (FoboApplication.instance.getBooleanPreference("NEW_APP_FIRST", true)
                                    || FoboApplication.instance.getBooleanPreference("DESTROY_NEW_APP", false)) {
                                DialogManager.showNewAppNoticeDialog(FoboBaseActivity.this, Boolean.FALSE);
                                FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
                                FoboApplication.instance.putBooleanPreference("DESTROY_NEW_APP", false);
                            }
                        }
                        checkLatestFirmware();
                    } else {
                        DialogManager.showMeasurementPickerDialog(FoboBaseActivity.this, new SegmentedChoiceDialog.SelectionListener() {
                            @Override
                            public void onSelected(int pressureUnit, int tempUnit) {
                                runOnUiThread(() -> {
                                    // Set as soon as a unit is picked, before the server save, so
                                    // initUserPreference will not open the picker again even if
                                    // the save fails.
                                    FoboBaseActivity.isUserPreferenceChecked = true;
                                    Log.e("MeasurementPicker", "onMeasurementPicked: pUnit = " + pressureUnit + ", tUnit = " + tempUnit);
                                    // Every reply except unauthorized starts the firmware check.
                                    // Error and success also show the country dialog or the
                                    // notice, while no connection goes straight to the firmware
                                    // check.
                                    DocumentHelper.saveUserPreference(pressureUnit, tempUnit, new DocumentHelper.ResultCallback() {
                                        @Override
                                        public void onError(String message) {
                                            runOnUiThread(() -> {
                                                checkLatestFirmware();

                                                if (!UserPrefs.hasCountry()) {
                                                    Log.e("FoboActivity", "initialise: country not set");
                                                    DialogManager.showNewAppDialog(FoboBaseActivity.this, Boolean.TRUE, Boolean.TRUE, new FlagPickerDialog.OptOutCallback() {
                                                        @Override
                                                        public void onComplete() {
                                                            Log.d("FoboActivity", "onSET");

                                                            if (FoboApplication.instance.getBooleanPreference("NEW_APP_FIRST", true)
                                                                    || FoboApplication.instance.getBooleanPreference("DESTROY_NEW_APP", false)) {
                                                                DialogManager.showNewAppNoticeDialog(FoboBaseActivity.this, Boolean.FALSE);
                                                                FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
                                                                FoboApplication.instance.putBooleanPreference("DESTROY_NEW_APP", false);
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    if (FoboApplication.instance.getBooleanPreference("NEW_APP_FIRST", true)
                                                            || FoboApplication.instance.getBooleanPreference("DESTROY_NEW_APP", false)) {
                                                        DialogManager.showNewAppNoticeDialog(FoboBaseActivity.this, Boolean.FALSE);
                                                        FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
                                                        FoboApplication.instance.putBooleanPreference("DESTROY_NEW_APP", false);
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onUnauthorized() {
                                            // An unauthorized reply ends the session the same way
                                            // as an invalid token in saveAppVersion.
                                            runOnUiThread(() -> {
                                                Log.e("FoboActivity", "token invalid in save app version");

                                                BleUtils.reset();
                                                MileageHelper.stopGps();
                                                LocationHelper.stopLocationUpdates();
                                                logout();
                                            });
                                        }

                                        @Override
                                        public void onNoInternetConnection() {
                                            runOnUiThread(() -> {
                                                checkLatestFirmware();
                                            });
                                        }

                                        @Override
                                        public void onSuccess() {
                                            runOnUiThread(() -> {
                                                checkLatestFirmware();

                                                if (!UserPrefs.hasCountry()) {
                                                    Log.e("FoboActivity", "initialise: country not set");
                                                    DialogManager.showNewAppDialog(FoboBaseActivity.this, Boolean.TRUE, Boolean.TRUE, new FlagPickerDialog.OptOutCallback() {
                                                        @Override
                                                        public void onComplete() {
                                                            if (FoboApplication.instance.getBooleanPreference("NEW_APP_FIRST", true)
                                                                    || FoboApplication.instance.getBooleanPreference("DESTROY_NEW_APP", false)) {
                                                                DialogManager.showNewAppNoticeDialog(FoboBaseActivity.this, Boolean.FALSE);
                                                                FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
                                                                FoboApplication.instance.putBooleanPreference("DESTROY_NEW_APP", false);
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    if (FoboApplication.instance.getBooleanPreference("NEW_APP_FIRST", true)
                                                            || FoboApplication.instance.getBooleanPreference("DESTROY_NEW_APP", false)) {
                                                        DialogManager.showNewAppNoticeDialog(FoboBaseActivity.this, Boolean.FALSE);
                                                        FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
                                                        FoboApplication.instance.putBooleanPreference("DESTROY_NEW_APP", false);
                                                    }
                                                }
                                            });
                                        }
                                    });

                                    // The choice is stored locally right after the save starts,
                                    // whatever the server answers. indexToUnit maps the picker
                                    // index for pressure (true) or temperature (false) to the
                                    // stored unit string.
                                    FoboApplication.instance.putStringPreference("PRESSURE_UNIT", UnitConverter.indexToUnit(true, pressureUnit));
                                    FoboApplication.instance.putStringPreference("TEMP_UNIT", UnitConverter.indexToUnit(false, tempUnit));

                                    DialogManager.dismissMeasurementPickerDialog();
                                });
                            }
                        });
                    }
                }
            });

            // Started after the listener is set. When isUserPreferenceChecked is already true,
            // neither the listener nor the fetch is set up.
            DocumentHelper.getUserPreference();
        }
    }

    /**
     * Runs from onResume on every resume of a signed-in user once the permission chain has passed.
     * The foreground service starts only when notifications are both permitted and enabled.
     * signInUser starts the token, advertisement, migration and firmware path on every run.
     * migrateUserData and saveAppVersion are also called directly, but only on the first run.
     */
    public void postPermissionChecks() {
        Log.e("FoboActivity", "postPermmissionChecking: ");

        if (isNotificationGranted()) {
            Log.e("FoboActivity", "postPermmissionChecking: notif yes");
            startFoboService();
        } else {
            Log.e("FoboActivity", "postPermmissionChecking: notif no");
        }

        triggerNotificationCheck();
        signInUser();
        if (!postPermissionChecksRun) {
            Log.d("FoboActivity", "isDoneCheckPermission");
            migrateUserData();
            saveAppVersion();
            postPermissionChecksRun = true;
        } else {
            if (FoboApplication.instance.getBooleanPreference("NEW_APP_FIRST", true)
                    || FoboApplication.instance.getBooleanPreference("DESTROY_NEW_APP", false)) {
                DialogManager.showNewAppNoticeDialog(FoboBaseActivity.this, Boolean.FALSE);
                FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
                FoboApplication.instance.putBooleanPreference("DESTROY_NEW_APP", false);
            }
        }

        // Scanning starts only when both static flags say the radios are on. Otherwise a location
        // notice is posted, plus a Bluetooth notice when the Bluetooth permissions are held but
        // Bluetooth is off.
        if (isLocationOn && isBluetoothOn) {
            BleUtils.startScan();
        } else {
            AlertUtils.createLocationNotification(this);

            if (PermissionCheckingHelper.hasBluetoothPermissions(this)) {
                if (!BleUtils.isBluetoothEnabled()) {
                    AlertUtils.createBluetoothNotification(this);
                }
            }
        }

        // A LocationHelper is created when fine location is held and GAUGE_PRESSURE is on. Unlike
        // at the end of the chain, MILEAGE_CHECKING alone does not start it here.
        if (PermissionCheckingHelper.hasLocationPermission(this)
                && FoboApplication.instance.getBooleanPreference("GAUGE_PRESSURE", false)) {
            new LocationHelper(this);
        }
    }

    /** Asks the shown vehicle page to redraw from the stored data. */
    public void refreshData() {
        // Delivered through LocalBroadcastManager to receivers registered in this process for the
        // action refreshData, with case set to refreshInCar.
        Intent intent = new Intent("refreshData");
        intent.putExtra("case", "refreshInCar");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Entry to the permission chain and the call most prompt results come back to. A device
     * without BLE gets a warning whose button finishes this activity, and nothing else runs. Once
     * permissionChecksPassed is set, this method refreshes the PERMISSION_CHECKING time and only
     * restarts the service, the token check, sign-in and scanning. Otherwise
     * runPermissionCheckFlow picks the next prompt.
     */
    public void checkPermissions() {
        Log.e("FoboActivity", "permission Check");

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DialogManager.showInfoWarningDialog(FoboBaseActivity.this, getString(R.string.message), getString(R.string.ble_unsupported), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogManager.dismissInfoWarningDialog();
                    FoboBaseActivity.this.finish();
                }
            });
        } else {
            if (permissionChecksPassed) {
                // Refreshing the time here keeps the recent-check window in runPermissionCheckFlow
                // counted from the last pass.
                FoboApplication.instance.putStringPreference("PERMISSION_CHECKING", String.valueOf(new Date().getTime()));

                triggerNotificationCheck();
                startFoboService();
                signInUser();

                if (isLocationOn && isBluetoothOn) {
                    BleUtils.startScan();
                } else {
                    AlertUtils.createLocationNotification(this);

                    if (PermissionCheckingHelper.hasBluetoothPermissions(this)) {
                        if (!BleUtils.isBluetoothEnabled()) {
                            AlertUtils.createBluetoothNotification(this);
                        }
                    }
                }
            } else {
                runPermissionCheckFlow();
            }
        }
    }

    /**
     * Decides whether the prompts are needed and opens the first one still missing.
     * PERMISSION_CHECKING holds the epoch milliseconds of the last pass. While that pass is
     * younger than seven days on the hub server, or one minute otherwise, the chain is skipped and
     * counted as passed. Example outside the hub server: stored 10:00:00.000 and now 10:00:59.999
     * give 59999 / 60000 = 0, still recent. At 10:01:00.000 the quotient is 1, and the prompts run
     * again with isRequesting set.
     */
    private void runPermissionCheckFlow() {
        boolean recentlyChecked = false;
        // An empty value, as on first use, means no earlier pass, so the chain runs. This class
        // writes the value only as String.valueOf of a Date time, which parseLong reads back.
        if (!FoboApplication.instance.getStringPreference("PERMISSION_CHECKING", "").equals("")) {
            long lastCheckTime = Long.parseLong(FoboApplication.instance.getStringPreference("PERMISSION_CHECKING", ""));
            long currentTime = new Date().getTime();
            recentlyChecked = true;

            if (FoboApplication.isHubServer()) {
                // Integer division: 1000 * 60 * 60 * 24 is 86,400,000 and fits in an int. For
                // example, 6 days 23 hours gives 6, still recent, while 7 full days gives 7.
                if ((currentTime - lastCheckTime) / (1000 * 60 * 60 * 24) >= 7) {
                    isRequesting = true;
                    recentlyChecked = false;
                }
            } else {
                if ((currentTime - lastCheckTime) / (1000 * 60) >= 1) {
                    isRequesting = true;
                    recentlyChecked = false;
                }
            }
        }
        if (recentlyChecked) {
            FoboApplication.instance.putStringPreference("PERMISSION_CHECKING", String.valueOf(new Date().getTime()));
            // The checks passed recently, so they count as done: onResume runs the post-permission
            // checks.
            permissionChecksPassed = true;

            // start foboService
            startFoboService();

            migrateUserData();

            // the flags follow the actual state, also when no settings screen was needed
            isLocationOn = isLocationEnabled(this, false);
            isBluetoothOn = BleUtils.isBluetoothEnabled();

            triggerNotificationCheck();

            // save app version
            saveAppVersion();

            // Same scan-or-notify rule as postPermissionChecks. Here the location helper starts
            // for either GAUGE_PRESSURE or MILEAGE_CHECKING.
            if (isLocationOn && isBluetoothOn) {
                BleUtils.startScan();

                if (PermissionCheckingHelper.hasLocationPermission(this)) {
                    // set up gps
                    if (FoboApplication.instance.getBooleanPreference("GAUGE_PRESSURE", false)
                            || FoboApplication.instance.getBooleanPreference("MILEAGE_CHECKING", false)) {
                        new LocationHelper(this);
                    }
                }
            } else {
                AlertUtils.createLocationNotification(this);

                if (PermissionCheckingHelper.hasBluetoothPermissions(this)) {
                    if (!BleUtils.isBluetoothEnabled()) {
                        AlertUtils.createBluetoothNotification(this);
                    }
                }
            }
        } else {
            // Each branch asks for one thing and stops. Its result handler calls back into
            // checkPermissions, which comes here again and takes the next branch still needed. The
            // order is: storage, location permissions, always-on Wi-Fi scanning, the maker's
            // notification-sound setting, crash-report consent, Bluetooth permissions,
            // notifications, battery optimisation, location services on, and Bluetooth on.
            if (needsStoragePermission()) {
                // storage permission
                showStoragePermissionDialog();
            } else if (needsLocationPermissions()) {
                // location permission
                checkLocationPermissions();
            } else if (needsWifiScan(this)) {
                requestWifiScanPermission();
            } else if (isXiaomiSoundSettingNeeded()) {
                showNotificationSoundSettings();
            } else if (isCrashAnalyticsUndecided()) {
                showCrashAnalyticsDialog();
            } else if (needsBluetoothPermissions()) {
                checkBluetoothPermissions();
            } else if (!isNotificationAllowed()) {
                checkNotificationPermission();
            } else if (isBatteryOptimized()) {
                requestBatteryUnrestricted();
            } else if (!isLocationEnabled(this, true)) {
                showLocationRequiredDialog();
            } else if (!isBluetoothEnabled()) {
                requestBluetoothEnable();
            } else {
                // Nothing is left to ask, so the chain passes. isRequesting silences later
                // permission toasts, and the radio flags are read from the real state.
                permissionChecksPassed = true;
                isRequesting = true;
                isLocationOn = isLocationEnabled(this, false);
                isBluetoothOn = BleUtils.isBluetoothEnabled();

                startFoboService();
                triggerNotificationCheck();
                signInUser();

                if (isLocationOn && isBluetoothOn) {
                    BleUtils.startScan();
                } else {
                    AlertUtils.createLocationNotification(this);

                    if (PermissionCheckingHelper.hasBluetoothPermissions(this)) {
                        if (!BleUtils.isBluetoothEnabled()) {
                            AlertUtils.createBluetoothNotification(this);
                        }
                    }
                }

                if (PermissionCheckingHelper.hasLocationPermission(this)
                        && (FoboApplication.instance.getBooleanPreference("GAUGE_PRESSURE", false)
                        || FoboApplication.instance.getBooleanPreference("MILEAGE_CHECKING", false))) {
                    new LocationHelper(this);
                }
            }
        }
    }

    // permissions
    public boolean needsBackgroundLocation() {
        // Asked only once fine location is held, since background location comes after it.
        return doBackgroundLocationCheck
                && PermissionCheckingHelper.hasLocationPermission(this)
                && !PermissionCheckingHelper.hasBackgroundLocationPermission(this);
    }

    /**
     * Android 10 and earlier need WRITE_EXTERNAL_STORAGE, and 13 and later need READ_MEDIA_IMAGES.
     * On 11 and 12 no storage permission is asked, and the flag is cleared so the step stays
     * skipped.
     */
    public boolean needsStoragePermission() {
        if (isAndroid10OrEarlier()) {
            if (doStorageCheck && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        } else if (isTiramisuOrLater()) {
            if (doStorageCheck && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        } else {
            doStorageCheck = false;
        }

        return false;
    }

    /**
     * A failure while reading the setting is reported and counted as not optimised, so the chain
     * is not held at this step.
     */
    public boolean isBatteryOptimized() {
        if (doBatteryCheck) {
            try {
                String packageName = this.getPackageName();
                PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                return !powerManager.isIgnoringBatteryOptimizations(packageName);
            } catch (Exception e) {
                // The report's outcome is ignored; only the return value below matters.
                CrashReporter.reportCrash(FoboBaseActivity.this, "FoboActivity", "isBatteryUnresticted", e.getMessage(), new CrashReporter.CrashLogCallback() {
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
        }

        return false;
    }

    /**
     * Once the notification request has been declined, the step counts as allowed so the chain can
     * continue.
     */
    public boolean isNotificationAllowed() {
        if (!doNotificationCheck) {
            return true;
        }

        return PermissionCheckingHelper.hasNotificationPermission(this);
    }

    public boolean needsFineLocation() {
        return doFineLocationCheck && !PermissionCheckingHelper.hasFineLocationPermission(this);
    }

    public boolean needsBluetoothScan() {
        return doBluetoothScanCheck && !PermissionCheckingHelper.hasBluetoothScanPermission(this);
    }

    public boolean needsBluetoothConnect() {
        return doBluetoothConnectCheck && !PermissionCheckingHelper.hasBluetoothConnectPermission(this);
    }

    /**
     * A cleared doBluetoothOnCheck or an exception counts as on, so the chain can move past the
     * step. A missing or disabled adapter counts as off.
     */
    public boolean isBluetoothEnabled() {
        if (doBluetoothOnCheck) {
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }

        return true;
    }

    /**
     * The scan and connect runtime permissions exist from Android 12 (S), so on older versions
     * this step is never needed.
     */
    public boolean needsBluetoothPermissions() {
        if (isSOrLater()) {
            if (needsBluetoothScan()) {
                return true;
            }
            if (needsBluetoothConnect()) {
                return true;
            }
        }

        return false;
    }

    /**
     * CRASH_ANALYTIC_PERMISSION records that the question was answered, whichever button was
     * pressed; CRASH_ANALYTIC holds the answer itself.
     */
    public boolean isCrashAnalyticsUndecided() {
        return !FoboApplication.instance.getBooleanPreference("CRASH_ANALYTIC_PERMISSION", false);
    }

    private boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * With airplane mode off, the step is needed while the system's always-available Wi-Fi
     * scanning is off. The screen opens at most once per instance, because its result clears
     * doWifiCheck whatever the user chose.
     */
    public boolean needsWifiScan(Context context) {
        if (doWifiCheck) {
            if (!isAirplaneModeOn(context)) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (!wifiManager.isScanAlwaysAvailable()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * needTurnedOnByTheUser chooses between the chain's view and the real state. With it false,
     * the answer is the real state: on when either the GPS or the network provider is on. With it
     * true, a cleared doLocationSettingsCheck counts as on, so the chain moves on. Example: both
     * providers off and the prompt declined give true for the chain and false for the real state.
     * A provider check that throws counts as off.
     */
    public boolean isLocationEnabled(Context context, boolean needTurnedOnByTheUser) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }

        if (needTurnedOnByTheUser) {
            if (doLocationSettingsCheck) {
                if (gps_enabled || network_enabled) {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            if (gps_enabled || network_enabled) {
                return true;
            }
        }

        return false;
    }

    /**
     * Covers the three location steps that checkLocationPermissions asks for, in the same order:
     * fine, background, then location mode.
     */
    public boolean needsLocationPermissions() {
        if (needsFineLocation()) {
            return true;
        }

        if (needsBackgroundLocation()) {
            return true;
        }

        if (needsLocationModeFix(FoboApplication.instance)) {
            return true;
        }

        return false;
    }

    public boolean isValidEmail(String inputStr) {
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATERN = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

        pattern = Pattern.compile(EMAIL_PATERN, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(inputStr);

        return matcher.matches();
    }

    /**
     * Applies only where isAndroid9OrLater is false, and only until BACKGROUND_LOCATION_PERMISSION
     * is set. In that case any location mode other than high accuracy needs the settings screen. A
     * missing setting is taken as high accuracy, so it does not stop the chain.
     */
    public boolean needsLocationModeFix(Context context) {
        if (isAndroid9OrLater() || FoboApplication.instance.getBooleanPreference("BACKGROUND_LOCATION_PERMISSION", false)) {
            return false;
        } else {
            int locationMode;

            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                locationMode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
            }

            if (locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                return true;
            }
        }

        return false;
    }

    // dialogs
    public void signOutUser() {
        // Asks for confirmation, then clears the user's local state and returns to
        // NewLoginActivity in a new task. Unlike logout, nothing is cleared until the user taps.
        // The two static chain flags are reset, so the next user goes through the permission chain
        // and the unit preference again.
        DialogManager.showInfoWarningDialog(this, FoboApplication.instance.getString(R.string.message), getString(R.string.logout_dialog), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogManager.dismissInfoWarningDialog();

                // Pending alerts, reminder alarms and BLE state are cleared before anything else
                // is removed.
                AlertUtils.cancelAll();
                ReminderHelper.clearAllAlarms();
                BleUtils.clearAll();

                // reset the notification token on the server
                AlertUtils.sendToken("", new AlertUtils.SendTokenCallback() {
                    @Override
                    public void onError() {
                        Log.e("Logout", "onError: reset notification token");
                    }

                    @Override
                    public void onSuccess() {
                        Log.e("Logout", "onSuccess: reset notification token");
                    }
                });

                // sign out from Overlay Services
                if (FoboApplication.instance.getBooleanPreference("OVERLAY_SERVICES", false)) {
                    FoboApplication.instance.putBooleanPreference("OVERLAY_SERVICES", false);
                    if (Settings.canDrawOverlays(FoboApplication.instance.getApplicationContext())) {
                        FoboApplication.instance.getApplicationContext().stopService(new Intent(FoboApplication.instance.getApplicationContext(), OverlayService.class));
                    }
                }

                ProgressTracker.clear();

                // clear preference data
                FoboApplication.instance.removePreference("APP_TOKEN");
                FoboApplication.instance.removePreference("OVERLAY_SERVICES");
                FoboApplication.instance.removePreference("NOTIFICATION_TOKEN");
                FoboApplication.instance.removePreference("PREVIOUS_SENSOR_LIST_LOCAL_MEMORY");
                FoboApplication.instance.removePreference("PREVIOUS_INCAR_LIST_LOCAL_MEMORY");
                FoboApplication.instance.putStringPreference(UserPrefs.getEmail() + "CURRENTPAGE", "VEHICLELISTFRAGMENTPAGE");

                // remove widget related key
                FoboApplication.instance.removePreference("WIDGET_INCAR_ID");
                FoboApplication.instance.removePreference("WIDGET_NOT_SELECTED_INCAR");
                FoboApplication.instance.removePreference("WIDGET_INCAR_RELEASE");

                FoboApplication.instance.removePreference("email");

                FoboApplication.instance.removePreference("DEVICE_UUID");
                // Same direct join: SECRET_KEY followed by the email.
                FoboApplication.instance.removePreference("SECRET_KEY" + UserPrefs.getEmail());
                FoboApplication.instance.removePreference("_HOMEPAGE_IS_ACTIVE");

                // stop location
                LocationHelper.stopLocationUpdates();
                MileageHelper.stopGps();

                CacheMemoryHelper.clearAll();

                // The in-memory vehicle, sensor and service lists are emptied so the next account
                // starts with none.
                InCar.getIncarList().clear();
                Sensor.getSensorList().clear();
                Service.getServiceList().clear();

                // foreground service
                if (FoboBaseActivity.this.isServiceRunning(OverlayService.class)) {
                    if (FoboApplication.instance.getBooleanPreference("OVERLAY_SERVICES", false)) {
                        FoboApplication.instance.putBooleanPreference("OVERLAY_SERVICES", false);
                        if (Settings.canDrawOverlays(FoboApplication.instance.getApplicationContext())) {
                            FoboApplication.instance.getApplicationContext().stopService(new Intent(FoboApplication.instance.getApplicationContext(), OverlayService.class));
                        }
                    }
                }

                // SIGN_IN_METHOD 0 is Google and 1 is Facebook. Any other value, including the
                // default 3, needs no provider sign-out. googleSignInClient is built in onStart only when the
                // method is 0, the only case that uses it.
                if (FoboApplication.instance.getIntPreference("SIGN_IN_METHOD", 3) == 0) {
                    Log.e("ProfileActivity", "onClick: sign out using google");
                    googleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                        }
                    });
                } else if (FoboApplication.instance.getIntPreference("SIGN_IN_METHOD", 3) == 1) {
                    Log.e("ProfileActivity", "onClick: sign out using fb");
                    LoginManager.getInstance().logOut();
                }

                // postPermissionChecksRun, isFirmwareChecked and isSavingAppVersion keep their
                // values here.
                permissionChecksPassed = false;
                isUserPreferenceChecked = false;

                UserPrefs.signOut();

                BleUtils.clearAll();

                FoboApplication.instance.removePreference("SIGN_IN_METHOD");
                // The app falls back to the light theme for the login screen; onResume applies
                // NIGHT_MODE again on the next screen.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

                FoboApplication app = FoboApplication.instance;
                // The crash reporter is set up again with an empty id and the stored consent.
                CrashReportHelper.initCrashReporter(app, "", app.getBooleanPreference("CRASH_ANALYTIC", false));

                // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK. With
                // CLEAR_TASK the old back stack is dropped, and the current activity is finished
                // as well.
                Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), NewLoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                FoboApplication.instance.startActivity(intent);
                FoboApplication.instance.getCurrentActivity().finish();
            }
        });
    }

    /**
     * Explains the need first; the request itself (code 2) is made only when the user taps.
     */
    private void showStoragePermissionDialog() {
        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.message), getString(R.string.permission_storage), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnUiThread(() -> {
                    DialogManager.dismissInfoWarningDialog();
                    requestStorageOrMediaPermission();
                });
            }
        });

        // On a screen other than FoboMainActivity, navigateToActivity then opens the main screen
        // and finishes this one. Several prompts below end the same way.
        if (!(this instanceof FoboMainActivity)) {
            navigateToActivity(FoboMainActivity.class);
        }
    }

    private void requestWifiScanPermission() {
        // Code 6. Whatever the user does, the result clears doWifiCheck and rechecks.
        startActivityForResult(new Intent(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE), 6);

        if (!(this instanceof FoboMainActivity)) {
            navigateToActivity(FoboMainActivity.class);
        }
    }

    /**
     * Compares fully qualified class names against the running services. Since Android 8,
     * getRunningServices lists only the caller's own services, which is all these checks ask
     * about.
     */
    public boolean isServiceRunning(Class serviceClass) {
        Log.e("beta", "isFoboServiceRunning");
        if (activityManager == null) {
            activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        }
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.e("beta", "return true");
                return true;
            }
        }
        return false;
    }

    // location
    public void requestLocationUpdate() {
        // Without fine location, it requests the permission with code 1, and that result calls
        // this method again when granted. The toast appears when the system says a rationale
        // should be shown, meaning the user has declined before.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        }

        if (isLocationPermissionSupported() && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // user rejects the permission
                ToastHelper.showToast(this, getString(R.string.permission_request_later), true);
            }
        } else {
            // Takes a single fix from the network provider; the null looper delivers the callback
            // on the calling thread's looper.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    double longitude = location.getLongitude();
                    double latitude = location.getLatitude();

                    new GregorianCalendar();
                    new GregorianCalendar();
                    Calendar calendar = new GregorianCalendar();
                    // The search starts at the day's midnight in the device zone, so the times
                    // found are today's.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    // Sunrise ends when the lower limb clears the horizon, sunset when the upper
                    // limb has gone (VISUAL). Stored as epoch milliseconds of those end times.
                    SunTimes rise = SunTimes.compute().on(calendar).at(latitude, longitude).twilight(SunTimes.Twilight.VISUAL_LOWER).execute();
                    SunTimes set = SunTimes.compute().on(calendar).at(latitude, longitude).execute();
                    Log.e("SunCalc", "rise : " + rise.getRise() + ", set : " + set.getSet());
                    // SunTimes gives null when the sun does not rise or set within the search
                    // window, as in polar day or night; the stored value then stays as it was.
                    if (rise.getRise() != null) {
                        FoboApplication.instance.putLongPreference("SUNRISE_TIME", rise.getRise().toInstant().toEpochMilli());
                    }
                    if (set.getSet() != null) {
                        FoboApplication.instance.putLongPreference("SUNSET_TIME", set.getSet().toInstant().toEpochMilli());
                    }
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            }, null);
        }
    }

    // Permissions
    private void requestLocationPermissionDialog() {
        // Explains, then requests fine location with code 1 on the current activity.
        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.message), getString(R.string.permission_message), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnUiThread(() -> {
                    DialogManager.dismissInfoWarningDialog();
                    requestFineLocationPermission();
                });
            }
        });
    }

    /**
     * Confirm opens this app's system settings page; no cancel listener is given. Screens other
     * than ProfileActivity and FoboMainActivity are then replaced by the main screen.
     */
    private void showPermissionDeniedDialog(String content) {
        DialogManager.showConfirmDialog(this, getString(R.string.message), content, getString(R.string.app_settings), getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", FoboApplication.instance.getCurrentActivity().getPackageName(), null));
                startActivity(intent);
            }
        }, null);

        if (!(this instanceof ProfileActivity) && !(this instanceof FoboMainActivity)) {
            navigateToActivity(FoboMainActivity.class);
        }
    }

    /**
     * Starts the target and finishes this activity, so the caller's screen leaves the back stack.
     */
    public void navigateToActivity(Class className) {
        Intent intent = new Intent(this, className);
        startActivity(intent);
        finish();
    }

    /**
     * Location sub-chain, re-entered from the results of codes 1 and 8. It asks for fine location,
     * then background location, then the location-mode settings. When all are in place, it returns
     * to checkPermissions for the rest of the chain.
     */
    private void checkLocationPermissions() {
        if (needsFineLocation()) {
            requestLocationPermissionDialog();
        } else if (needsBackgroundLocation()) {
            requestBackgroundLocation();
        } else if (needsLocationModeFix(this)) {
            requestBackgroundLocationOnly();
        } else {
            checkPermissions();
        }
    }

    private void requestBluetoothEnable() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Code 5. The result records whether Bluetooth came on and clears doBluetoothOnCheck.
        startActivityForResult(enableBtIntent, 5);

        if (!(this instanceof FoboMainActivity)) {
            navigateToActivity(FoboMainActivity.class);
        }
    }

    private void requestLocationSourceSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Code 9. The result sets isLocationOn from the providers and clears
        // doLocationSettingsCheck.
        startActivityForResult(intent, 9);

        if (!(this instanceof FoboMainActivity)) {
            navigateToActivity(FoboMainActivity.class);
        }
    }

    /**
     * Allow opens the location settings. Cancel records location as off and clears the settings
     * check, so isLocationEnabled(…, true) reports on and the chain continues.
     */
    private void showLocationRequiredDialog() {
        DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.message), getString(R.string.location_settings_warning), getString(R.string.allow), getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnUiThread(() -> {
                    DialogManager.dismissInfoWarningDialog();
                    requestLocationSourceSettings();
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnUiThread(() -> {
                    isLocationOn = false;
                    doLocationSettingsCheck = false;
                    checkPermissions();
                });
            }
        });

        if (!(this instanceof FoboMainActivity)) {
            navigateToActivity(FoboMainActivity.class);
        }
    }

    /**
     * Asks the system, with code 12, to exempt this package from battery optimisation; the result
     * clears doBatteryCheck. If the request cannot be started, the failure is reported, the check
     * is cleared and the chain continues at once.
     */
    private void requestBatteryUnrestricted() {
        Intent intent;
        try {
            intent = new Intent();
            String packageName = this.getPackageName();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            // startActivityForResult throws when no app handles the action, which the catch below
            // handles.
            startActivityForResult(intent, 12);
        } catch (Exception e) {
            CrashReporter.reportCrash(FoboBaseActivity.this, "FoboActivity", "grantBatteryUnrestricted", e.getMessage(), new CrashReporter.CrashLogCallback() {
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
            doBatteryCheck = false;
            checkPermissions();
        }

        if (!(this instanceof FoboMainActivity)) {
            navigateToActivity(FoboMainActivity.class);
        }
    }

    /**
     * Re-entered from the code 40 result. While notifications are still missing, it explains and
     * asks again; otherwise it returns to the chain. A denial clears doNotificationCheck, so the
     * second pass continues.
     */
    private void checkNotificationPermission() {
        if (!isNotificationAllowed()) {
            showNotificationSoundSettings2();
        } else {
            checkPermissions();
        }
    }

    /**
     * Explains, then requests BLUETOOTH_SCAN with code 3. The next method does the same for
     * BLUETOOTH_CONNECT with code 4.
     */
    private void requestBluetoothScanRationale2() {
        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.message), getString(R.string.permission_bluetoothScan_rationale2), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnUiThread(() -> {
                    DialogManager.dismissInfoWarningDialog();
                    requestBluetoothScanPermission();
                });
            }
        });
    }

    private void requestBluetoothConnectRationale() {
        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.message), getString(R.string.permission_bluetoothConnect_rationale), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnUiThread(() -> {
                    DialogManager.dismissInfoWarningDialog();
                    requestBluetoothConnectPermission();
                });
            }
        });
    }

    /**
     * Location-mode step. BACKGROUND_LOCATION_PERMISSION is stored before the settings screen
     * opens (code 10), so needsLocationModeFix reports done afterwards whatever mode the user
     * picks.
     */
    private void requestBackgroundLocationOnly() {
        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.message), getString(R.string.location_info_message), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnUiThread(() -> {
                    DialogManager.dismissInfoWarningDialog();
                    enableBackgroundLocationThenSettings();
                });
            }
        });
    }

    /**
     * Same as the step above, but with code 13, whose result skips the per-code handling and only
     * rechecks.
     */
    private void requestBackgroundLocationAgain() {
        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.message), getString(R.string.location_info_message), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnUiThread(() -> {
                    DialogManager.dismissInfoWarningDialog();
                    enableBackgroundLocationFromLocationPrompt();
                });
            }
        });
    }

    /**
     * The preference is stored on tap, before the notification settings open (code 11), so the
     * step is not offered again even if nothing is changed there.
     */
    private void showNotificationSoundSettings() {
        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.message), getString(R.string.notification_settings_setup_required), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnUiThread(() -> {
                    DialogManager.dismissInfoWarningDialog();
                    FoboApplication.instance.putBooleanPreference("NOTIFICATION_SOUND_XIAOMI", true);
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, FoboApplication.instance.getApplicationContext().getPackageName());
                    startActivityForResult(intent, 11);
                });
            }
        });

        if (!(this instanceof FoboMainActivity)) {
            navigateToActivity(FoboMainActivity.class);
        }
    }

    /**
     * Explains, then asks for POST_NOTIFICATIONS through requestWriteSettings.
     */
    private void showNotificationSoundSettings2() {
        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.message), getString(R.string.permission_notification_rationale), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogManager.dismissInfoWarningDialog();
                requestWriteSettings();
            }
        });
    }

    /**
     * Both buttons mark the question as answered, but only Allow turns crash reporting on. Either
     * way the chain continues.
     */
    private void showCrashAnalyticsDialog() {
        DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.crash_title), getString(R.string.crash_message), getString(R.string.allow), getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnUiThread(() -> {
                    DialogManager.dismissInfoWarningDialog();

                    FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC_PERMISSION", true);
                    FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC", true);
                    checkPermissions();
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnUiThread(() -> {
                    DialogManager.dismissInfoWarningDialog();

                    FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC_PERMISSION", true);
                    FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC", false);
                    checkPermissions();
                });
            }
        });

        if (!(this instanceof FoboMainActivity)) {
            navigateToActivity(FoboMainActivity.class);
        }
    }

    /**
     * Camera first, then storage. The results of codes 15 and 14 call this again on a grant, so it
     * steps through whichever permission is still missing and does nothing when both are held.
     */
    private void showCameraDialogs() {
        if (!PermissionCheckingHelper.hasCameraPermission(FoboApplication.instance.getCurrentActivity())) {
            DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.message), FoboApplication.instance.getString(R.string.permission_bluetoothScan_rationale), FoboApplication.instance.getString(R.string.ok), FoboApplication.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestCameraPermission();
                }
            }, null);
        } else if (!PermissionCheckingHelper.hasStoragePermission(FoboApplication.instance.getCurrentActivity())) {
            DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.message), FoboApplication.instance.getString(R.string.permission_storage), FoboApplication.instance.getString(R.string.ok), FoboApplication.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestStoragePermission();
                }
            }, null);
        }
    }

    /**
     * Chooses the settings prompt text: the storage rationale while storage is missing, otherwise
     * the message used for the camera dialog.
     */
    private void showAppSettingsDialog() {
        String permissionMessage = FoboApplication.instance.getString(R.string.permission_bluetoothScan_rationale);
        showAppSettingsPrompt(!PermissionCheckingHelper.hasStoragePermission(FoboApplication.instance.getCurrentActivity())
                ? FoboApplication.instance.getString(R.string.permission_storage_rationale) : permissionMessage);
    }

    private void showAppSettingsPrompt(String permissionMessage) {
        DialogManager.showConfirmDialog(this, FoboApplication.instance.getString(R.string.message), permissionMessage, FoboApplication.instance.getString(R.string.app_settings), FoboApplication.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", FoboApplication.instance.getCurrentActivity().getPackageName(), null));
                startActivity(intent);
            }
        }, null);
    }

    /**
     * Empty when the package lookup fails. versionName itself can also be null, which
     * saveAppVersion checks for.
     */
    public String getAppVersionName() {
        String appVersion = "";
        PackageInfo pInfo;
        try {
            pInfo = FoboApplication.instance.getPackageManager().getPackageInfo(FoboApplication.instance.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * Both results keep the startup path going. A failed fetch goes straight to migration; a
     * successful one shows whatever the fetch stored in the advertisement preferences.
     */
    private void fetchAdvertisement() {
        DocumentHelper.getAdvertisement(new DocumentHelper.AdvertisementListener() {
            @Override
            public void onFailure() {
                Log.e("getAdvertisement", "Onfailed");
                runOnUiThread(() -> {
                    migrateUserData();
                });
            }

            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    Log.e("getAdvertisement", "onSuccess");
                    showAdvertisement();
                });
            }
        });
    }

    final void saveNotificationToken(String token) {
        FoboApplication.instance.putStringPreference("NOTIFICATION_TOKEN", token);
    }

    /**
     * Starts the startup path while IS_USER_SIGN_IN is true, which is the default. An empty email
     * signs the user out locally and stops there. Otherwise the token is checked: a cancel reply
     * opens the sign-out confirmation, while failure and success both go on to the advertisement
     * step, so an unreachable server does not block migration.
     */
    private void signInUser() {
        if (FoboApplication.instance.getBooleanPreference("IS_USER_SIGN_IN", true)) {
            if (UserPrefs.getEmail().equals("")) {
                UserPrefs.signOut();
            } else {
                DocumentHelper.checkTokenStatus(new DocumentHelper.ActionCallback() {
                    @Override
                    public void onFailure() {
                        runOnUiThread(() -> {
                            fetchAdvertisement();
                        });
                    }

                    @Override
                    public void onCancel() {
                        runOnUiThread(() -> {
                            signOutUser();
                        });
                    }

                    @Override
                    public void onSuccess() {
                        runOnUiThread(() -> {
                            fetchAdvertisement();
                        });
                    }
                });
            }
        }
    }

    /**
     * Session-expired path, called when saveAppVersion or the unit save gets a cancel or
     * unauthorized reply. It clears alerts, preferences, tracking and cached lists straight away
     * and resets isSavingAppVersion and isFirmwareChecked, but leaves permissionChecksPassed and
     * isUserPreferenceChecked as they are. UserPrefs.signOut and the jump to LoginActivity wait
     * until the user taps the dialog.
     */
    public void logout() {
        // reset the notification token on the server
        AlertUtils.sendToken("", new AlertUtils.SendTokenCallback() {
            @Override
            public void onError() {
                Log.e("Logout", "onError: reset notification token");
            }

            @Override
            public void onSuccess() {
                Log.e("Logout", "onSuccess: reset notification token");
            }
        });

        if (FoboApplication.instance.getBooleanPreference("OVERLAY_SERVICES", false)) {
            FoboApplication.instance.putBooleanPreference("OVERLAY_SERVICES", false);
            if (Settings.canDrawOverlays(FoboApplication.instance.getApplicationContext())) {
                FoboApplication.instance.getApplicationContext().stopService(new Intent(FoboApplication.instance.getApplicationContext(), OverlayService.class));
            }
        }

        ProgressTracker.clear();

        FoboApplication.instance.removePreference("APP_TOKEN");
        FoboApplication.instance.removePreference("OVERLAY_SERVICES");
        FoboApplication.instance.removePreference("NOTIFICATION_TOKEN");
        FoboApplication.instance.removePreference("PREVIOUS_SENSOR_LIST_LOCAL_MEMORY");
        FoboApplication.instance.removePreference("PREVIOUS_INCAR_LIST_LOCAL_MEMORY");
        FoboApplication.instance.putStringPreference(UserPrefs.getEmail() + "CURRENTPAGE", "VEHICLELISTFRAGMENTPAGE");
        FoboApplication.instance.removePreference("WIDGET_INCAR_ID");
        FoboApplication.instance.removePreference("WIDGET_NOT_SELECTED_INCAR");
        FoboApplication.instance.removePreference("WIDGET_INCAR_RELEASE");
        FoboApplication.instance.removePreference("email");
        FoboApplication.instance.removePreference("DEVICE_UUID");
        FoboApplication.instance.removePreference("SECRET_KEY" + UserPrefs.getEmail());

        LocationHelper.stopLocationUpdates();
        MileageHelper.stopGps();
        AlertUtils.cancelAll();
        ReminderHelper.clearAllAlarms();
        BleUtils.clearAll();
        CacheMemoryHelper.clearAll();

        InCar.getIncarList().clear();
        Sensor.getSensorList().clear();
        Service.getServiceList().clear();

        if (isServiceRunning(OverlayService.class) && FoboApplication.instance.getBooleanPreference("OVERLAY_SERVICES", false)) {
            FoboApplication.instance.putBooleanPreference("OVERLAY_SERVICES", false);
            if (Settings.canDrawOverlays(FoboApplication.instance.getApplicationContext())) {
                FoboApplication.instance.getApplicationContext().stopService(new Intent(FoboApplication.instance.getApplicationContext(), OverlayService.class));
            }
        }

        isSavingAppVersion = false;
        isFirmwareChecked = false;

        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.message), getString(R.string.session_expired), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UserPrefs.signOut();

                BleUtils.clearAll();

                FoboApplication app = FoboApplication.instance;
                CrashReportHelper.initCrashReporter(app, "", app.getBooleanPreference("CRASH_ANALYTIC", false));

                Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                FoboApplication.instance.startActivity(intent);
                FoboApplication.instance.getCurrentActivity().finish();
            }
        });
    }

    /**
     * Shows the stored advertisement or, when no id is stored, continues to migration. The loading
     * dialog from showAdvertisement is closed first. Both dialogs report back, either through
     * submitAdvertisement or through the Confirm and Decline listeners keyed by the id.
     */
    private void showMarketAdvertiseDialog() {
        Log.e("getAdvertisement", "showingMarketAdvertiseDialog");
        String advId = FoboApplication.instance.getStringPreference("PREFERENCE_ADV_ID", "");
        String advTitle = FoboApplication.instance.getStringPreference("PREFERENCE_ADV_TITLE", "");
        String advDescription = FoboApplication.instance.getStringPreference("PREFERENCE_ADV_DESCRIPTION", "");
        String advImage = FoboApplication.instance.getStringPreference("PREFERENCE_ADV_IMAGE", "");
        boolean isQuestion = FoboApplication.instance.getBooleanPreference("PREFERENCE_ADV_IS_QUESTION", false);

        Log.e("getAdvertisement", "id: " + advId);
        Log.e("getAdvertisement", "image: " + advImage);
        Log.e("getAdvertisement", "isQuestion: " + isQuestion);

        if (advId.equals("")) {
            migrateUserData();
        } else {
            DialogManager.dismissLoadingDialog();

            boolean hasImage = !advImage.equals("");
            // an advertisement with an image is shown in the advertise dialog, otherwise as a confirm dialog
            if (hasImage) {
                DialogManager.showAdvertiseDialog(this, advTitle, advId, hasImage, isQuestion, advDescription, new MessageDialog3.ResultListener() {
                    @Override
                    public void onResult(String id, boolean clicked) {
                        runOnUiThread(() -> {
                            submitAdvertisement(id, clicked);
                        });
                    }
                });
            } else {
                DialogManager.showConfirmDialog(this, advTitle, advDescription, getString(R.string.dialog_ok), getString(R.string.no), new ConfirmListener(
                        FoboBaseActivity.this, advId
                ), new DeclineListener(FoboBaseActivity.this, advId));
            }
        }
    }

    /**
     * With an image, the loading dialog stays up while the picture is looked for in the external
     * files folder under the stored name. A missing file is downloaded unless a download is
     * already running, in which case that download's callback shows the dialog.
     */
    private void showAdvertisement() {
        String image = FoboApplication.instance.getStringPreference("PREFERENCE_ADV_IMAGE", "");
        // will show loading dialog
        if (!image.equals("")) {
            DialogManager.showLoadingDialog(this, getString(R.string.processing), getString(R.string.getting_survey));
            File file = new File(FoboApplication.instance.getExternalFilesDir(null), image);
            if (file.exists()) {
                Log.e("getAdvertisement", "file exists");
                showMarketAdvertiseDialog();
            } else if (!isGettingAdvertisement) {
                Log.e("getAdvertisement", "file not exists");
                downloadAdvertImage(image);
            }
        } else {
            showMarketAdvertiseDialog();
        }
    }

    private void downloadAdvertImage(String url) {
        // Picasso keeps its targets only weakly, so the field holds this one until the picture
        // arrives.
        advertTarget = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // The dialog reads the saved picture, so it waits for onBitmapLoaded.
                isGettingAdvertisement = true;
            }

            @Override
            public void onBitmapFailed(Exception exception, Drawable errorDrawable) {
                runOnUiThread(() -> {
                    Log.e("FoboActivity", "onBitmapFailed Exception message: " + exception.getMessage());
                    showMarketAdvertiseDialog();
                    isGettingAdvertisement = false;
                });
            }

            @Override
            public void onBitmapLoaded(Bitmap bmap, Picasso.LoadedFrom from) {
                runOnUiThread(() -> {
                    try {
                        // imageName is only logged; the picture is always written as
                        // marketing_profile.png. Example: a path p0/p1/p2/p3/p4/p5.png splits into
                        // six pieces, and index 5 gives p5.png, with anything other than letters,
                        // digits and dots stripped.
                        String imageName = url.split("/")[5].replaceAll("[^a-zA-Z0-9\\.]", "");
                        Log.e("DownloadImage", "New Image URL: " + url);
                        Log.e("DownloadImage", "New Image Name: " + imageName);
                        FileOutputStream out = new FileOutputStream(new File(FoboApplication.instance.getExternalFilesDir(null), "marketing_profile.png"));
                        // PNG is lossless, so the quality argument 100 has no effect.
                        bmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                        showMarketAdvertiseDialog();
                        // The flag is cleared in each outcome so a later showAdvertisement can
                        // download again.
                        isGettingAdvertisement = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("FoboActivity", "onBitmapFailed Exception message: " + e.getMessage());
                        showMarketAdvertiseDialog();
                        isGettingAdvertisement = false;
                    }
                });
            }
        };
        Picasso.get().load(url).into(advertTarget);
    }

    /**
     * Caps a larger-than-normal system font scale at 1 and rebuilds the scaled density to match.
     * Example: fontScale 1.3 becomes 1, and scaledDensity becomes 1 × density. A scale at or below
     * 1 is left as it is.
     */
    public void adjustFontScale(Configuration configuration) {
        Log.e("FoboActivity", "adjustFontScale: configuration.fontScale = " + configuration.fontScale);
        if (configuration.fontScale > 1.0) {
            Log.e("FoboActivity", "adjustFontScale: fontScale=" + configuration.fontScale);
            Log.e("FoboActivity", "adjustFontScale: font too big. scale down...");
            configuration.fontScale = 1;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }

    /**
     * 0, the default, and any unknown value give the blue theme. setTheme affects only views
     * inflated afterwards, so subclasses must set their content after super.onCreate.
     */
    private void applyThemeColour() {
        int colour = FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0);

        switch (colour) {
            case 1:
                setTheme(R.style.Theme_Green);
                break;
            case 2:
                setTheme(R.style.Theme_Orange);
                break;
            default:
                setTheme(R.style.Theme_Blue);
                break;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        if (newBase != null) {
            // Every screen is laid out at the device's stable density with a font scale of 1,
            // ignoring the user's display-size and font-size settings. Example: a display-size
            // setting that raises densityDpi from 420 to 480 is set back to 420.
            Configuration override = new Configuration(newBase.getResources().getConfiguration());
            int densityDpi = newBase.getResources().getDisplayMetrics().densityDpi;
            int stable = DisplayMetrics.DENSITY_DEVICE_STABLE;

            if (densityDpi != stable) {
                override.densityDpi = stable;
            }
            override.fontScale = 1f;
            newBase = newBase.createConfigurationContext(override);
            super.attachBaseContext(newBase);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge is enabled before the theme is applied and before any subclass inflates its
        // layout.
        EdgeToEdge.enable(this);
        adjustFontScale(getResources().getConfiguration());
        applyThemeColour();
        isGettingAdvertisement = false;
    }

    /**
     * Bluetooth sub-chain, re-entered from the results of codes 3 and 4: scan, then connect, then
     * back to checkPermissions.
     */
    public void checkBluetoothPermissions() {
        if (needsBluetoothScan()) {
            requestBluetoothScanRationale2();
        } else if (needsBluetoothConnect()) {
            requestBluetoothConnectRationale();
        } else {
            checkPermissions();
        }
    }

    private void requestCameraPermission() {
        DialogManager.dismissLoadingDialog();
        // Requests made through FoboApplication's current activity deliver their results to that
        // activity's onRequestPermissionsResult, which may be a different screen from this one.
        ActivityCompat.requestPermissions(FoboApplication.instance.getCurrentActivity(), new String[]{Manifest.permission.CAMERA}, 15);
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(FoboApplication.instance.getCurrentActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 14);
    }

    private void requestBluetoothScanPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 3);
    }

    private void requestBluetoothConnectPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 4);
    }

    private void requestFineLocationPermission() {
        ActivityCompat.requestPermissions(FoboApplication.instance.getCurrentActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    private void requestBackgroundLocationPermission() {
        ActivityCompat.requestPermissions(FoboApplication.instance.getCurrentActivity(), new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 8);
    }

    private void requestBackgroundLocationPermission2() {
        ActivityCompat.requestPermissions(FoboApplication.instance.getCurrentActivity(), new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 92);
    }

    private void requestStorageOrMediaPermission() {
        // Code 2. On Android 11 and 12 nothing is requested, which matches needsStoragePermission
        // reporting the step as done there.
        if (isLocationPermissionSupported() && isAndroid10OrEarlier()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        } else if (isTiramisuOrLater()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 2);
        }
    }

    /**
     * After the rationale, it requests background location with code 92, whose result calls
     * checkBackgroundPermissions.
     */
    private void requestFineLocationRationale() {
        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.message), getString(R.string.permission_location_rationale), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnUiThread(() -> {
                    DialogManager.dismissInfoWarningDialog();
                    requestBackgroundLocationPermission2();
                });
            }
        });
    }

    /**
     * Re-entered from the code 91 and 92 results. Without location permission, it shows the
     * rationale that requests background location with code 92. Without background location, it
     * shows the location-mode prompt (code 13). With both held, it does nothing.
     */
    private void checkBackgroundPermissions() {
        if (!PermissionCheckingHelper.hasLocationPermission(this)) {
            requestFineLocationRationale();
        } else if (!PermissionCheckingHelper.hasBackgroundLocation(this)) {
            requestBackgroundLocationAgain();
        }
    }

    private void enableBackgroundLocationThenSettings() {
        FoboApplication.instance.putBooleanPreference("BACKGROUND_LOCATION_PERMISSION", true);
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 10);
    }

    private void enableBackgroundLocationFromLocationPrompt() {
        FoboApplication.instance.putBooleanPreference("BACKGROUND_LOCATION_PERMISSION", true);
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 13);
    }

    /**
     * The helper's list of missing permissions replaces the generic rationale when the list is not
     * empty.
     */
    private void showLocationDeniedDialog() {
        String permissionMessage = getString(R.string.permission_location_rationale);
        String permissionMessages = PermissionCheckingHelper.getMissingPermissionText(this, false);

        if (!permissionMessages.equals("")) {
            permissionMessage = permissionMessages;
        }

        showPermissionDeniedDialog(permissionMessage);
    }

    /**
     * The outcome is not shown to the user; success and failure both continue to migrateUserData.
     */
    final void submitAdvertisement(String id, boolean clicked) {
        DocumentHelper.postAdvertisement(id, clicked, new DocumentHelper.AdvertisementListener() {
            @Override
            public void onFailure() {
                runOnUiThread(() -> {
                    migrateUserData();
                });
            }

            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    migrateUserData();
                });
            }
        });
    }

    private void requestWriteSettings() {
        // Code 40: the result enables the service or clears the notification check.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 40);
    }

    /**
     * Explains, then requests ACCESS_BACKGROUND_LOCATION with code 8.
     */
    private void requestBackgroundLocation() {
        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), getString(R.string.message), getString(R.string.permission_location_rationale), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runOnUiThread(() -> {
                    DialogManager.dismissInfoWarningDialog();
                    requestBackgroundLocationPermission();
                });
            }
        });
    }

    /**
     * Everything except the night-mode sync runs only for a signed-in user. It registers the state
     * receivers once and brings the overlay service in line with OVERLAY_SERVICES. It also
     * refreshes the widget, handles a recent widget pick, and clears notices for radios that are
     * back on. Last, it runs the post-permission checks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (UserPrefs.isUserSignedIn()) {
            if (locationReceiver == null) {
                this.locationReceiver = new LocationBroadcastReceiver();
                // Not exported; the system's provider-change and Bluetooth-state broadcasts still
                // reach it.
                ContextCompat.registerReceiver(this, locationReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
            }

            if (bluetoothReceiver == null) {
                this.bluetoothReceiver = new BluetoothBroadcastReceiver();
                ContextCompat.registerReceiver(this, bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
            }

            // Starting or stopping the overlay needs the draw-over-apps permission; without it,
            // the service is left as it is.
            if (FoboApplication.instance.getBooleanPreference("OVERLAY_SERVICES", false)) {
                if (!isServiceRunning(OverlayService.class)) {
                    if (Settings.canDrawOverlays(FoboApplication.instance.getApplicationContext())) {
                        FoboApplication.instance.getApplicationContext().startService(new Intent(FoboApplication.instance, OverlayService.class));
                    }
                }
            } else {
                if (isServiceRunning(OverlayService.class)) {
                    if (Settings.canDrawOverlays(FoboApplication.instance.getApplicationContext())) {
                        FoboApplication.instance.getApplicationContext().stopService(new Intent(FoboApplication.instance, OverlayService.class));
                    }
                }
            }

            // refresh widget when app is open
            if (!FoboApplication.instance.getStringPreference("WIDGET_INCAR_ID", "").equals("")) {
                // All of this provider's widget ids are sent in one update broadcast.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(FoboApplication.instance.getApplicationContext());
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(FoboApplication.instance.getApplicationContext(), TireWidgetProvider.class));
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, getApplicationContext(), TireWidgetProvider.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                sendBroadcast(intent);
            }

            // a widget selection made within the last 5 seconds closes the app
            if (FoboApplication.instance.getBooleanPreference("WIDGET_INCAR_SELECTION", false)) {
                // The stored time is in seconds. Example: stored 1000 and now 1004 give 4, within
                // the limit, so the whole task finishes; 1006 gives 6, and only the flags are
                // reset. Every path resets the flag and stores 0.
                long previous = Long.parseLong(FoboApplication.instance.getStringPreference("WIDGET_INCAR_SELECTION_TIME", "0"));
                if (previous != 0L) {
                    long current = new Date().getTime() / 1000L;

                    if (current - previous <= 5) {
                        FoboApplication.instance.putBooleanPreference("WIDGET_INCAR_SELECTION", false);
                        FoboApplication.instance.putStringPreference("WIDGET_INCAR_SELECTION_TIME", String.valueOf(0));
                        finishAffinity();
                    } else {
                        FoboApplication.instance.putBooleanPreference("WIDGET_INCAR_SELECTION", false);
                        FoboApplication.instance.putStringPreference("WIDGET_INCAR_SELECTION_TIME", String.valueOf(0));
                    }
                } else {
                    FoboApplication.instance.putBooleanPreference("WIDGET_INCAR_SELECTION", false);
                    FoboApplication.instance.putStringPreference("WIDGET_INCAR_SELECTION_TIME", String.valueOf(0));
                }
            }

            // Location is on, so its notice is removed. The pressure helper is stopped and created
            // anew rather than added to a running one, and mileage GPS starts only when at least
            // one vehicle is listed.
            if (isLocationEnabled(this, false)) {
                AlertUtils.cancelLocationNotification();

                if (FoboApplication.instance.getBooleanPreference("GAUGE_PRESSURE", false)) {
                    if (LocationHelper.isLocationEnabled(this)) {
                        LocationHelper.stopLocationUpdates();
                        new LocationHelper(FoboApplication.instance.getCurrentActivity());
                    }
                }

                if (FoboApplication.instance.getBooleanPreference("MILEAGE_CHECKING", false)) {
                    if (LocationHelper.isLocationEnabled(this)) {
                        if (!InCar.listby().isEmpty()) {
                            MileageHelper.startGps(FoboApplication.instance);
                        }
                    }
                }
            }

            if (BleUtils.isBluetoothEnabled()) {
                AlertUtils.cancelBluetoothNotification();
            }

            // The post-permission checks follow the permission chain, whose end starts them: run
            // earlier, their dialogs would replace the chain's prompts.
            if (permissionChecksPassed) {
                postPermissionChecks();
            }
        }

        // setDefaultNightMode recreates started activities when the mode changes, so it is called
        // only when the current mode differs from NIGHT_MODE; unspecified counts as different
        // either way.
        if (FoboApplication.instance.getBooleanPreference("NIGHT_MODE", false)) {
            if ((AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO) || (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else {
            if ((AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) || (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
    }

    /**
     * Both the runtime permission (or a declined check) and the app-level notification switch must
     * allow notifications.
     */
    private boolean isNotificationGranted() {
        if (!isNotificationAllowed()) {
            Log.e("FoboActivity", "isNotificationGranted: false");
            return false;
        }
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        if (notificationManagerCompat != null && !notificationManagerCompat.areNotificationsEnabled()) {
            Log.e("FoboActivity", "isNotificationGranted: notificationManagerCompat false");
            return false;
        }
        Log.e("FoboActivity", "isNotificationGranted: true");
        return true;
    }

    /**
     * On the main screen, the first press arms willExit and shows a toast. A second press within
     * 2000 ms opens the home screen and leaves this task in the background. Other screens go back
     * normally.
     */
    @Override
    public void onBackPressed() {
        if (this instanceof FoboMainActivity) {
            if (willExit) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            }
            willExit = true;
            ToastHelper.showToast(this, getString(R.string.press_back_again_to_exit), false);
            // The reset runs on the main looper, since the Handler is created on the main thread.
            new Handler().postDelayed(() -> willExit = false, 2000L);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Each registered receiver is unregistered and its field nulled; fields that are still
        // null were never registered.
        if (locationReceiver != null) {
            unregisterReceiver(locationReceiver);
            locationReceiver = null;
        }

        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * Continues the chain after each runtime prompt. A denial clears the step's do…Check flag so
     * the next pass does not ask again. Rationale toasts appear only before the chain has passed
     * and outside a timed recheck. Codes 91, 92, 15 and 14 belong to the background-location and
     * camera flows; on denial they open settings prompts instead of continuing the chain.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            if (isLocationPermissionSupported()) {
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    doStorageCheck = false;

                    if (!permissionChecksPassed && !isRequesting) {
                        ToastHelper.showToast(this, getString(R.string.permission_storage_rationale), true);
                    }
                }
            }

            // Granted or not, the chain continues with the next step.
            checkPermissions();
        } else if (requestCode == 40) {
            if (isLocationPermissionSupported()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A fresh notification grant starts the service, or restarts it if it is
                    // already running.
                    toggleFobotService();
                } else {
                    doNotificationCheck = false;
                    if (!permissionChecksPassed && !isRequesting) {
                        ToastHelper.showToast(this, getString(R.string.permission_notification_rationale), true);
                    }
                }
            }

            // Either way isNotificationAllowed now reports true, so checkNotificationPermission
            // hands back to the chain.
            checkNotificationPermission();
        } else if (requestCode == 3) {
            if (isLocationPermissionSupported()) {
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    doBluetoothScanCheck = false;
                }
            }
            // Re-enters the Bluetooth sub-chain, which asks for connect next or returns to the
            // main chain.
            checkBluetoothPermissions();
        } else if (requestCode == 4) {
            if (isLocationPermissionSupported()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ToastHelper.showToast(this, getString(R.string.permission_bluetooth_granted), false);
                } else {
                    doBluetoothConnectCheck = false;
                    if (isRequesting) {
                        showLocationDeniedDialog();
                    }
                }
            }

            // With isRequesting set, the chain is not resumed from this result, whether the
            // permission was granted or not.
            if (!isRequesting) {
                checkBluetoothPermissions();
            }
        } else if (requestCode == 1) {
            if (isLocationPermissionSupported()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocationUpdate();
                } else {
                    doFineLocationCheck = false;
                    if (!permissionChecksPassed && !isRequesting) {
                        ToastHelper.showToast(this, getString(R.string.permission_fine_location_rationale), true);
                    }

                    // The settings dialog for a denial appears only below Android 12 and during a
                    // timed recheck.
                    if (!isSOrLater() && isRequesting) {
                        showLocationDeniedDialog();
                    }
                }
            }
            // Continues with the remaining location steps, as code 8 does.
            checkLocationPermissions();
        } else if (requestCode == 8) {
            if (isLocationPermissionSupported()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocationUpdate();
                } else {
                    doBackgroundLocationCheck = false;
                    if (!permissionChecksPassed && !isRequesting) {
                        ToastHelper.showToast(this, getString(R.string.permission_background_location_rationale), true);
                    }

                    if (!isSOrLater() && isRequesting) {
                        showLocationDeniedDialog();
                    }
                }
            }
            checkLocationPermissions();
        } else if (requestCode == 91) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkBackgroundPermissions();
            } else {
                showPermissionDeniedDialog(PermissionCheckingHelper.getPermissionRationale(this));
            }
        } else if (requestCode == 92) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkBackgroundPermissions();
            } else {
                showPermissionDeniedDialog(PermissionCheckingHelper.getPermissionRationale(this));
            }
        } else if (requestCode == 15) {
            // Camera flow: a grant moves on to the next missing permission, and a denial offers
            // the app settings page.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showCameraDialogs();
            } else {
                showAppSettingsDialog();
            }
        } else if (requestCode == 14) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showCameraDialogs();
            } else {
                showAppSettingsPrompt(FoboApplication.instance.getString(R.string.permission_storage));
            }
        } else {
            Log.e("FoboActivity", "Unknown requestCode: " + requestCode);
        }

        // The base call lets the activity library and fragments see the result as well.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 11, 12 and 10 recheck here and return, so the chain's next prompt is not opened twice.
        if (requestCode == 11) {
            checkPermissions();
            triggerNotificationCheck();
            return;
        } else if (requestCode == 12) {
            doBatteryCheck = false;
            checkPermissions();
            triggerNotificationCheck();
            return;
        } else if (requestCode == 10) {
            checkPermissions();
            triggerNotificationCheck();
            return;
        } else if (requestCode != 13) {
            if (requestCode == 6) {
                doWifiCheck = false;
            } else if (requestCode == 9) {
                // Called before the check flag is cleared, so this reads the real provider state.
                if (!isLocationEnabled(this, true)) {
                    isLocationOn = false;

                    if (!permissionChecksPassed) {
                        ToastHelper.showToast(this, getString(R.string.location_settings_warning), true);
                    }
                    AlertUtils.createLocationNotification(this);
                } else {
                    isLocationOn = true;
                    AlertUtils.cancelLocationNotification();
                }
                doLocationSettingsCheck = false;
            } else if (requestCode == 5) {
                // Reads the adapter's real state, because doBluetoothOnCheck is cleared only
                // afterwards.
                if (!isBluetoothEnabled()) {
                    isBluetoothOn = false;

                    if (!permissionChecksPassed) {
                        ToastHelper.showToast(this, getString(R.string.permission_bluetooth_rationale), true);
                    }

                    if (PermissionCheckingHelper.hasBluetoothPermissions(this)) {
                        AlertUtils.createBluetoothNotification(this);
                    }
                } else {
                    isBluetoothOn = true;
                    AlertUtils.cancelBluetoothNotification();
                }
                doBluetoothOnCheck = false;
            }
        }

        // recheck for permissions
        checkPermissions();
        triggerNotificationCheck();
    }

    /**
     * Signed-out users on any screen except LoginActivity are sent to NewLoginActivity in a fresh
     * task, and this screen finishes. Signed-in Google users get a sign-in client here, which
     * signOutUser needs to sign out of Google.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!UserPrefs.isUserSignedIn() && !(this instanceof LoginActivity)) {
            Intent intent = new Intent(this, NewLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);

            finish();
        } else if (FoboApplication.instance.getIntPreference("SIGN_IN_METHOD", 3) == 0) {
            GoogleSignInOptions signInOptions = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            googleSignInClient = GoogleSignIn.getClient(this, signInOptions);
        }

        // A new Handler on each start, bound to the main looper; onStop clears its queue.
        handler = new Handler();
    }

    @Override
    protected void onStop() {
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    /**
     * Runs only with an email and an app token, and fetches the notification token stored for this
     * user. A non-empty value is turned from hex into bytes, passed through
     * CipherHelper.decryptCtr, read as a String, and compared with the local token. No stored
     * token, or an empty one, counts as ""; errors are only logged.
     */
    public void triggerNotificationCheck() {
        Log.d("FoboActivity", "Notif Trigger");
        if (!UserPrefs.getEmail().isEmpty() && UserPrefs.hasAppToken()) {
            AlertUtils.getNotificationToken(new AlertUtils.NotificationTokenCallback() {
                @Override
                public void onNotFound() {
                    runOnUiThread(() -> {
                        registerNotificationToken("");
                    });
                }

                @Override
                public void onTokenReceived(String token) {
                    runOnUiThread(() -> {
                        if (token != null && !token.equals("")) {
                            byte[] result = CipherHelper.decryptCtr(CipherHelper.fromHex(token));
                            String resultString = new String(result);
                            registerNotificationToken(resultString);
                        } else if (token != null && token.equals("")) {
                            registerNotificationToken("");
                        }
                    });
                }

                @Override
                public void onError() {
                    runOnUiThread(() -> {
                        Log.e("FoboActivity", "checkNotification onError");
                    });
                }
            });
        }
    }

    /**
     * Asks Firebase Messaging for the device token when no local token is stored or the local one
     * differs from the server value, and hands the result to TokenListener. Example: a local ""
     * always triggers a request; equal non-empty values skip it.
     */
    private void registerNotificationToken(String value) {
        Log.e("FoboActivity", "setNotification: triggered");
        if (FoboApplication.instance.getStringPreference("NOTIFICATION_TOKEN", "").isEmpty()
                || !FoboApplication.instance.getStringPreference("NOTIFICATION_TOKEN", "").equals(value)) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TokenListener(this));
        }
    }

}
