package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.alerts.AlertHelper;
import my.com.valletra.fobotire2.utils.BluetoothHelper;
import my.com.valletra.fobotire2.utils.DialogHelper;
import my.com.valletra.fobotire2.utils.SensorStore;

/**
 * Runs when the car update fails. Only the car is restored, because the sensor update already
 * succeeded in the step before. The sensor's disabled state stays.
 */
class ErrorRunnable implements Runnable {

    final ConnectionCallback connectionCallback;

    ErrorRunnable(ConnectionCallback sensorSaveCallback) {
        this.connectionCallback = sensorSaveCallback;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoading();
        // inCar is read from sensorActivity when this runs, so any reassignment since the request
        // is what gets restored.
        SensorStore.restoreInCar(connectionCallback.disableResultCallback.confirmDisableListener.disableWarningListener.sensorActivity.inCar);
        BluetoothHelper.resume();
        AlertHelper.reset();
        connectionCallback.disableResultCallback.confirmDisableListener.disableWarningListener.sensorActivity.refreshFragment();
        AlertHelper.select(connectionCallback.disableResultCallback.confirmDisableListener.disableWarningListener.position);
    }
}
