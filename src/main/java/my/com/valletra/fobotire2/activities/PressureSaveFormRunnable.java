/*
 * Finishes a pressure save on the thread that runs it. It dismisses the loading dialog, clears
 * pending document work, stores the activity's inCar flag, restarts BLE scanning, clears alerts
 * and refreshes the fragment. It then checks the saved sensor's pressure for the click listener's
 * index.
 */
package my.com.valletra.fobotire2.activities;

import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.CacheMemoryHelper;

class PressureSaveFormRunnable implements Runnable {

    final PressureSaveConnectionListener connectionListener;

    PressureSaveFormRunnable(PressureSaveConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        DocumentHelper.clearPending();
        // Unlike PressureSaveRunnable, this saves CacheMemoryHelper with the activity's inCar value
        // before scanning restarts.
        CacheMemoryHelper.storeInCar(connectionListener.pressureSaveListener.clickListener.sensorActivity.inCar);
        BleUtils.startScan();
        AlertUtils.clearAlerts();
        connectionListener.pressureSaveListener.clickListener.sensorActivity.refreshFragment();
        // The pressure check comes after clearAlerts in this sequence, so clearAlerts cannot undo
        // whatever alert state the check sets. The pressure comes from the sensor held by
        // pressureSaveListener.
        AlertUtils.checkPressure(connectionListener.pressureSaveListener.clickListener.index, connectionListener.pressureSaveListener.sensor.getPressure());
    }

}
