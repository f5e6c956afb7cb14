package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.alerts.AlertHelper;
import my.com.valletra.fobotire2.helpers.BluetoothHelper;
import my.com.valletra.fobotire2.helpers.DialogHelper;
import my.com.valletra.fobotire2.helpers.SensorApi;
import my.com.valletra.fobotire2.helpers.SensorStore;

/**
 * Steps are identical to PressureSaveFormRunnable: clear pending, save SensorStore with inCar,
 * restart scanning, clear alerts, refresh, then check pressure.
 */
class PressureSaveFormRetryRunnable implements Runnable {

    final PressureSaveSensorRunnable sensorRunnable;

    PressureSaveFormRetryRunnable(PressureSaveSensorRunnable sensorRunnable) {
        this.sensorRunnable = sensorRunnable;
    }

    @Override
    public void run() {
        DialogHelper.dismissProgress();
        SensorApi.clearPending();
        SensorStore.save(sensorRunnable.scanRunnable.clickListener.activity.inCar);
        BluetoothHelper.startScan();
        AlertHelper.clearAlerts();
        sensorRunnable.scanRunnable.clickListener.activity.refreshFragment();
        AlertHelper.checkPressure(sensorRunnable.scanRunnable.clickListener.position, sensorRunnable.scanRunnable.sensor.getPressure());
    }

}
