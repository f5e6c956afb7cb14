/*
 * Final step of a successful retry sync, run on the UI thread once the sensor document is saved.
 * It closes the loading dialog, refreshes the tyre fragment, updates the view for the saved
 * sensor, restarts BLE scanning and shows a success dialog naming the slot.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.pager.MainTyresFragment;

import android.content.Context;

import my.com.valletra.fobotire2.R;

// display a dialog that job done
class RetrySyncSuccessDialogRunnable implements Runnable {
    final RetrySyncUpdateCallback updateCallback;

    RetrySyncSuccessDialogRunnable(RetrySyncUpdateCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        MainTyresFragment.refreshSensors(false);
        // This sensor is the one RetrySyncSensorUpdateRunnable saved, so the view shows it with
        // signal-plus cleared and the advanced timestamp.
        MainTyresFragment.updateSensorViews(updateCallback.sensorUpdateRunnable.sensor);
        BleUtils.startScan();


        // The label used below is the one stored in SensorRetrySyncClickListener when the confirm
        // dialog was built.
        Context context = updateCallback.sensorUpdateRunnable.resultCallback.requestRunnable.startRunnable.clickListener.activity;
        // The success text is a format string that takes the slot label.
        DialogManager.showInfoWarningDialog(
                context,
                updateCallback.sensorUpdateRunnable.resultCallback.requestRunnable.startRunnable.clickListener.activity.getString(R.string.new_sensor_dialog_sync_success_title),
                String.format(context.getString(R.string.new_sensor_dialog_sync_success_message), updateCallback.sensorUpdateRunnable.resultCallback.requestRunnable.startRunnable.clickListener.label),
                null);
    }
}
