/*
 * Runs on the UI thread after the signal-plus sensor document is saved. It closes the loading
 * dialog, caches the updated sensor, checks the pending reposts, refreshes the tyre list and that
 * sensor's views, restarts the scan and shows the completion dialog.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.pager.MainTyresFragment;

import android.content.Context;

class SyncSuccessDialog implements Runnable {
    final SensorSyncResultCallback callback;

    SyncSuccessDialog(SensorSyncResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        // Among the result dialogs, only this success path writes the changed sensor to the cache;
        // the error, unauthorized and no-internet paths do not.
        CacheMemoryHelper.storeSensor(callback.updater.target);
        DocumentHelper.checkRepostData();
        MainTyresFragment.refreshSensors(false);
        MainTyresFragment.updateSensorViews(callback.updater.target);
        BleUtils.startScan();
        Context context = callback.updater.listener.request.sync.clickListener.activity;
        // The first string resource is used as a format string and filled with the click
        // listener's tyre label.
        DialogManager.showInfoWarningDialog(context, String.format(context.getString(R.string.enable_signal_plus_title), callback.updater.listener.request.sync.clickListener.label), callback.updater.listener.request.sync.clickListener.activity.getString(R.string.enable_signal_plus_complete_msg), null);
    }
}
