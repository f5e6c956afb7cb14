package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.alerts.AlertHelper;
import my.com.valletra.fobotire2.utils.BluetoothHelper;
import my.com.valletra.fobotire2.utils.DialogHelper;
import my.com.valletra.fobotire2.utils.SensorStore;

/**
 * Runs on the UI thread when there is no connection for the car update. It restores the car saved
 * as pending, then marks the sensor and shows the replaced alert, as the error path does.
 */
class ReplaceNoConnectionRunnable implements Runnable {

    final SensorSaveCallback saveCallback;

    ReplaceNoConnectionRunnable(SensorSaveCallback sensorSaveCallback) {
        this.saveCallback = sensorSaveCallback;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoading();
        // This restores the captured car instance, not the activity's inCar field.
        SensorStore.restoreInCar(saveCallback.car);
        BluetoothHelper.markSensor(saveCallback.sensor.getBda(), true);
        AlertHelper.reset();
        saveCallback.sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity.refreshFragment();
        DialogHelper.showAlert(saveCallback.sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity,
                saveCallback.sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity.getString(R.string.replaced),
                saveCallback.sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity.getString(R.string.replaced_msg),
                new DialogInterface.OnClickListener() {
                    // Bluetooth resumes only after the user taps the alert.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        BluetoothHelper.resume();
                    }
                });
    }
}
