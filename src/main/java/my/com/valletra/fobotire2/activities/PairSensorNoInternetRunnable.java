package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.b.AlertHelper;
import my.com.valletra.fobotire2.b.ConnectionHelper;
import my.com.valletra.fobotire2.d.BluetoothHelper;
import my.com.valletra.fobotire2.d.DialogHelper;
import my.com.valletra.fobotire2.d.SensorStore;

/**
 * This is the same rollback as the error path, used when no connection was available. The spare is
 * dropped from Bluetooth tracking and the locally saved car is reverted.
 */
class PairSensorNoInternetRunnable implements Runnable {
    private final PairSensorResultCallback resultCallback;

    PairSensorNoInternetRunnable(PairSensorResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void run() {
        BluetoothHelper.removeSensor(resultCallback.spareTireId, true);
        BluetoothHelper.resumeScan();

        ConnectionHelper.instance.stop();
        SensorStore.revertInCar(resultCallback.inCar);
        ConnectionHelper.restart();

        AlertHelper.refreshAlerts();
        resultCallback.pressureCallback.requestRunnable.dialogRunnable.dialogListener.activity.refreshFragment();

        DialogHelper.dismissProgress();
    }
}
