package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.b.AlertHelper;
import my.com.valletra.fobotire2.d.DialogHelper;

/**
 * Posted 3000 ms after a failed spare sync. Clears progress and alerts, then redraws the sensor
 * fragment.
 */
class SyncErrorRunnable implements Runnable {
    final SyncSensorStatusCallback syncSensorStatusCallback;

    SyncErrorRunnable(SyncSensorStatusCallback syncSensorStatusCallback) {
        this.syncSensorStatusCallback = syncSensorStatusCallback;
    }

    @Override
    public void run() {
        DialogHelper.dismissProgress();
        AlertHelper.reset();
        syncSensorStatusCallback.syncSensorCallback.syncClickListener.activity.refreshFragment();
    }
}
