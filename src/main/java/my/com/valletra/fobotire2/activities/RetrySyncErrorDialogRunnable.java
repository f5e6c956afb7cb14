/*
 * Runs on the UI thread when saving a retried sensor document reports an error. It closes the
 * loading dialog, resumes BLE scanning and shows a warning with the fetch-failure title and
 * message, reaching the activity through the chain of callbacks that started the retry.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;

import android.content.Context;

import my.com.valletra.fobotire2.R;

class RetrySyncErrorDialogRunnable implements Runnable {
    final RetrySyncUpdateCallback updateCallback;

    RetrySyncErrorDialogRunnable(RetrySyncUpdateCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        // Scanning was stopped by RetrySyncStartRunnable before the retry, so it is restarted
        // here.
        BleUtils.startScan();


        Context context = updateCallback.sensorUpdateRunnable.resultCallback.requestRunnable.startRunnable.clickListener.activity;
        DialogManager.showInfoWarningDialog(
                context,
                context.getString(R.string.new_sensor_dialog_fetch_failure_title),
                updateCallback.sensorUpdateRunnable.resultCallback.requestRunnable.startRunnable.clickListener.activity.getString(R.string.new_sensor_dialog_fetch_failure_message),
                null);
    }
}
