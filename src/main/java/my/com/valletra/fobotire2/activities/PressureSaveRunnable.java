/*
 * Finishes a pressure save like PressureSaveFormRunnable but never stores inCar. It dismisses
 * loading, clears pending document work, restarts scanning, clears alerts and refreshes the
 * fragment, then checks the saved sensor's pressure.
 */
package my.com.valletra.fobotire2.activities;

import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.DocumentHelper;

class PressureSaveRunnable implements Runnable {

    final PressureSaveConnectionListener connectionListener;

    PressureSaveRunnable(PressureSaveConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        DocumentHelper.clearPending();
        BleUtils.startScan();
        AlertUtils.clearAlerts();
        connectionListener.pressureSaveListener.clickListener.sensorActivity.refreshFragment();
        // The check runs after clearAlerts, so clearAlerts cannot undo whatever alert state the
        // check sets.
        AlertUtils.checkPressure(connectionListener.pressureSaveListener.clickListener.index, connectionListener.pressureSaveListener.sensor.getPressure());
    }

}
