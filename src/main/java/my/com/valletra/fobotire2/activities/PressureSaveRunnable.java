package my.com.valletra.fobotire2.activities;

import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.DocumentHelper;

/**
 * Finishes a pressure save. It closes progress, clears SensorApi's pending state, restarts
 * scanning and refreshes, then checks the sensor's pressure.
 */
class PressureSaveRunnable implements Runnable {

    final PressureSaveSensorRunnable sensorRunnable;

    PressureSaveRunnable(PressureSaveSensorRunnable sensorRunnable) {
        this.sensorRunnable = sensorRunnable;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        DocumentHelper.clearPending();
        BleUtils.startScan();
        AlertUtils.clearAlerts();
        sensorRunnable.scanRunnable.clickListener.activity.refreshFragment();
        // Runs after clearAlerts, so any alert it raises is not cleared by this runnable.
        AlertUtils.checkPressure(sensorRunnable.scanRunnable.clickListener.position, sensorRunnable.scanRunnable.sensor.getPressure());
    }

}
