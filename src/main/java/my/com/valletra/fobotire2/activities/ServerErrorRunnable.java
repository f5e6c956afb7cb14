package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.alerts.AlertHelper;
import my.com.valletra.fobotire2.utils.BluetoothHelper;
import my.com.valletra.fobotire2.utils.DialogHelper;
import my.com.valletra.fobotire2.utils.SensorApi;

/**
 * Handles a server message after the car update. Unlike the other failure paths, it restores no
 * local sensor or car state. It only calls SensorApi.cancel and returns the alert view to the
 * selected position.
 */
class ServerErrorRunnable implements Runnable {

    final ConnectionCallback connectionCallback;

    ServerErrorRunnable(ConnectionCallback sensorSaveCallback) {
        this.connectionCallback = sensorSaveCallback;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoading();
        SensorApi.cancel();
        BluetoothHelper.resume();
        AlertHelper.reset();
        connectionCallback.disableResultCallback.confirmDisableListener.disableWarningListener.sensorActivity.refreshFragment();
        AlertHelper.select(connectionCallback.disableResultCallback.confirmDisableListener.disableWarningListener.position);
    }
}
