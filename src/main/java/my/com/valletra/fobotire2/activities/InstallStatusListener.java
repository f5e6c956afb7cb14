/*
 * Continues an install or replacement once the connection check returns. With a connection, it
 * swaps the loading dialog for a scanning one titled by the action, stops BLE scanning and calls
 * SensorInstaller. Every callback it passes holds this listener. Without a connection, it shows a
 * no-internet warning whose button is handled by NoInternetOkClick. The SensorClickListener's
 * replacing flag picks both the texts and the installer method.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import app.document.BleUtils;
import app.document.DialogManager;
import my.com.valletra.fobotire2.d.PermissionHelper;
import my.com.valletra.fobotire2.d.SensorInstaller;
import my.com.valletra.fobotire2.models.Sensor;

class InstallStatusListener implements PermissionHelper.ConnectionListener {
    final InstallRunnable runnable;

    InstallStatusListener(InstallRunnable installRunnable) {
        this.runnable = installRunnable;
    }

    @Override
    public void onConnectionChecked(boolean isConnected) {
        DialogManager.dismissLoadingDialog();
        if (isConnected) {
            String action = runnable.clickListener.replacing ? runnable.clickListener.activity.getString(R.string.sensor_replace) : runnable.clickListener.activity.getString(R.string.installation);
            DialogManager.dismissDialog();
            DialogManager.showLoadingDialog(runnable.clickListener.activity, action, runnable.clickListener.activity.getString(R.string.scanning_sensor));
            BleUtils.stopScan();
            if (runnable.clickListener.replacing) {
                // Replacement passes only the entry stored at the wheel index, cast to Sensor. A
                // missing entry is passed as null, and an entry of another type throws
                // ClassCastException.
                SensorInstaller.replaceSensor(runnable.clickListener.activity, runnable.clickListener.activity.inCarId, runnable.clickListener.sensorIndex, runnable.clickListener.activity.inCarAddress, runnable.clickListener.activity.inCarKey, (Sensor) runnable.clickListener.sensors.get(runnable.clickListener.sensorIndex), new SensorInstallCallback(this), new ProgressCallback(this), new InstallFailureCallback(this));
            } else {
                // Installation passes the whole sensor map and the index. Success, progress and
                // failure arrive in SensorInstalledCallback, InstallProgressListener and
                // InstallFailureListener.
                SensorInstaller.installSensor(runnable.clickListener.activity, runnable.clickListener.activity.inCarId, runnable.clickListener.sensorIndex, runnable.clickListener.sensors, runnable.clickListener.activity.inCarAddress, runnable.clickListener.activity.inCarKey, new SensorInstalledCallback(this), new InstallProgressListener(this), new InstallFailureListener(this));
            }
        } else {
            String msg = runnable.clickListener.replacing ? runnable.clickListener.activity.getString(R.string.replace_failed_msg) : runnable.clickListener.activity.getString(R.string.install_failed_msg);
            // The warning opens on whichever activity the application currently tracks, while its
            // strings come from the NewSensorActivity held by the click listener.
            DialogManager.showInfoWarningDialog(FoboApplication.activityTracker.getCurrentActivity(), runnable.clickListener.activity.getString(R.string.sensor_no_internet), msg, new NoInternetOkClick(this));
        }
    }
}
