package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.alerts.AlertHelper;
import my.com.valletra.fobotire2.utils.BluetoothHelper;
import my.com.valletra.fobotire2.utils.DialogHelper;
import my.com.valletra.fobotire2.utils.SensorStore;

/**
 * Runs on the UI thread when the car update fails. It restores the car saved as pending, then
 * marks the sensor and shows the same replaced alert as the success path.
 */
class ReplaceErrorRunnable implements Runnable {

    final SensorSaveCallback saveCallback;

    ReplaceErrorRunnable(SensorSaveCallback sensorSaveCallback) {
        this.saveCallback = sensorSaveCallback;
    }
    @Override
    public void run() {
        DialogHelper.dismissLoading();
        // saveCallback.car is the instance captured with the request, not re-read from the
        // activity.
        SensorStore.restoreInCar(saveCallback.car);
        BluetoothHelper.markSensor(saveCallback.sensor.getBda(), true);
        AlertHelper.reset();
        saveCallback.sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity.refreshFragment();
        DialogHelper.showAlert(saveCallback.sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity,
                saveCallback.sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity.getString(R.string.replaced),
                saveCallback.sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity.getString(R.string.replaced_msg),
                new DialogInterface.OnClickListener() {
                    // Resuming waits until the user taps the alert.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        BluetoothHelper.resume();
                    }
                });
    }
}
