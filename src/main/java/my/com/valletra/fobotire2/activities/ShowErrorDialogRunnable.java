/*
 * Runs on the UI thread when releasing a preamble-scanned sensor reports no connection. It closes
 * the loading dialog, starts scanning again, and shows the no-connection warning with no button
 * handler.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;

import my.com.valletra.fobotire2.R;

class ShowErrorDialogRunnable implements Runnable {
    final SpareTireRemovalCallback spareTireRemovalCallback;

    ShowErrorDialogRunnable(SpareTireRemovalCallback spareTireRemovalCallback) {
        this.spareTireRemovalCallback = spareTireRemovalCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        // ReleaseCheckCallback stopped scanning before the release, so scanning is resumed here.
        BleUtils.startScan();
        DialogManager.showInfoWarningDialog(spareTireRemovalCallback.clearSensorCallback.releaseCheckCallback.releaseClickListener.activity, spareTireRemovalCallback.clearSensorCallback.releaseCheckCallback.releaseClickListener.activity.getString(R.string.error_ouch), spareTireRemovalCallback.clearSensorCallback.releaseCheckCallback.releaseClickListener.activity.getString(R.string.msg_no_internet_connection), null);
    }
}
