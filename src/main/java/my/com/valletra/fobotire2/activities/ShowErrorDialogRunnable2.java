/*
 * Reached from a failed direct release. It differs from ShowNoInternetDialogRunnable only in the
 * message resource, and its null listener means closing the dialog starts nothing further.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;

import my.com.valletra.fobotire2.R;

/**
 * UI-thread handler for SpareTireCleanupCallback.onError. It restarts the scanning stopped before
 * release and shows an operation-failed warning.
 */
class ShowErrorDialogRunnable2 implements Runnable {
    final SpareTireCleanupCallback spareTireCleanupCallback;

    ShowErrorDialogRunnable2(SpareTireCleanupCallback spareTireCleanupCallback) {
        this.spareTireCleanupCallback = spareTireCleanupCallback;
    }

    @Override
    public void run() {
        // The loading dialog shown for the release is closed first, leaving only the warning on
        // screen.
        DialogManager.dismissLoadingDialog();
        BleUtils.startScan();
        DialogManager.showInfoWarningDialog(spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.activity, spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.activity.getString(R.string.error_ouch), spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.activity.getString(R.string.error_operation_failed), null);
    }
}
