/*
 * Runs on the UI thread when a direct release reports no connection. It closes the loading dialog,
 * resumes the scanning stopped before the release, and shows the no-connection warning, whose null
 * listener adds no action on close.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;

import my.com.valletra.fobotire2.R;

class ShowNoInternetDialogRunnable implements Runnable {
    final SpareTireCleanupCallback spareTireCleanupCallback;

    ShowNoInternetDialogRunnable(SpareTireCleanupCallback spareTireCleanupCallback) {
        this.spareTireCleanupCallback = spareTireCleanupCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        BleUtils.startScan();
        DialogManager.showInfoWarningDialog(spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.activity, spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.activity.getString(R.string.error_ouch), spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.activity.getString(R.string.msg_no_internet_connection), null);
    }
}
