/*
 * Handles a failed installation. It closes the loading dialog, logs the title, resumes scanning,
 * resets alerts and refreshes the fragment, then reopens the install dialog for the same wheel.
 */
package my.com.valletra.fobotire2.activities;

import android.util.Log;

import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import my.com.valletra.fobotire2.d.SensorInstaller;

class InstallFailureListener implements SensorInstaller.FailureListener {
    final InstallStatusListener statusListener;

    InstallFailureListener(InstallStatusListener installStatusListener) {
        this.statusListener = installStatusListener;
    }

    @Override
    public void onFailed(String dialogTitle, String sensorId, String position, String secretKey, String advertisementKey, String type) {
        Log.e(NewSensorActivity.TAG, "onFailed: " + dialogTitle);
        DialogManager.dismissLoadingDialog();
        Log.e("Install Failed", dialogTitle);
        BleUtils.startScan();
        AlertUtils.reset();
        statusListener.runnable.clickListener.activity.refreshFragment();
        // Passes true where a fresh dialog gets false, along with the original index, sensor map,
        // replace flag and sequential flag. The failure's title, position, advertisement key, type
        // and secret key are handed back in that order, so the same step can be retried.
        statusListener.runnable.clickListener.activity.showInstallSensorDialog(statusListener.runnable.clickListener.sensorIndex, statusListener.runnable.clickListener.sensors, true, statusListener.runnable.clickListener.replacing, dialogTitle, position, advertisementKey, type, secretKey, statusListener.runnable.clickListener.sequential);
    }
}
