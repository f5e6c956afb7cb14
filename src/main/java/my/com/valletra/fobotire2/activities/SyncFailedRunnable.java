package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.d.BluetoothHelper;
import my.com.valletra.fobotire2.d.DialogHelper;

/**
 * Closes progress, restarts scanning and reopens the sync dialog so the user can retry.
 */
class SyncFailedRunnable implements Runnable {
    private final SensorSyncListener listener;

    SyncFailedRunnable(SensorSyncListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        DialogHelper.dismissProgress();
        BluetoothHelper.resumeScan();
        listener.timer.activity.showIncarSyncDialog(listener.timer.fragmentTag, true);
    }
}
