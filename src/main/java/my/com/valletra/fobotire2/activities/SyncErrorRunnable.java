/*
 * Runs three seconds after a failed server update of a synced spare sensor. It closes any loading
 * dialog, resets alerts and refreshes the activity reached through the sync callbacks.
 */
package my.com.valletra.fobotire2.activities;

import app.document.AlertUtils;
import app.document.DialogManager;

class SyncErrorRunnable implements Runnable {
    final SyncSensorStatusCallback syncSensorStatusCallback;

    SyncErrorRunnable(SyncSensorStatusCallback syncSensorStatusCallback) {
        this.syncSensorStatusCallback = syncSensorStatusCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        AlertUtils.reset();
        syncSensorStatusCallback.syncSensorCallback.syncClickListener.activity.refreshFragment();
    }
}
