/*
 * UI-thread handler for a post-disable car update that found no internet connection. It dismisses
 * the loading dialog, restores the activity's car from the cache, restarts scanning, refreshes the
 * fragment and reselects the original alert position. It runs the same steps as ErrorRunnable.
 */
package my.com.valletra.fobotire2.activities;

import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.CacheMemoryHelper;

class NoConnectionRunnable implements Runnable {

    final ConnectionCallback connectionCallback;

    NoConnectionRunnable(ConnectionCallback sensorSaveCallback) {
        this.connectionCallback = sensorSaveCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        // inCar is read from the activity when this runs, not captured when the disable began.
        CacheMemoryHelper.restoreInCar(connectionCallback.disableResultCallback.confirmDisableListener.disableWarningListener.sensorActivity.inCar);
        BleUtils.startScan();
        AlertUtils.reset();
        connectionCallback.disableResultCallback.confirmDisableListener.disableWarningListener.sensorActivity.refreshFragment();
        AlertUtils.select(connectionCallback.disableResultCallback.confirmDisableListener.disableWarningListener.position);
    }
}
