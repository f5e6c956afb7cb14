/*
 * Runs when the car upload after spare pairing finds no connection, and takes the same steps as
 * the error case. It updates BLE for the spare address, restarts scanning and reverts the car
 * while ConnectionHelper is stopped. It then refreshes alerts and the fragment and closes the
 * loading dialog.
 */
package my.com.valletra.fobotire2.activities;

import app.document.AlertUtils;
import my.com.valletra.fobotire2.b.ConnectionHelper;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.CacheMemoryHelper;

class PairSensorNoInternetRunnable implements Runnable {
    private final PairSensorResultCallback resultCallback;

    PairSensorNoInternetRunnable(PairSensorResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void run() {
        BleUtils.updateSensor(resultCallback.spareTireId, true);
        BleUtils.startScan();

        ConnectionHelper.instance.stop();
        // revertInCar gets the same InCar object that SpareTirePressureCallback cached before
        // uploading it.
        CacheMemoryHelper.revertInCar(resultCallback.inCar);
        ConnectionHelper.restart();

        AlertUtils.refreshAlerts();
        resultCallback.pressureCallback.requestRunnable.dialogRunnable.dialogListener.activity.refreshFragment();

        DialogManager.dismissLoadingDialog();
    }
}
