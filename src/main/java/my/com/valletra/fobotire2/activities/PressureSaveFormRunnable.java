package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.alerts.AlertHelper;
import my.com.valletra.fobotire2.helpers.BluetoothHelper;
import my.com.valletra.fobotire2.helpers.DialogHelper;
import my.com.valletra.fobotire2.helpers.SensorApi;
import my.com.valletra.fobotire2.helpers.SensorStore;

class PressureSaveFormRunnable implements Runnable {

    final PressureSaveSensorRunnable sensorRunnable;

    PressureSaveFormRunnable(PressureSaveSensorRunnable sensorRunnable) {
        this.sensorRunnable = sensorRunnable;
    }

    @Override
    public void run() {
        DialogHelper.dismissProgress();
        SensorApi.clearPending();
        // Unlike PressureSaveRunnable, this saves SensorStore with the activity's inCar value
        // before scanning restarts.
        SensorStore.save(sensorRunnable.scanRunnable.clickListener.activity.inCar);
        BluetoothHelper.startScan();
        AlertHelper.clearAlerts();
        sensorRunnable.scanRunnable.clickListener.activity.refreshFragment();
        // Runs after clearAlerts, so any alert it raises is kept.
        AlertHelper.checkPressure(sensorRunnable.scanRunnable.clickListener.position, sensorRunnable.scanRunnable.sensor.getPressure());
    }

}
