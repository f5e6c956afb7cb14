/*
 * Handles a failed car upload after spare pairing. It updates BLE for the spare address, resumes
 * scanning and reverts the cached car while ConnectionHelper is stopped. It then refreshes alerts
 * and the fragment and closes the loading dialog.
 */
package my.com.valletra.fobotire2.activities;

import app.document.AlertUtils;
import my.com.valletra.fobotire2.b.ConnectionHelper;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.CacheMemoryHelper;

class PairSensorErrorRunnable implements Runnable {
    private final PairSensorResultCallback resultCallback;

    PairSensorErrorRunnable(PairSensorResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void run() {
        BleUtils.updateSensor(resultCallback.spareTireId, true);
        BleUtils.startScan();

        // The revert runs between stop and restart, so ConnectionHelper is not running while the
        // cached car is changed.
        ConnectionHelper.instance.stop();
        CacheMemoryHelper.revertInCar(resultCallback.inCar);
        ConnectionHelper.restart();

        AlertUtils.refreshAlerts();
        resultCallback.pressureCallback.requestRunnable.dialogRunnable.dialogListener.activity.refreshFragment();

        DialogManager.dismissLoadingDialog();
    }
}
