/*
 * Runs on the UI thread when saving a replaced sensor reports an error. It dismisses the loading
 * dialog, restores the car that SensorSaveCallback captured, calls BleUtils.updateSensor with the
 * sensor's address, resets alerts and refreshes the fragment. It then shows the replaced dialog,
 * and scanning restarts only after the user presses its button.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.CacheMemoryHelper;

class ReplaceErrorRunnable implements Runnable {

    final SensorSaveCallback saveCallback;

    ReplaceErrorRunnable(SensorSaveCallback sensorSaveCallback) {
        this.saveCallback = sensorSaveCallback;
    }
    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        // The car restored is the one captured when SensorSaveCallback was built, not whatever the
        // activity holds at this moment.
        CacheMemoryHelper.restoreInCar(saveCallback.car);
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
