/*
 * Runs on the UI thread when saving the signal-plus sensor document fails. It closes the loading
 * dialog, refreshes the tyre list and the target sensor's views, restarts the scan and shows the
 * enable-signal-plus-failed warning. Unlike the no-internet and unauthorized dialogs, it also
 * refreshes the views, passing false to refreshSensors.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.BleUtils;
import app.document.DialogManager;
import app.pager.MainTyresFragment;

import android.content.Context;

class SyncErrorDialog implements Runnable {
    final SensorSyncResultCallback callback;

    SyncErrorDialog(SensorSyncResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        MainTyresFragment.refreshSensors(false);
        MainTyresFragment.updateSensorViews(callback.updater.target);
        BleUtils.startScan();
        Context context = callback.updater.listener.request.sync.clickListener.activity;
        DialogManager.showInfoWarningDialog(context, context.getString(R.string.enable_signal_plus_failed), callback.updater.listener.request.sync.clickListener.activity.getString(R.string.enable_signal_plus_failed_msg), null);
    }
}
