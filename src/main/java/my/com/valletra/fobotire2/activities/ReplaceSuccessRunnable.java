/*
 * Runs on the UI thread when the server answers a replaced-sensor save with a message. It
 * dismisses the loading dialog, calls BleUtils.updateSensor for the sensor's address, resets
 * alerts, refreshes the fragment and shows the replaced dialog. Scanning restarts when the
 * dialog's button is pressed.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;

class ReplaceSuccessRunnable implements Runnable {

    final SensorSaveCallback saveCallback;

    ReplaceSuccessRunnable(SensorSaveCallback sensorSaveCallback) {
        this.saveCallback = sensorSaveCallback;
    }

    @Override
    public void run() {
        // Unlike the replace error and no-connection runnables, this one restores no car from the
        // cache and leaves the cached car as it is.
        DialogManager.dismissLoadingDialog();
        BleUtils.updateSensor(saveCallback.sensor.getBda(), true);
        AlertUtils.reset();
        saveCallback.sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity.refreshFragment();
        DialogManager.showInfoWarningDialog(saveCallback.sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity,
                saveCallback.sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity.getString(R.string.replaced),
                saveCallback.sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity.getString(R.string.replaced_msg),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        BleUtils.startScan();
                    }
                });
    }
}
