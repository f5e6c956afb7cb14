package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.alerts.AlertHelper;
import my.com.valletra.fobotire2.utils.BluetoothHelper;
import my.com.valletra.fobotire2.utils.DialogHelper;
import my.com.valletra.fobotire2.utils.SensorStore;

/**
 * Handles a missing connection during the car update. The car is restored and the sensor keeps its
 * disabled state, since its own update already succeeded.
 */
class NoConnectionRunnable implements Runnable {

    final ConnectionCallback connectionCallback;

    NoConnectionRunnable(ConnectionCallback sensorSaveCallback) {
        this.connectionCallback = sensorSaveCallback;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoading();
        // inCar is read from the activity at run time, not captured when the request was made.
        SensorStore.restoreInCar(connectionCallback.disableResultCallback.confirmDisableListener.disableWarningListener.sensorActivity.inCar);
        BluetoothHelper.resume();
        AlertHelper.reset();
        connectionCallback.disableResultCallback.confirmDisableListener.disableWarningListener.sensorActivity.refreshFragment();
        AlertHelper.select(connectionCallback.disableResultCallback.confirmDisableListener.disableWarningListener.position);
    }
}
