package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;

import android.content.Context;

/**
 * Shown when the save finds no connection. No repost is queued on this path, and the text matches
 * the error dialog.
 */
class NoInternetSyncDialog implements Runnable {
    final SensorSyncResultCallback callback;

    NoInternetSyncDialog(SensorSyncResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        BleUtils.startScan();
        Context context = callback.updater.listener.request.sync.clickListener.activity;
        DialogManager.showInfoWarningDialog(context, context.getString(2131886330), callback.updater.listener.request.sync.clickListener.activity.getString(2131886331), null);
    }
}
