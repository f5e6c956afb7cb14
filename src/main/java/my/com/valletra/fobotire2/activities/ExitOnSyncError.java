/*
 * Runs on the UI thread after a pairing error. Like ExitOnSyncComplete, it closes the loading
 * dialog, restarts the BLE scan and shows the sync-failed dialog for the timer's airpair.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;

class ExitOnSyncError implements Runnable {
    final SensorSyncCallback callback;

    ExitOnSyncError(SensorSyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        BleUtils.startScan();
        callback.timer.activity.showSyncFailedDialog(callback.timer.airpair, true);
    }
}
