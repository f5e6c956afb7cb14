package my.com.valletra.fobotire2.activities;

import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.CacheMemoryHelper;

class PressureSaveFormRunnable implements Runnable {

    final PressureSaveSensorRunnable sensorRunnable;

    PressureSaveFormRunnable(PressureSaveSensorRunnable sensorRunnable) {
        this.sensorRunnable = sensorRunnable;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        DocumentHelper.clearPending();
        // Unlike PressureSaveRunnable, this saves CacheMemoryHelper with the activity's inCar value
        // before scanning restarts.
        CacheMemoryHelper.storeInCar(sensorRunnable.scanRunnable.clickListener.activity.inCar);
        BleUtils.startScan();
        AlertUtils.clearAlerts();
        sensorRunnable.scanRunnable.clickListener.activity.refreshFragment();
        // Runs after clearAlerts, so any alert it raises is kept.
        AlertUtils.checkPressure(sensorRunnable.scanRunnable.clickListener.position, sensorRunnable.scanRunnable.sensor.getPressure());
    }

}
