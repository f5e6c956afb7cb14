/*
 * When sync fails, it closes the loading dialog, resumes BLE scanning and reopens the car sync
 * dialog for the timer's fragment tag, passing true.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;

class SyncFailedRunnable implements Runnable {
    private final SensorSyncListener listener;

    SyncFailedRunnable(SensorSyncListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        BleUtils.startScan();
        listener.timer.activity.showIncarSyncDialog(listener.timer.fragmentTag, true);
    }
}
