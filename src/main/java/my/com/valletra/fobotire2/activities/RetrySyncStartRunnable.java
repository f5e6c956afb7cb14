/*
 * First step on the UI thread after the user confirms a retry sync. It stops BLE scanning, closes
 * the confirm dialog, shows a wait dialog and schedules RetrySyncRequestRunnable 100 ms later.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;

import android.os.Handler;

import my.com.valletra.fobotire2.R;

class RetrySyncStartRunnable implements Runnable {
    final SensorRetrySyncClickListener clickListener;

    RetrySyncStartRunnable(SensorRetrySyncClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        BleUtils.stopScan();
        DialogManager.dismissConfirmDialog();
        DialogManager.showLoadingDialog(clickListener.activity, clickListener.activity.getString(R.string.new_sensor_dialog_sync_sensor_wait_title), clickListener.activity.getString(R.string.new_sensor_dialog_sync_sensor_wait_message));
        // new Handler() binds to this thread's looper, so the delayed request also runs on the UI
        // thread, after this call has returned.
        new Handler().postDelayed(
                new RetrySyncRequestRunnable(this),
                100);
    }
}
