package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.b.AlertHelper;
import my.com.valletra.fobotire2.b.ConnectionHelper;
import my.com.valletra.fobotire2.d.BluetoothHelper;
import my.com.valletra.fobotire2.d.DialogHelper;
import my.com.valletra.fobotire2.d.SensorStore;

/**
 * This is the rollback after the car upload fails. It undoes the spare added in
 * SpareTirePressureCallback.
 */
class PairSensorErrorRunnable implements Runnable {
    private final PairSensorResultCallback resultCallback;

    PairSensorErrorRunnable(PairSensorResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void run() {
        BluetoothHelper.removeSensor(resultCallback.spareTireId, true);
        BluetoothHelper.resumeScan();

        ConnectionHelper.instance.stop();
        // The revert runs while ConnectionHelper is stopped, and the helper restarts only
        // afterwards.
        SensorStore.revertInCar(resultCallback.inCar);
        ConnectionHelper.restart();

        AlertHelper.refreshAlerts();
        resultCallback.pressureCallback.requestRunnable.dialogRunnable.dialogListener.activity.refreshFragment();

        DialogHelper.dismissProgress();
    }
}
