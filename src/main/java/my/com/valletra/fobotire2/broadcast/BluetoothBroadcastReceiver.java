/*
 * Reacts to the Bluetooth adapter turning off or on, but only for a signed-in user. On off, it
 * either sends a package-restricted "stopfobotire2service" broadcast when BLUETOOTH_AUTO_STOP is
 * set, or clears the shared FoboBaseActivity.isBluetoothOn flag, stops BLE scanning and notifies
 * if FoboService is running. On on, it cancels that notification, sets the flag, resumes scanning
 * when location is also on, and starts FoboService in the foreground when BLUETOOTH_AUTO_START is
 * set and it is not yet running. Any exception is logged and handed to CrashReporter.
 */
package my.com.valletra.fobotire2.broadcast;

import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.CrashReporter;
import app.document.LocationHelper;
import app.document.UserPrefs;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;
import my.com.valletra.fobotire2.services.FoboService;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {
    /**
     * Matches the class name against ActivityManager.getRunningServices; from Android 8 that call
     * lists only the caller's own services, which is enough here because FoboService belongs to
     * this app.
     */
    private boolean isFoboServiceRunning(Context context, Class<?> serviceClass) {
        // Check if the given service is running
        Log.e("beta", "isFoboServiceRunning");
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.e("beta", "return true");
                return true;
            }
        }

        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("Fobo Tire 2", "BluetoothBroadcast onReceive");

        // This check sits outside the try, so a null argument returns without a crash report.
        if((context == null) || (intent == null))
            return;

        try {
            // Intents with any other action fall through and do nothing.
            if((intent.getAction() != null) && (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))) {
                if (UserPrefs.isUserSignedIn()) {
                    // The -1 default matches neither branch, so a missing extra or the
                    // intermediate TURNING_ON and TURNING_OFF states cause no action.
                    if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                        Log.e("Fobo Tire 2", "BluetoothAdapter.STATE_OFF");

                        if (FoboApplication.instance.getBooleanPreference("BLUETOOTH_AUTO_STOP", false)) {
                            // setPackage limits the stop broadcast to this app's receivers; this
                            // path leaves isBluetoothOn and scanning as they are.
                            Intent stopIntent = new Intent("stopfobotire2service");
                            stopIntent.setPackage(FoboApplication.instance.getPackageName());
                            context.sendBroadcast(stopIntent);
                        } else {
                            // The shared flag is updated before scanning stops, so other code
                            // reading it sees Bluetooth as off.
                            FoboBaseActivity.isBluetoothOn = false;
                            BleUtils.stopScan();
                            // The notification is posted only while the service runs; with it
                            // stopped, switching Bluetooth off is silent.
                            if (isFoboServiceRunning(context, FoboService.class)) {
                                AlertUtils.createBluetoothNotification(context);
                            }
                        }
                    } else if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                        // The notification is cancelled first, so it disappears whatever the scan
                        // and auto-start checks below decide.
                        AlertUtils.cancelBluetoothNotification();
                        FoboBaseActivity.isBluetoothOn = true;
                        // Scanning resumes only when location is also enabled and the adapter is on.
                        if (LocationHelper.isLocationEnabled(context) && BleUtils.isBluetoothEnabled()) {
                            BleUtils.startScan();
                        }
                        // Start FoboService when Bluetooth is turned on, if auto-start is enabled.
                        if (FoboApplication.instance.getBooleanPreference("BLUETOOTH_AUTO_START", false)) {
                            if (!isFoboServiceRunning(context, FoboService.class)) {
                                Intent serviceIntent = new Intent(context, FoboService.class);
                                // startForegroundService needs API 26 or later, and the started
                                // service must call startForeground promptly or the system stops
                                // the app.
                                context.startForegroundService(serviceIntent);
                            }
                        }
                    }
                }
                else
                {
                    Log.e("Fobo Tire 2", "User not login");
                }
            }
        } catch (Exception e) {
            Log.e("BluetoothBroadcast", String.valueOf(e.getMessage()), e);
            // All four callbacks are empty, so the outcome of the report is ignored;
            // String.valueOf above keeps a null message from breaking the log call.
            CrashReporter.reportCrash(context, "onReceive", "bluetoothBroadcastReceiver", e.getMessage(), new CrashReporter.CrashLogCallback() {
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
