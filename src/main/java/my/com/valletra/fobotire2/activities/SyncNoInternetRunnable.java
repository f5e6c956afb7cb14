/*
 * Runs three seconds after a spare sensor update finds no internet connection. It closes any
 * loading dialog, resets alerts and refreshes the activity reached through the sync callbacks.
 */
package my.com.valletra.fobotire2.activities;

import app.document.AlertUtils;
import app.document.DialogManager;

class SyncNoInternetRunnable implements Runnable {
    final SyncSensorStatusCallback syncSensorStatusCallback;

    SyncNoInternetRunnable(SyncSensorStatusCallback syncSensorStatusCallback) {
        this.syncSensorStatusCallback = syncSensorStatusCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        AlertUtils.reset();
        syncSensorStatusCallback.syncSensorCallback.syncClickListener.activity.refreshFragment();
    }
}
