/*
 * Runs on the UI thread after a sync is confirmed. It stops BLE scanning, closes the confirm
 * dialog, shows the wait dialog and schedules SyncRequestRunnable 100 ms later on a Handler bound
 * to this thread's looper, so the scan request also runs on the UI thread.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;

import android.os.Handler;

import my.com.valletra.fobotire2.R;

class SyncStartRunnable implements Runnable {
    final SensorSyncClickListener clickListener;

    SyncStartRunnable(SensorSyncClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        BleUtils.stopScan();
        DialogManager.dismissConfirmDialog();
        DialogManager.showLoadingDialog(clickListener.activity, clickListener.activity.getString(R.string.new_sensor_dialog_sync_sensor_wait_title), clickListener.activity.getString(R.string.new_sensor_dialog_sync_sensor_wait_message));
        new Handler().postDelayed(
                new SyncRequestRunnable(this),
                100);
    }
}
