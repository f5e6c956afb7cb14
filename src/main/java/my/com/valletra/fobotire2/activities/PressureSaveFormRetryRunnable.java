/*
 * Finishes a pressure save on the thread that runs it. It reaches the activity, its inCar flag and
 * the index through the connection listener's pressureSaveListener.clickListener, and takes the
 * pressure from the sensor held by pressureSaveListener.
 */
package my.com.valletra.fobotire2.activities;

import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.CacheMemoryHelper;

/**
 * Steps are identical to PressureSaveFormRunnable: clear pending, save CacheMemoryHelper with inCar,
 * restart scanning, clear alerts, refresh, then check pressure.
 */
class PressureSaveFormRetryRunnable implements Runnable {

    final PressureSaveConnectionListener connectionListener;

    PressureSaveFormRetryRunnable(PressureSaveConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    @Override
    public void run() {
        // The loading dialog is dismissed first, so it is gone before any later step refreshes the
        // fragment.
        DialogManager.dismissLoadingDialog();
        DocumentHelper.clearPending();
        CacheMemoryHelper.storeInCar(connectionListener.pressureSaveListener.clickListener.sensorActivity.inCar);
        BleUtils.startScan();
        AlertUtils.clearAlerts();
        connectionListener.pressureSaveListener.clickListener.sensorActivity.refreshFragment();
        // The pressure check comes after clearAlerts in this sequence, so clearAlerts cannot undo
        // whatever alert state the check sets.
        AlertUtils.checkPressure(connectionListener.pressureSaveListener.clickListener.index, connectionListener.pressureSaveListener.sensor.getPressure());
    }

}
