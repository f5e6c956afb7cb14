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

    final PressureSaveSensorRunnable sensorRunnable;

    PressureSaveFormRetryRunnable(PressureSaveSensorRunnable sensorRunnable) {
        this.sensorRunnable = sensorRunnable;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        DocumentHelper.clearPending();
        CacheMemoryHelper.storeInCar(sensorRunnable.scanRunnable.clickListener.activity.inCar);
        BleUtils.startScan();
        AlertUtils.clearAlerts();
        sensorRunnable.scanRunnable.clickListener.activity.refreshFragment();
        AlertUtils.checkPressure(sensorRunnable.scanRunnable.clickListener.position, sensorRunnable.scanRunnable.sensor.getPressure());
    }

}
