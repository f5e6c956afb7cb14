/*
 * UI-thread handler for a replaced-sensor save that found no internet connection. It runs the same
 * steps as ReplaceErrorRunnable: dismiss the loading dialog, restore the captured car from the
 * cache, update the sensor entry in BleUtils, reset alerts, refresh the fragment and show the
 * replaced dialog.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.CacheMemoryHelper;

class ReplaceNoConnectionRunnable implements Runnable {

    final SensorSaveCallback saveCallback;

    ReplaceNoConnectionRunnable(SensorSaveCallback sensorSaveCallback) {
        this.saveCallback = sensorSaveCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        CacheMemoryHelper.restoreInCar(saveCallback.car);
        BleUtils.updateSensor(saveCallback.sensor.getBda(), true);
        AlertUtils.reset();
        saveCallback.sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity.refreshFragment();
        // Uses the same title and message resources as ReplaceSuccessRunnable. Scanning resumes
        // only once the dialog button is pressed.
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
