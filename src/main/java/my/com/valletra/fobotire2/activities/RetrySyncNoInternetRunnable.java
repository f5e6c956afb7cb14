/*
 * Handles a save of a retried sensor document that found no connection. On the UI thread it closes
 * the loading dialog, restarts BLE scanning and warns the user.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;

import android.content.Context;

import my.com.valletra.fobotire2.R;

// display no internet dialog
class RetrySyncNoInternetRunnable implements Runnable {
    final RetrySyncUpdateCallback updateCallback;

    RetrySyncNoInternetRunnable(RetrySyncUpdateCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        // Restarts the scan that RetrySyncStartRunnable stopped before the retry.
        BleUtils.startScan();


        Context context = updateCallback.sensorUpdateRunnable.resultCallback.requestRunnable.startRunnable.clickListener.activity;
        // The title is the same fetch-failure title used for save errors; only the message
        // differs, using the no-internet text.
        DialogManager.showInfoWarningDialog(
                context,
                context.getString(R.string.new_sensor_dialog_fetch_failure_title),
                updateCallback.sensorUpdateRunnable.resultCallback.requestRunnable.startRunnable.clickListener.activity.getString(R.string.ble_dialog_no_internet_message),
                null);
    }
}
