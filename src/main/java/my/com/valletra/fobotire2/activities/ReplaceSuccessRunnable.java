package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.alerts.AlertHelper;
import my.com.valletra.fobotire2.utils.BluetoothHelper;
import my.com.valletra.fobotire2.utils.DialogHelper;

/**
 * Runs on the UI thread after a server message for the install save. It marks the sensor by its
 * BDA, refreshes, and shows the replaced alert.
 */
class ReplaceSuccessRunnable implements Runnable {

    final SensorSaveCallback saveCallback;

    ReplaceSuccessRunnable(SensorSaveCallback sensorSaveCallback) {
        this.saveCallback = sensorSaveCallback;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoading();
        BluetoothHelper.markSensor(saveCallback.sensor.getBda(), true);
        AlertHelper.reset();
        saveCallback.sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity.refreshFragment();
        DialogHelper.showAlert(saveCallback.sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity,
                saveCallback.sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity.getString(R.string.replaced),
                saveCallback.sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity.getString(R.string.replaced_msg),
                new DialogInterface.OnClickListener() {
                    // Bluetooth resumes only once the user taps the alert, not when it is shown.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        BluetoothHelper.resume();
                    }
                });
    }
}
