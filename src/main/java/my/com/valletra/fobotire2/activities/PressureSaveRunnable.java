package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.alerts.AlertHelper;
import my.com.valletra.fobotire2.helpers.BluetoothHelper;
import my.com.valletra.fobotire2.helpers.DialogHelper;
import my.com.valletra.fobotire2.helpers.SensorApi;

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
        DialogHelper.dismissProgress();
        SensorApi.clearPending();
        BluetoothHelper.startScan();
        AlertHelper.clearAlerts();
        sensorRunnable.scanRunnable.clickListener.activity.refreshFragment();
        // Runs after clearAlerts, so any alert it raises is not cleared by this runnable.
        AlertHelper.checkPressure(sensorRunnable.scanRunnable.clickListener.position, sensorRunnable.scanRunnable.sensor.getPressure());
    }

}
