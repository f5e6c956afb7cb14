/*
 * Drives an over-the-air firmware update of one sensor, named by the bda extra. After the user
 * confirms, it fetches and unzips the TI firmware, then the Melexis 900 and 1400 firmware, and
 * records each file name in preferences. The update button then scans for the sensor, flashes the
 * Melexis image through OadHelper, rescans and flashes the TI image. It then reconnects to read
 * back firmware and hardware and saves the sensor document. Progress lives in static fields such
 * as the views, bluetoothDevice, isMlx, needsRetry and upgradeIdle, so static callbacks and timers
 * can reach them, and every instance shares one set.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.LocationHelper;
import app.document.MileageHelper;
import app.document.OadHelper;
import app.document.DocumentHelper;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Sensor;

public class OadActivity extends FoboBaseActivity implements View.OnClickListener {
    /**
     * The views are static and assigned in onCreate, so static methods such as startUpgradeProcess
     * can update them; they refer to the views of the most recently created instance.
     */
    private static AppCompatButton updateButton;
    private static TextView statusText;
    private static TextView tireIdText;
    private static TextView firmwareText;
    private static TextView latestFirmwareText;

    /**
     * Counts failed read-back attempts after flashing; resetAndStoreFirmware sets it to 0 and
     * storeFirmware gives up once it reaches 5.
     */
    private static int connectAttempts;
    /**
     * The sensor recorded by the latest matching scan result. onCreate clears it, and each scan
     * callback sets it when the scanned address without colons equals bda. The scan timers test it
     * for null to choose between a retry dialog and startUpgrade.
     */
    private static BluetoothDevice bluetoothDevice;
    private static String incarId;
    /**
     * Compared with scanned addresses after their colons are removed, so it only matches when
     * given without colons.
     */
    private static String bda;
    /**
     * Set true when the Melexis update starts and false when the sensor reports a connection.
     * While it is still true and no retry is pending, the Melexis failure path shows the
     * connection error dialog.
     */
    private static Boolean awaitingConnection;
    /**
     * True while no flash is under way. startUpgradeProcess clears it, and a finished TI flash or
     * an up-to-date check sets it again. onBackPressed lets the user leave only while it is true,
     * and the TI failure callback offers a retry only while it is false.
     */
    private static Boolean upgradeIdle = true;
    /**
     * Set by checkFirmwareVersion; while it is true, the Melexis onStart callback does nothing.
     */
    private static boolean versionUpToDate = false;
    /**
     * Which stage the flash is in: true means Melexis, false means TI. A finished Melexis flash
     * sets it false before the TI rescan, and a finished TI flash or the confirm dialog sets it
     * back to true.
     */
    private static Boolean isMlx = true;
    /**
     * Records whether the OAD link reported a connection. onDestroy resets OAD only when it is
     * true, and onBackPressed only when it is false.
     */
    private static Boolean deviceConnected = false;
    /**
     * Set by startUpgradeProcess. While it is true, a Melexis failure offers a retry, and a new
     * Melexis connection goes straight back to startUpgradeProcess instead of
     * checkFirmwareVersion.
     */
    private static Boolean needsRetry = false;
    /**
     * Holds the first 16 characters of the firmware string reported on a Melexis connection;
     * checkFirmwareVersion tests whether it contains the recorded TI version name.
     */
    private static String deviceFirmware = "";
    /**
     * Hardware code reported on a Melexis connection. The code 08 selects the 1400 image in
     * startUpgradeProcess; empty or any other value selects the 900 image.
     */
    private static String deviceHardware = "";
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that first
     * initialises this class. It serves the 1.5 s, 5 s and 10 s delays of the save phase.
     */
    private static final Handler handler = new Handler();
    /**
     * Set by the storeFirmware callbacks once firmware and hardware have been read. The sensor
     * document is saved only when both are true at the disconnect.
     */
    private static boolean firmwareRead = false;
    private static boolean hardwareRead = false;
    /**
     * Per-instance, unlike the flags above. Each download method sets it before calling
     * DocumentHelper. While it is true, download and unzip errors end with the failed dialog
     * instead of moving to the next stage.
     */
    boolean downloadStarted = false;

    // Show confirmation to check update
    private void showUpgradeConfirm() {
        // Only the positive button has a handler. The dialog's text comes from string resources.
        DialogManager.showConfirmDialog(OadActivity.this, getString(R.string.dialog_title_warning), getString(R.string.check_firmware_update_description), getString(R.string.update_btn), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DialogManager.dismissConfirmDialog();
                // Resets the shared stage flags, so a new run starts at the Melexis stage with no
                // hardware known and no retry pending, even if an earlier instance left them
                // changed.
                upgradeIdle = true;
                isMlx = true;
                deviceConnected = false;
                needsRetry = false;
                versionUpToDate = false;
                deviceHardware = "";
                beginTiDownload();
            }
        }, null);
    }

    private void downloadMlx1400Firmware(final String mlx1400Version, final String downloadUrl) {
        // The false flag marks the 1400 series, so a successful unzip records the 1400 preferences
        // and ends the download chain.
        downloadStarted = true;
        downloadMlxFirmware(downloadUrl, mlx1400Version, false);
    }

    /**
     * Download latest Melexis 900 firmware
     *
     * @param mlx900Version     name of the firmware
     * @param firmwareUrl   url of direct download link of the firmware
     */
    private void downloadMlx900Firmware(final String mlx900Version, final String firmwareUrl) {
        // The true flag makes a successful unzip record the 900 preferences and then continue to
        // the 1400 check.
        downloadStarted = true;
        downloadMlxFirmware(firmwareUrl, mlx900Version, true);
    }

    /**
     * Common end for failed list requests and download or unzip errors. It closes any loading
     * dialog, and tapping the warning resets BLE and finishes the activity, so no flash follows.
     */
    final void showDownloadError(String msg) {
        DialogManager.dismissLoadingDialog();
        DialogManager.showInfoWarningDialog(OadActivity.this, getString(R.string.dialog_title_warning), msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                BleUtils.reset();
                finish();
            }
        });
    }

    private void beginTiDownload() {
        // This loading dialog stays up through the whole chain (TI, then 900, then 1400).
        // checkLatestMlx1400Firmware or unzipFirmware closes it, or showDownloadError replaces it.
        DialogManager.showLoadingDialog(OadActivity.this, getString(R.string.firmware_check_title), getString(R.string.check_firmware_version));
        checkLatestTiFirmware();
    }

    /**
     * show tire id and firmware version of the sensor
     */
    private void showDeviceInfo() {
        // Reads the cached Sensor for bda. When there is none, the labels keep their layout text;
        // a null firmware is shown as an empty string.
        Sensor sensor = Sensor.getInstance(bda);
        if (sensor != null) {
            String firmware = "";
            if (sensor.getFirmware() != null) {
                firmware = sensor.getFirmware();
            }
            tireIdText.setText(String.format(getString(R.string.status_id), String.valueOf(sensor.getTireId())));
            firmwareText.setText(String.format(getString(R.string.status_firmware), firmware));
        }
    }

    /**
     * Download latest ti firmware
     *
     * @param tiFirmwareVersion name of the firmware
     * @param downloadUrl   url of direct download link of the firmware
     */
    private void downloadTiFirmware(final String tiFirmwareVersion, final String downloadUrl) {
        // Takes the version and then the URL, while downloadTiFirmwareFile takes the URL first and
        // the version second.
        downloadStarted = true;
        downloadTiFirmwareFile(downloadUrl, tiFirmwareVersion);
    }

    /**
     * Used after the Melexis image finishes. It scans up to 80 s for bda and shows progress as
     * elapsed milliseconds out of 80000; for example, 20000 ms left gives 60000 of 80000. A match
     * cancels the timer and calls startUpgrade, which now takes the TI path because isMlx is
     * false.
     */
    private static void scanForTiDevice() {
        CountDownTimer cTimer = new CountDownTimer(80000, 100) {
            public void onTick(long millisUntilFinished) {
                DialogManager.updateLoadingProgress((int) (80000 - millisUntilFinished), 80000);
            }

            public void onFinish() {
                // Runs after the full 80 s. If no device is recorded, the user can retry, which
                // restarts this whole 80 s scan; otherwise startUpgrade runs.
                BleUtils.stopScan();
                if (bluetoothDevice == null) {
                    // This method is static and has no instance of its own, so it builds the
                    // dialogs on the current activity taken from FoboApplication.
                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getCurrentActivity().getString(R.string.dialog_title_warning), FoboApplication.instance.getCurrentActivity().getString(R.string.sensor_not_found), FoboApplication.instance.getCurrentActivity().getString(R.string.retry_btn), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    DialogManager.dismissConfirmDialog();
                                    DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getCurrentActivity().getString(R.string.loading), FoboApplication.instance.getCurrentActivity().getString(R.string.connecting_to_sensor));
                                    scanForTiDevice();
                                }
                            }, null);
                        }
                    });
                } else {
                    statusText.setText(FoboApplication.instance.getString(R.string.status_connected_to_sensor));
                    DialogManager.dismissLoadingDialog();
                    DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getCurrentActivity().getString(R.string.loading), FoboApplication.instance.getCurrentActivity().getString(R.string.connecting_to_sensor));
                    startUpgrade();
                }
            }
        };
        cTimer.start();
        BleUtils.reset();
        BleUtils.scanForDevice(bda, new BleUtils.ScanCallback() {
            @Override
            public void onDeviceFound(ScanResult result) {
                // Scan results give the address with colons, so these are stripped before
                // comparing with bda. The timer is cancelled on a match so that its onFinish does
                // not call startUpgrade a second time.
                if (result.getDevice().getAddress().replace(":", "").equals(bda)) {
                    bluetoothDevice = result.getDevice();
                    Log.e("OadActivity", "Bluetooth device found");
                    cTimer.cancel();
                    BleUtils.stopScan();
                    DialogManager.dismissLoadingDialog();
                    DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getCurrentActivity().getString(R.string.loading), FoboApplication.instance.getCurrentActivity().getString(R.string.connect_to_device));
                    startUpgrade();
                }
            }

            @Override
            public void onScanFailed() {
                // Scan failure and denied permission only stop the scan and log; the 80 s timer
                // keeps running and shows the retry dialog if no device is recorded.
                BleUtils.stopScan();
                Log.e("OadActivity", "onScanFailed: keepScanDeviceForTI");
            }

            @Override
            public void onPermissionDenied() {
                BleUtils.stopScan();
                Log.e("OadActivity", "onPermissionDenied: keepScanDeviceForTI");
            }
        });
    }

    /**
     * Download ti firmware file and unzip it once downloaded
     *
     * @param tiFirmwareVersion name of the firmware
     * @param downloadUrl   url of direct download link of the firmware
     */
    private void downloadTiFirmwareFile(final String downloadUrl, final String tiFirmwareVersion) {
        // An error or a missing connection goes straight on to checkLatestMlx900Firmware, so the
        // Melexis checks run even without a new TI file.
        DocumentHelper.downloadFirmware(OadActivity.this, downloadUrl, tiFirmwareVersion, new DocumentHelper.FirmwareDownloadListener(){

            @Override
            public void onSuccess() {
                OadActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        List<String> fileList = new ArrayList<>();
                        // Looks for the download as version plus .zip in the app's external files
                        // directory. If that file is absent, the TI stage is skipped; the list
                        // never holds more than that one name.
                        File siFile = new File(FoboApplication.instance.getExternalFilesDir(null), tiFirmwareVersion + ".zip");
                        if (siFile.exists()) {
                            fileList.add(tiFirmwareVersion + ".zip");
                        }
                        if (fileList.isEmpty()) {
                            checkLatestMlx900Firmware();
                        } else {
                            // The flags false, false make unzipFirmware record the TI preferences
                            // and then continue to the 900 check.
                            unzipFirmware(fileList, tiFirmwareVersion, false, false);
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                OadActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        checkLatestMlx900Firmware();
                    }
                });
            }

            @Override
            public void onNoInternetConnection() {
                OadActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        checkLatestMlx900Firmware();
                    }
                });
            }
        });
    }

    /**
     * Download melexis firmware file and unzip it once downloaded
     *
     * @param mlxFirmwareVersion name of the firmware
     * @param downloadUrl    url of direct download link of the firmware
     * @param is900Firmware      true if it is mlx900 version
     */
    private void downloadMlxFirmware(final String downloadUrl, final String mlxFirmwareVersion, final boolean is900Firmware) {
        // All three outcomes go through FlaggedDownloadListener, which carries is900Firmware so
        // its tasks know whether the 1400 check comes next.
        DocumentHelper.downloadFirmware(OadActivity.this, downloadUrl, mlxFirmwareVersion, new FlaggedDownloadListener(this, mlxFirmwareVersion, is900Firmware));
    }

    /**
     * check if current firmware is up-to-date
     */
    private static void checkFirmwareVersion() {
        // Uses contains, not equals, against the recorded TI version, whose default is
        // FBMSSR_R01.03.04. For example, a device string FBMSSR_R01.03.02 does not contain it, so
        // flashing starts.
        String latestTi = FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_TI_FIRMWARE", "FBMSSR_R01.03.04");
        if (!deviceFirmware.contains(latestTi)) {
            versionUpToDate = false;
            startUpgradeProcess();
        } else {
            // Already current: the flags are cleared and the OAD session is ended. After 1.5 s,
            // prepareForSave(false) rescans and stores the read-back versions without flashing.
            versionUpToDate = true;
            DialogManager.dismissLoadingDialog();
            isMlx = true;
            upgradeIdle = true;
            deviceConnected = false;
            needsRetry = false;
            OadHelper.resetOad();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    prepareForSave(false);
                }
            }, 1500);
        }
    }

    /**
     * start upgrading melexis or ti firmware, depending on the current stage of the upgrade
     */
    public static void startUpgradeProcess() {
        Log.e("OadActivity", "startUpgradeProcess");
        // Used for both stages. It locks the update button and clears upgradeIdle before the OAD
        // command is sent, so back presses are refused from here until a stage finishes.
        statusText.setText(FoboApplication.instance.getString(R.string.status_update_available));
        updateButton.setText(FoboApplication.instance.getString(R.string.update_in_progress_btn));
        updateButton.setEnabled(false);
        updateButton.setBackgroundResource(R.drawable.bg_button_central_disabled);
        upgradeIdle = false;
        // While needsRetry is true, a Melexis failure offers a retry, and a later Melexis
        // connection returns straight here.
        needsRetry = true;
        if (isMlx) {
            Log.e("OadActivity", "MLX firmware");
            DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.firmware_update), FoboApplication.instance.getCurrentActivity().getString(R.string.please_wait));
            // Picks the Melexis image by hardware code. Empty hardware, or any code other than 08,
            // uses the 900 file (default MLXAPP_R01.03.04.bin); 08 uses the 1400 file (default
            // MLXAPP_R05.03.04.bin). These are the names unzipFirmware records as version plus
            // .bin.
            selectFirmwareFile(!deviceHardware.equals("") ? (deviceHardware.equals("08") ? FoboApplication.instance.getStringPreference("PREFERENCE_FIRMWARE_OAD_MLX_1400_FILE", "MLXAPP_R05.03.04.bin") : FoboApplication.instance.getStringPreference("PREFERENCE_FIRMWARE_OAD_MLX_900_FILE", "MLXAPP_R01.03.04.bin")) : FoboApplication.instance.getStringPreference("PREFERENCE_FIRMWARE_OAD_MLX_900_FILE", "MLXAPP_R01.03.04.bin"));
        } else {
            Log.e("OadActivity", "Ti firmware");
            DialogManager.updateLoadingMessage(FoboApplication.instance.getCurrentActivity().getString(R.string.upgrade_starting));
            // TI stage: uses the TI file name recorded by unzipFirmware, defaulting to
            // FBMSSR_R01.03.04.bin.
            selectFirmwareFile(FoboApplication.instance.getStringPreference("PREFERENCE_FIRMWARE_OAD_TI_FILE", "FBMSSR_R01.03.04.bin"));
        }
    }
    /**
     * Waits for nothing itself. It updates the shared views and passes the file name to
     * OadHelper.sendOadCommand; the results reach this class only through the listeners that
     * startUpgrade registered.
     */
    public static  void selectFirmwareFile(String firmwareFile) {
        Log.e("OadActivity","firmware bin: "+firmwareFile);
        statusText.setText(FoboApplication.instance.getString(R.string.status_update_in_progress));
        updateButton.setText(FoboApplication.instance.getString(R.string.connecting_btn));
        updateButton.setBackgroundResource(R.drawable.bg_button_central_disabled);
        Log.e("OadActivity","firmware selection: "+firmwareFile);
        OadHelper.sendOadCommand(firmwareFile);
    }

    /**
     * check latest version of melexis firmware 1400 version
     * if it is not the stored one, download it
     */
    final void checkLatestMlx1400Firmware() {
        // Removes a leftover zip of the recorded 1400 version. unzipFirmware deletes the zip after
        // a successful extraction, so one only remains when an earlier run stopped before that
        // step.
        File oldSiFile1400 = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_MLX_1400_FIRMWARE", "MLXAPP_R05.03.04") + ".zip");

        if (oldSiFile1400.exists()) {
            oldSiFile1400.delete();
        }
        // The two flags choose the list: (true, false) for 1400 here, (true, true) for 900 and
        // (false, false) for TI, as the three check methods pass them.
        DocumentHelper.getFirmwareList(OadActivity.this, true, false, new DocumentHelper.FirmwareListCallback() {
            @Override
            public void onFailure(String message) {
                // If the list cannot be fetched, the chain ends with the failed dialog. A failed
                // TI download, by contrast, moves on to the next stage.
                OadActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        showDownloadError(getString(R.string.error_download_failed));
                    }
                });
            }

            @Override
            public void onNoInternetConnection() {
                OadActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        showDownloadError(getString(R.string.error_download_failed));
                    }
                });
            }

            @Override
            public void onDataReceived(final String mlxFirmwareVersion, String buildVersion, final String downloadUrl, String releaseNote) {
                OadActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Last link of the download chain. If the server's version equals the
                        // recorded one, nothing is downloaded and the loading dialog closes;
                        // otherwise the new version is downloaded and unzipFirmware closes the
                        // dialog after recording it.
                        if (mlxFirmwareVersion.equals(FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_MLX_1400_FIRMWARE", "MLXAPP_R05.03.04"))) {
                            DialogManager.dismissLoadingDialog();
                        } else {
                            downloadMlx1400Firmware(mlxFirmwareVersion, downloadUrl);
                        }
                    }
                });
            }
        });
    }

    /**
     * check latest version of melexis firmware 900 version
     * if it is not the stored one, download it
     */
    final void checkLatestMlx900Firmware() {
        // Removes a leftover zip of the recorded 900 version before asking for the list, in the
        // same way as the 1400 check.
        File oldSiFile900 = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_MLX_900_FIRMWARE", "MLXAPP_R01.03.04") + ".zip");
        if (oldSiFile900.exists()) {
            oldSiFile900.delete();
        }

        DocumentHelper.getFirmwareList(OadActivity.this, true, true, new DocumentHelper.FirmwareListCallback() {
            @Override
            public void onFailure(String message) {
                OadActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        showDownloadError(getString(R.string.error_download_failed));
                    }
                });
            }

            @Override
            public void onNoInternetConnection() {
                OadActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        showDownloadError(getString(R.string.error_download_failed));
                    }
                });
            }

            @Override
            public void onDataReceived(final String mlxFirmwareVersion, String buildVersion, final String downloadUrl, String releaseNote) {
                OadActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // If the version equals the recorded one, the chain skips to the 1400
                        // check. A new version is downloaded, and unzipFirmware continues to the
                        // 1400 check after recording it.
                        if (mlxFirmwareVersion.equals(FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_MLX_900_FIRMWARE", "MLXAPP_R01.03.04"))) {
                            checkLatestMlx1400Firmware();
                        } else {
                            downloadMlx900Firmware(mlxFirmwareVersion, downloadUrl);
                        }
                    }
                });
            }
        });
    }

    /**
     * check latest version of ti firmware and download it
     */
    private void checkLatestTiFirmware() {
        // Unlike the Melexis checks, this downloads whatever TI version the list returns, without
        // comparing it with the recorded one.
        File tiFile = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_TI_FIRMWARE", "FBMSSR_R01.03.04") + ".zip");
        if (tiFile.exists()) {
            tiFile.delete();
        }
        DocumentHelper.getFirmwareList(this, false, false, new DocumentHelper.FirmwareListCallback() {
            @Override
            public void onFailure(String message) {
                OadActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        showDownloadError(getString(R.string.error_download_failed));
                    }
                });
            }

            @Override
            public void onNoInternetConnection() {
                OadActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        showDownloadError(getString(R.string.error_download_failed));
                    }
                });
            }

            @Override
            public void onDataReceived(final String tiFirmwareVersion, String buildVersion, final String downloadUrl, String releaseNote) {
                OadActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        downloadTiFirmware(tiFirmwareVersion, downloadUrl);
                    }
                });
            }
        });
    }

    /**
     * Unzip downloaded firmware files
     *
     * @param firmwareFilename      list of filename to be unzipped
     * @param firmwareFileName      name of the firmware
     * @param isMlx                 true if it is mlx
     * @param is900Firmware         true if it is mlx900
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void unzipFirmware(final List firmwareFilename, final String firmwareFileName, final boolean isMlx, final boolean is900Firmware) {
        // Extracts every file entry of each listed zip into the app's external files directory,
        // then deletes firmwareFileName.zip. It records firmwareFileName as the latest version and
        // firmwareFileName.bin as the OAD file for the stage. For example, MLXAPP_R01.03.04 with
        // both flags true stores MLXAPP_R01.03.04.bin under PREFERENCE_FIRMWARE_OAD_MLX_900_FILE.
        // The isMlx parameter hides the static field of the same name, so only the argument is
        // read here.
        String filePath = null;

        Log.e("OadActivity", "unzipFirmware: ");
        FileInputStream fis = null;
        ZipInputStream zis = null;
        ZipEntry ze = null;
        FileOutputStream fos = null;
        try {
            // Callers pass a raw List, and its items are cast to String here.
            for (String fileName : (List<String>) firmwareFilename) {
                File zipFirmwareFile = new File(FoboApplication.instance.getExternalFilesDir(null), fileName);
                fis = new FileInputStream(zipFirmwareFile);
                zis = new ZipInputStream(new BufferedInputStream(fis));
                while ((ze = zis.getNextEntry()) != null) {
                    Log.e("OadActivity", "unzipFirmware: ze = " + ze.getName());
                    // Skips entries whose name contains MACOSX, and skips directories. Only files
                    // are written, so an entry in a subfolder that does not exist fails when its
                    // stream is opened and ends in the FileNotFoundException branch.
                    if (ze.getName().contains("MACOSX")) {
                        zis.closeEntry();
                        continue;
                    }
                    if (ze.isDirectory()) {
                        Log.e("OadActivity", "unzipFirmware: skipped");
                        zis.closeEntry();
                        continue;
                    }
                    final int BUFFER_SIZE = 4096;
                    filePath = ze.getName();
                    File extractDir = FoboApplication.instance.getExternalFilesDir(null);
                    File localFile = new File(extractDir, filePath);
                    // Skips any entry whose resolved path leaves the extraction directory, for
                    // example one named ../x.bin.
                    if (!isInsideDirectory(extractDir, localFile)) {
                        Log.e("OadActivity", "unzipFirmware: skipped entry outside target directory");
                        zis.closeEntry();
                        continue;
                    }
                    // An existing file of the same name is deleted before the new content is
                    // written.
                    if (localFile.exists()) {
                        localFile.delete();
                        Log.e("OadActivity", "unzipFirmware: delete existing");
                    }
                    fos = new FileOutputStream(localFile);
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int size;
                    while ((size = zis.read(buffer)) != -1) {
                        fos.write(buffer, 0, size);
                    }
                    // fos is closed and set to null for each entry, so the finally block only
                    // closes a stream left open by an exception.
                    fos.close();
                    fos = null;
                    zis.closeEntry();
                }
                fis.close();
                zis.close();
            }
            // Deletes only the zip named after firmwareFileName; the callers pass a one-item list
            // with that same name.
            File zipFirmwareFile = new File(FoboApplication.instance.getExternalFilesDir(null), firmwareFileName + ".zip");
            if (zipFirmwareFile.exists()) {
                zipFirmwareFile.delete();
            }
            // On success, routes by stage: TI goes on to the 900 check, 900 to the 1400 check, and
            // 1400 closes the loading dialog, which ends the download chain.
            if (isMlx) {
                if (is900Firmware) {
                    FoboApplication.instance.putStringPreference("PREFERENCE_LATEST_MLX_900_FIRMWARE", firmwareFileName);
                    FoboApplication.instance.putStringPreference("PREFERENCE_FIRMWARE_OAD_MLX_900_FILE", firmwareFileName + ".bin");
                    checkLatestMlx1400Firmware();
                } else {
                    FoboApplication.instance.putStringPreference("PREFERENCE_LATEST_MLX_1400_FIRMWARE", firmwareFileName);
                    FoboApplication.instance.putStringPreference("PREFERENCE_FIRMWARE_OAD_MLX_1400_FILE", firmwareFileName + ".bin");
                    DialogManager.dismissLoadingDialog();
                }
            } else {
                FoboApplication.instance.putStringPreference("PREFERENCE_LATEST_TI_FIRMWARE", firmwareFileName);
                FoboApplication.instance.putStringPreference("PREFERENCE_FIRMWARE_OAD_TI_FILE", firmwareFileName + ".bin");
                checkLatestMlx900Firmware();
            }
        } catch (FileNotFoundException e) {
            // A missing zip, or an entry file that cannot be created, is handled as a skipped
            // stage: the chain continues as on success but records no preferences.
            e.printStackTrace();
            if (isMlx) {
                if (is900Firmware) {
                    checkLatestMlx1400Firmware();
                } else {
                    DialogManager.dismissLoadingDialog();
                }
            } else {
                checkLatestMlx900Firmware();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Other I/O errors end with the failed dialog once any download has started; the stage
            // routing below runs only while downloadStarted is false.
            if (downloadStarted) {
                showDownloadError(getString(R.string.error_download_failed));
            } else if (isMlx) {
                if (is900Firmware) {
                    checkLatestMlx1400Firmware();
                } else {
                    DialogManager.dismissLoadingDialog();
                }
            } else {
                checkLatestMlx900Firmware();
            }
        } finally {
            try { if (fos != null) fos.close(); } catch (Exception e) {}
        }
    }

    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        // Compares canonical paths, so .. segments and symbolic links are resolved first. Adding a
        // separator to the base means a sibling such as files2 does not count as inside files. A
        // null base falls back to the current directory through new File("").
        String base = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * connect to sensor for upgrading firmware version
     */
    private void connectToSensor() {
        // Runs from the update button. Only sensors of type FT2 or of no type are scanned; any
        // other type gets the not-compatible dialog and the activity closes.
        BleUtils.reset();
        Sensor sensor = Sensor.getInstance(bda);
        if ((sensor.getType() != null && sensor.getType().equals("FT2")) || (sensor.getType() == null)) {
            // Matches only record the device and do not stop the scan. What happens next is
            // decided by the 8 s timer below.
            BleUtils.scanForDevice(bda, new BleUtils.ScanCallback() {
                @Override
                public void onDeviceFound(final ScanResult result) {
                    OadActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (result.getDevice().getAddress().replace(":", "").equals(bda)) {
                                Log.e("OadActivity", "scanDevice bda: " + bda);
                                // Decodes the scan record into a string with BleUtils. The device
                                // is recorded only when characters 10 to 13 of that string are
                                // neither feee nor 00ee, compared ignoring case.
                                String serviceUUIDs = BleUtils.decodeScanRecord(result.getScanRecord().getBytes());

                                if (!(serviceUUIDs.substring(10, 14).equalsIgnoreCase("feee") || serviceUUIDs.substring(10, 14).equalsIgnoreCase("00ee"))) {
                                    bluetoothDevice = result.getDevice();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onScanFailed() {
                    // Scan failure or denied permission resets BLE and leaves through a warning
                    // dialog. The 8 s timer below is started in any case.
                    BleUtils.stopScan();
                    BleUtils.reset();
                    OadActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            DialogManager.showInfoWarningDialog(OadActivity.this, getString(R.string.dialog_title_warning), getString(R.string.scan_failed_error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            });
                        }
                    });
                }

                @Override
                public void onPermissionDenied() {
                    BleUtils.stopScan();
                    BleUtils.reset();
                    OadActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            DialogManager.showInfoWarningDialog(OadActivity.this, getString(R.string.dialog_title_warning), getString(R.string.allow_location_permission), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            });
                        }
                    });
                }
            });
            CountDownTimer cTimer = new CountDownTimer(8000, 100) {
                public void onTick(long millisUntilFinished) {
                    // Progress is elapsed time over the total; for example, 3000 ms left gives
                    // 5000 of 8000.
                    DialogManager.updateLoadingProgress((int) (8000 - millisUntilFinished), 8000);
                }

                public void onFinish() {
                    BleUtils.stopScan();
                    // If nothing matched after 8 s, the user can retry, which reruns this method,
                    // or choose not now, which finishes the activity and resets BLE. On a match
                    // the Melexis stage starts, since the confirm dialog left isMlx true.
                    if (bluetoothDevice == null) {
                        OadActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                DialogManager.showConfirmDialog(OadActivity.this, getString(R.string.dialog_title_warning), getString(R.string.sensor_not_found2), getString(R.string.retry_btn), getString(R.string.not_now_btn), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        DialogManager.dismissConfirmDialog();
                                        DialogManager.showLoadingDialog(OadActivity.this, getString(R.string.loading), getString(R.string.connecting_to_sensor));
                                        connectToSensor();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        DialogManager.dismissConfirmDialog();
                                        finish();
                                        BleUtils.reset();
                                    }
                                });
                            }
                        });
                    } else {
                        statusText.setText(FoboApplication.instance.getString(R.string.status_connected_to_sensor));
                        DialogManager.updateLoadingMessage("Connecting to sensor");
                        updateButton.setBackgroundResource(R.drawable.bg_button_central_disabled);
                        startUpgrade();
                    }
                }
            };
            cTimer.start();
        } else {
            DialogManager.showInfoWarningDialog(OadActivity.this, getString(R.string.dialog_title_warning), getString(R.string.not_compatible_firmware), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    DialogManager.dismissInfoWarningDialog();
                    BleUtils.reset();
                    finish();
                }
            });
        }
    }

    /**
     * Initiate melexis or ti oad if sensor device is found. Results will send back using callback.
     * if oad process is not successful, offer to scan the sensor device again
     */
    public static void startUpgrade() {
        // Does nothing while no device is recorded. Otherwise it binds the device to OadHelper and
        // starts the stage that isMlx names. Each listener body posts to the current activity's UI
        // thread, because it touches the shared views and dialogs.
        if (bluetoothDevice != null) {
            OadHelper.setConnectedDevice(bluetoothDevice);
            statusText.setText(FoboApplication.instance.getString(R.string.status_connecting_to_sensor));
            if (isMlx) {
                awaitingConnection = true;
                OadHelper.startOadUpdate(FoboApplication.instance.getCurrentActivity(), new OadHelper.OadFirmwareListener() {
                    @Override
                    public void onStart() {
                        // In this listener, onStart holds the failure handling. Unless the version
                        // check found the firmware current, it re-enables the button and shows the
                        // failed status. If a flash was running (needsRetry), it offers a retry by
                        // rescan; if the sensor never reported a connection, it shows the
                        // connection error instead.
                        if (!versionUpToDate) {
                            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.e("OadActivity", "onFail in Melexis-Firmware");
                                    DialogManager.dismissLoadingDialog();
                                    updateButton.setEnabled(true);
                                    updateButton.setBackgroundResource(R.drawable.bg_button_central);
                                    statusText.setText(FoboApplication.instance.getString(R.string.status_update_failed));
                                    if (needsRetry) {
                                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_title_update_failed), FoboApplication.instance.getString(R.string.retry_firmware_update), FoboApplication.instance.getString(R.string.retry_update_btn), null, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        DialogManager.dismissConfirmDialog();
                                                        DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getCurrentActivity().getString(R.string.loading), FoboApplication.instance.getCurrentActivity().getString(R.string.connecting_to_sensor));
                                                        // The retry goes through rescanForTiDevice even in
                                                        // the Melexis stage. Because isMlx is still true,
                                                        // its startUpgrade repeats the Melexis stage.
                                                        rescanForTiDevice();
                                                    }
                                                }, null);
                                            }
                                        });
                                    } else if (awaitingConnection) {
                                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_title_warning), FoboApplication.instance.getString(R.string.connection_failed_error), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        DialogManager.dismissInfoWarningDialog();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFinish() {
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Log.e("OadActivity", "Complete Melexis Firmware update");
                                DialogManager.dismissLoadingDialog();
                                // Melexis stage done. isMlx is switched to false and the OAD
                                // session is closed before scanning again, so the next
                                // startUpgrade takes the TI path.
                                isMlx = false;
                                OadHelper.resetOad();
                                deviceConnected = false;
                                needsRetry = false;
                                DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getCurrentActivity().getString(R.string.firmware_update), FoboApplication.instance.getCurrentActivity().getString(R.string.upgrade_installing));
                                scanForTiDevice();
                            }
                        });
                    }

                    @Override
                    public void onResult(final boolean connected, final String deviceSiFirmware, final String deviceSiHardware) {
                        if (connected) {
                            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("OadActivity", "Device connected");
                                    deviceConnected = true;
                                    awaitingConnection = false;
                                    // Keeps the first 16 characters. For example, FBMSSR_R01.03.02
                                    // followed by more text becomes FBMSSR_R01.03.02, which the
                                    // test below matches.
                                    deviceFirmware = deviceSiFirmware.substring(0, 16);
                                    statusText.setText(FoboApplication.instance.getString(R.string.status_connected));
                                    // Both branches have the same follow-up. The only difference
                                    // is that deviceHardware is recorded only when the firmware is
                                    // not one of the three listed versions; those keep the earlier
                                    // value (empty after the confirm dialog) and so get the 900
                                    // image.
                                    if (deviceFirmware.contains("FBMSSR_R01.03.02") || deviceFirmware.contains("FBMSSR_R01.03.01") || deviceFirmware.contains("FBMSSR_R01.03.00")) {
                                        // A pending retry restarts flashing directly, without a
                                        // version check. The flag is cleared here, and
                                        // startUpgradeProcess sets it again.
                                        if (needsRetry) {
                                            needsRetry = false;
                                            startUpgradeProcess();
                                        } else {
                                            checkFirmwareVersion();
                                        }
                                    } else {
                                        deviceHardware = deviceSiHardware;
                                        if (needsRetry) {
                                            needsRetry = false;
                                            startUpgradeProcess();
                                        } else {
                                            checkFirmwareVersion();
                                        }
                                    }
                                }
                            });
                        } else {
                            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("OadActivity", "Device disconnected");
                                    deviceConnected = false;
                                    statusText.setText(FoboApplication.instance.getString(R.string.status_disconnected));
                                }
                            });
                        }
                    }
                });
            } else {
                // TI stage. onStart shows the retry dialog only while a flash is in progress
                // (upgradeIdle is false). Unlike the Melexis stage, a TI connection always starts
                // flashing, with no version check.
                OadHelper.startOadCheck(FoboApplication.instance.getCurrentActivity(), new OadHelper.OadStatusListener() {
                    @Override
                    public void onStart() {
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Log.e("OadActivity", "onFail in TI-Firmware");
                                if (!upgradeIdle) {
                                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            DialogManager.dismissLoadingDialog();
                                            DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_title_update_failed), FoboApplication.instance.getString(R.string.retry_firmware_update), FoboApplication.instance.getString(R.string.retry_update_btn), null, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    DialogManager.dismissConfirmDialog();
                                                    DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getCurrentActivity().getString(R.string.loading), FoboApplication.instance.getCurrentActivity().getString(R.string.connecting_to_sensor));
                                                    rescanForTiDevice();
                                                }
                                            }, null);
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void onFinish() {
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Log.e("OadActivity", "Complete TI Firmware update");
                                // TI stage done. The flags are reset for a later run, and
                                // prepareForSave(true) waits 10 s before scanning for the sensor
                                // to read back its versions.
                                upgradeIdle = true;
                                isMlx = true;
                                needsRetry = false;
                                deviceConnected = false;
                                OadHelper.resetOad();
                                DialogManager.updateLoadingMessage(FoboApplication.instance.getString(R.string.upgrade_rebooting));
                                prepareForSave(true);
                            }
                        });
                    }

                    @Override
                    public void onResult(final boolean connected, final String deviceTiFirmware) {
                        if (connected) {
                            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("OadActivity", "Device connected");
                                    deviceConnected = true;
                                    if (needsRetry) {
                                        needsRetry = false;
                                    }
                                    statusText.setText(FoboApplication.instance.getString(R.string.status_connected));
                                    DialogManager.updateLoadingMessage(FoboApplication.instance.getCurrentActivity().getString(R.string.upgrade_starting));
                                    startUpgradeProcess();
                                }
                            });
                        } else {
                            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("OadActivity", "Device disconnected");
                                    deviceConnected = false;
                                    statusText.setText(FoboApplication.instance.getString(R.string.status_disconnected));
                                }
                            });

                        }
                    }
                });
            }
        }
    }

    /**
     * Store sensor firmware and hardware version. Once both are read and the connection is closed, save the sensor document.
     * Upon failure to connect or fw or hw read, try again up to five times
     */
    private static void storeFirmware() {
        // Connects through prepareOad and relies on two callbacks: onError delivers the firmware
        // string and onProgress the hardware string, and each sets its read flag. If the link then
        // drops with both read, the sensor is stamped, cached and saved. Otherwise another attempt
        // follows after 5 s, until connectAttempts reaches 5 and the activity finishes.
        if (bluetoothDevice != null) {
            OadHelper.setConnectedDevice(bluetoothDevice);
            Log.e("OadActivity", "Enter Store Firmware");
            Sensor sensor = Sensor.getInstance(bda);
            // The flags are cleared for each attempt, so a value read in an earlier attempt does
            // not count.
            firmwareRead = false;
            hardwareRead = false;
            Log.e("OadActivity", "storeFirmware: connection #" + connectAttempts);
            OadHelper.prepareOad(FoboApplication.instance.getCurrentActivity(), new OadHelper.OadConnectListener() {
                @Override
                public void onResult(boolean connected) {
                    if (connected) {
                        Log.e("OadActivity", "CallBack Connection successful");
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                DialogManager.updateLoadingMessage(FoboApplication.instance.getString(R.string.verifying_firmware_update));
                            }
                        });
                    } else {
                        Log.e("OadActivity", "CallBack Connection disconnect");
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (firmwareRead && hardwareRead) {
                                    // Divides milliseconds by 1000 to get whole seconds; for
                                    // example, 1234567 ms gives 1234.
                                    sensor.setLastSeenTimestamp(new Date().getTime() / 1000L);
                                    CacheMemoryHelper.storeSensor(sensor);
                                    saveSensorDocument(sensor);
                                } else {
                                    Log.e("OadActivity", "onConnectionStateChange: get firmware & hardware not successful");
                                    // Along this path the count rises before the test. Starting
                                    // from 0, the fifth failed disconnect reaches 5 and stops.
                                    connectAttempts++;
                                    if (connectAttempts >= 5) {
                                        Log.e("OadActivity", "onConnectionStateChange: stop");
                                        DialogManager.dismissLoadingDialog();
                                        BleUtils.reset();
                                        FoboApplication.instance.getCurrentActivity().finish();
                                    } else {
                                        Log.e("OadActivity", "onConnectionStateChange: reconnect");
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                storeFirmware();
                                            }
                                        }, 5000);
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onComplete() {
                    Log.e("OadActivity", "CallBack Connection fail");
                    // With both values read, or with at least 5 counted attempts, this closes the
                    // dialog and finishes the activity. Otherwise it counts the attempt and calls
                    // storeFirmware again after 5 s.
                    if ((firmwareRead && hardwareRead) || connectAttempts >= 5) {
                        Log.e("OadActivity", "onConnectionFailed: stop");
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                DialogManager.dismissLoadingDialog();
                                BleUtils.reset();
                                FoboApplication.instance.getCurrentActivity().finish();
                            }
                        });
                    } else {
                        Log.e("OadActivity", "onConnectionFailed: reconnect");
                        connectAttempts++;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                storeFirmware();
                            }
                        }, 5000);
                    }
                }

                @Override
                public void onError(final String sensorFirmware) {
                    Log.e("OadActivity", "CallBack saving firmware");
                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            DialogManager.updateLoadingMessage(FoboApplication.instance.getString(R.string.read_sensor_firmware));
                        }
                    });
                    // The value goes onto the shared Sensor at once, while the message update is
                    // posted to the UI thread.
                    sensor.setFirmware(sensorFirmware);
                    firmwareRead = true;
                }

                @Override
                public void onProgress(final String sensorHardware) {
                    Log.e("OadActivity", "CallBack saving hardware");
                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            DialogManager.updateLoadingMessage(FoboApplication.instance.getString(R.string.read_sensor_hardware));
                        }
                    });
                    sensor.setHardware(sensorHardware);
                    hardwareRead = true;
                }
            });
        } else {
            // With no recorded device there is nothing to connect to, so the dialog closes, BLE is
            // reset and the activity finishes.
            Log.e("OadActivity", "Failed to store the firmware");
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    DialogManager.dismissLoadingDialog();
                    BleUtils.reset();
                    FoboApplication.instance.getCurrentActivity().finish();
                }
            });
        }
    }

    /**
     * save sensor document. store it for a later repost if saving failed
     */
    private static void saveSensorDocument(final Sensor sensor) {
        // Save sensor document
        Log.e("OadActivity","save sensor document in oad activity");
        // Handles four outcomes. Unauthorized stops BLE, GPS and location updates and logs out. No
        // connection, or an error, queues the sensor for repost and shows a warning that ends the
        // activity with RESULT_OK. Success shows the success dialog, which does the same, and then
        // reposts queued data.
        DocumentHelper.saveSensorDocument(sensor, false, new DocumentHelper.ResultCallback() {
            @Override
            public void onUnauthorized() {
                if (FoboApplication.instance.getCurrentActivity() != null) {
                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            BleUtils.reset();
                            MileageHelper.stopGps();
                            LocationHelper.stopLocationUpdates();

                            ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
                        }
                    });
                }
            }

            @Override
            public void onNoInternetConnection() {
                // The sensor is queued before the dialog, so the read-back versions are kept for a
                // later repost whatever the user taps.
                CacheMemoryHelper.storeSensorRepost(sensor);
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Log.e("OadActivity", "run: " + "commit sensor document where sensor = " + sensor.getBda() + ", firmware = " + sensor.getFirmware() + ", hardware = " + sensor.getHardware());
                        DialogManager.dismissLoadingDialog();
                        BleUtils.reset();
                        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_title_warning), FoboApplication.instance.getString(R.string.firmware_update_storing), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent resultIntent = new Intent();
                                FoboApplication.instance.getCurrentActivity().setResult(Activity.RESULT_OK, resultIntent);
                                FoboApplication.instance.getCurrentActivity().finish();
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(final String errMsg) {
                Log.e("OadActivity", "save sensor document onFailed in oad activity");
                CacheMemoryHelper.storeSensorRepost(sensor);
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Log.e("OadActivity", "run: " + "commit sensor document where sensor = " + sensor.getBda() + ", firmware = " + sensor.getFirmware() + ", hardware = " + sensor.getHardware());
                        DialogManager.dismissLoadingDialog();
                        BleUtils.reset();
                        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_title_warning), errMsg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent resultIntent = new Intent();
                                FoboApplication.instance.getCurrentActivity().setResult(Activity.RESULT_OK, resultIntent);
                                FoboApplication.instance.getCurrentActivity().finish();
                            }
                        });
                    }
                });
            }

            @Override
            public void onSuccess() {
                Log.e("OadActivity","save sensor document onSuccess in oad activity");
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Log.e("OadActivity", "run: " + "commit sensor document where sensor = " + sensor.getBda() + ", firmware = " + sensor.getFirmware() + ", hardware = " + sensor.getHardware());
                        DialogManager.dismissLoadingDialog();
                        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_success), FoboApplication.instance.getString(R.string.firmware_update_success), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                BleUtils.reset();
                                Intent resultIntent = new Intent();
                                FoboApplication.instance.getCurrentActivity().setResult(Activity.RESULT_OK, resultIntent);
                                FoboApplication.instance.getCurrentActivity().finish();
                            }
                        });
                    }
                });

                // Runs on the callback's thread right after the dialog is posted, not when the
                // dialog is tapped.
                DocumentHelper.checkRepostData();
            }
        });
    }

    /**
     * Rescan sensor device and start the upgrade again once it is found
     */
    private static void rescanForTiDevice() {
        // Retry path for both stages' failure dialogs. It stops any scan, scans 8 s for bda, and
        // then calls startUpgrade, which repeats the stage isMlx names. Unlike scanForTiDevice, a
        // match does not cancel the timer, so startUpgrade runs only after the full 8 s.
        BleUtils.stopScan();
        BleUtils.scanForDevice(bda, new BleUtils.ScanCallback() {
            @Override
            public void onDeviceFound(ScanResult result) {
                // Only records the device and stops scanning; the timer below decides what happens
                // next.
                if (result.getDevice().getAddress().replace(":", "").equals(bda)) {
                    bluetoothDevice = result.getDevice();
                    Log.e("OadActivity", "Bluetooth device found");
                    BleUtils.stopScan();
                }
            }

            @Override
            public void onScanFailed() {
                BleUtils.stopScan();
                Log.e("OadActivity", "onScanFailed: restartScanDevice");
            }

            @Override
            public void onPermissionDenied() {
                BleUtils.stopScan();
                Log.e("OadActivity", "onScanFailed: onPermissionDenied");
            }
        });
        CountDownTimer cTimer = new CountDownTimer(8000, 100) {
            public void onTick(long millisUntilFinished) {
                DialogManager.updateLoadingProgress((int) (8000 - millisUntilFinished), 8000);
            }

            public void onFinish() {
                BleUtils.stopScan();
                // If no device is recorded, retry reruns this method and not now finishes the
                // activity and resets BLE.
                if (bluetoothDevice == null) {
                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getCurrentActivity().getString(R.string.dialog_title_warning), FoboApplication.instance.getCurrentActivity().getString(R.string.sensor_not_found2), FoboApplication.instance.getCurrentActivity().getString(R.string.retry_btn), FoboApplication.instance.getCurrentActivity().getString(R.string.not_now_btn), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    DialogManager.dismissConfirmDialog();
                                    DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getCurrentActivity().getString(R.string.loading), FoboApplication.instance.getCurrentActivity().getString(R.string.connecting_to_sensor));
                                    rescanForTiDevice();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    DialogManager.dismissConfirmDialog();
                                    FoboApplication.instance.getCurrentActivity().finish();
                                    BleUtils.reset();
                                }
                            });
                        }
                    });
                } else {
                    statusText.setText(FoboApplication.instance.getString(R.string.status_connected_to_sensor));
                    DialogManager.dismissLoadingDialog();
                    DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getCurrentActivity().getString(R.string.loading), FoboApplication.instance.getCurrentActivity().getString(R.string.connecting_to_sensor));
                    startUpgrade();
                }
            }
        };
        cTimer.start();
    }

    /**
     * scanning for sensor for sensor document save attempt. reset and attempt to save again if successful
     */
    private static void scanForSave() {
        // Starts no timer of its own. On a match it stops scanning, and resetAndStoreFirmware
        // reads back the versions 5 s later. A scan failure or denied permission shows a warning
        // whose tap finishes the activity.
        Log.e("OadActivity", "scanForSave");
        BleUtils.reset();
        BleUtils.scanForDevice(bda, new BleUtils.ScanCallback() {
            @Override
            public void onDeviceFound(ScanResult result) {
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (result.getDevice().getAddress().replace(":", "").equals(bda)) {
                            bluetoothDevice = result.getDevice();
                            Log.e("OadActivity", "Bluetooth device found");
                            BleUtils.stopScan();
                            resetAndStoreFirmware();
                        }
                    }
                });
            }

            @Override
            public void onScanFailed() {
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        BleUtils.stopScan();
                        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_title_warning), FoboApplication.instance.getString(R.string.scan_sensor_failed_error), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                FoboApplication.instance.getCurrentActivity().finish();
                            }
                        });
                    }
                });
            }

            @Override
            public void onPermissionDenied() {
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        BleUtils.stopScan();
                        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_title_warning), FoboApplication.instance.getString(R.string.allow_location_permission), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                FoboApplication.instance.getCurrentActivity().finish();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * prepare for saving sensor document to cloud
     */
    private static void prepareForSave(boolean forSave) {
        Log.e("OadActivity", "preparingForSave");
        // With forSave false (firmware already current), it opens a loading dialog and scans at
        // once. With true (after a TI flash), it keeps the current dialog and waits 10 s before
        // scanning.
        if (!forSave) {
            DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_title_warning), FoboApplication.instance.getCurrentActivity().getString(R.string.verifying_firmware_update));
            scanForSave();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanForSave();
                }
            }, 10000);
        }
    }

    /**
     * Reset and attempting saving of firmware and hardware version again
     */
    private static void resetAndStoreFirmware() {
        // Gives storeFirmware a fresh count and clear read flags, then waits 5 s after the scan
        // stopped before connecting.
        connectAttempts = 0;
        firmwareRead = false;
        hardwareRead = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                storeFirmware();
            }
        }, 5000);
    }

    /**
     * processes to perform when the activity is created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ft_firmware_update_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set global app bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        ImageButton backBtn = toolbar.findViewById(R.id.btn_back);
        ImageButton btnSetting = toolbar.findViewById(R.id.btn_setting);
        title.setText(getString(R.string.firmware_update_title));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        backBtn.setVisibility(View.GONE);
        btnSetting.setVisibility(View.VISIBLE);

        View statusbg = findViewById(R.id.status_bg);

        TypedValue typedValue = new TypedValue();
        // Resolves the theme's toolbarBackground attribute into typedValue.data and uses it as the
        // colour of the status-bar strip.
        getTheme().resolveAttribute(R.attr.toolbarBackground, typedValue, true);
        statusbg.setBackgroundColor(typedValue.data);

        Window window = getWindow();
        // Turning off the light status-bar appearance makes the system icons draw light over that
        // strip.
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(false);

        // Pads the strip by the system-bar and cutout insets on every side except the bottom. It
        // returns CONSUMED so that child views do not receive the insets again.
        ViewCompat.setOnApplyWindowInsetsListener(statusbg, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(insets.left, insets.top, insets.right, 0);
            return WindowInsetsCompat.CONSUMED;
        });


        // getExtras() is used without a null check, so the intent must carry extras; incarId and
        // bda are tested for null below.
        incarId = getIntent().getExtras().getString("incarId");
        bda = getIntent().getExtras().getString("bda");
        BleUtils.reset();
        // Only this per-instance flag is cleared here. The static stage flags are reset when the
        // user confirms the dialog.
        downloadStarted = false;
        if (incarId == null || bda == null) {
            BleUtils.reset();
            DialogManager.showInfoWarningDialog(OadActivity.this, getString(R.string.dialog_title_warning), getString(R.string.firmware_update_error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        } else {
            Log.e("OadActivity", "incarId: " + incarId + "\nbda: " + bda);
            // Confirming starts the firmware download chain. The sensor connection starts
            // separately, from the update button.
            showUpgradeConfirm();
        }

        // Cleared before any scan can start, because the confirm dialog's handler only runs when
        // tapped. A device recorded by an earlier instance is therefore not reused.
        bluetoothDevice = null;

        updateButton = findViewById(R.id.update_Btn);
        statusText = findViewById(R.id.firmwareStatus);
        tireIdText = findViewById(R.id.tire_id);
        firmwareText = findViewById(R.id.firmware);
        latestFirmwareText = findViewById(R.id.latestFd);

        showDeviceInfo();
        // Shows the recorded TI version (default FBMSSR_R01.03.04) as it stands when the activity
        // opens. The text is not updated when the chain records a newer version.
        latestFirmwareText.setText(
                String.format(getString(R.string.latest_fd), FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_TI_FIRMWARE", "FBMSSR_R01.03.04")));
        updateButton.setBackgroundResource(R.drawable.bg_button_central);
        updateButton.setOnClickListener(this);
        // The settings button is shown and sends a back press through the dispatcher; the back
        // button stays hidden.
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Ends the OAD session only if a connection was recorded, then resets BLE.
        if (deviceConnected) {
            OadHelper.resetOad();
        }
        BleUtils.reset();
        BleUtils.reset();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While a flash is in progress (upgradeIdle is false), back only shows a warning.
        // Otherwise the activity closes, resetting OAD when no device is connected and resetting
        // BLE.
        if (upgradeIdle) {
            super.onBackPressed();
            if (!deviceConnected) {
                OadHelper.resetOad();
            }
            BleUtils.reset();
            finish();
        } else {
            DialogManager.showInfoWarningDialog(OadActivity.this, getString(R.string.dialog_title_warning), getString(R.string.cancel_firmware_update), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    DialogManager.dismissInfoWarningDialog();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The update button disables itself after starting connectToSensor. The Melexis failure
        // path in startUpgrade enables it again.
        switch (v.getId()) {
            case R.id.update_Btn:
                DialogManager.showLoadingDialog(OadActivity.this, getString(R.string.loading), getString(R.string.connecting_to_sensor));
                connectToSensor();
                updateButton.setEnabled(false);
                break;
        }
    }
}
