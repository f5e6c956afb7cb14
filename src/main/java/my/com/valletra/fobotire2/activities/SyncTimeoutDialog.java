/*
 * Runs on the UI thread when saving the signal-plus sensor document returns unauthorized. It
 * closes the loading dialog, restarts the scan and shows the same enable-signal-plus-failed
 * warning as NoInternetSyncDialog, without refreshing the tyre views.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.BleUtils;
import app.document.DialogManager;

import android.content.Context;

class SyncTimeoutDialog implements Runnable {
    final SensorSyncResultCallback callback;

    SyncTimeoutDialog(SensorSyncResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        BleUtils.startScan();
        Context context = callback.updater.listener.request.sync.clickListener.activity;
        DialogManager.showInfoWarningDialog(context, context.getString(R.string.enable_signal_plus_failed), callback.updater.listener.request.sync.clickListener.activity.getString(R.string.enable_signal_plus_failed_msg), null);
    }
}
