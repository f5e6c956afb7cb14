/*
 * Runs on the UI thread when the car update after a disable fails with an error. It dismisses the
 * loading dialog, restores the activity's car from the cache, restarts BLE scanning, refreshes the
 * fragment and reselects the alert at the original position.
 */
package my.com.valletra.fobotire2.activities;

import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.CacheMemoryHelper;

class ErrorRunnable implements Runnable {

    final ConnectionCallback connectionCallback;

    ErrorRunnable(ConnectionCallback sensorSaveCallback) {
        this.connectionCallback = sensorSaveCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        // Only the car is restored here. The sensor update had already reported success before
        // this car update was sent.
        CacheMemoryHelper.restoreInCar(connectionCallback.disableResultCallback.confirmDisableListener.disableWarningListener.sensorActivity.inCar);
        BleUtils.startScan();
        AlertUtils.reset();
        connectionCallback.disableResultCallback.confirmDisableListener.disableWarningListener.sensorActivity.refreshFragment();
        AlertUtils.select(connectionCallback.disableResultCallback.confirmDisableListener.disableWarningListener.position);
    }
}
