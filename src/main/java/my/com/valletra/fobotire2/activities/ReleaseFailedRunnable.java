package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;
import my.com.valletra.fobotire2.helpers.ConnectionHelper;
import app.document.BleUtils;
import app.document.DialogManager;

/**
 * Runs on the UI thread when the server rejects the scan-path release. The in-car edits made
 * before the call were never saved to CacheMemoryHelper.
 */
class ReleaseFailedRunnable implements Runnable {
    final ReleaseSpareRotateListener rotateListener;

    ReleaseFailedRunnable(ReleaseSpareRotateListener rotateListener) {
        this.rotateListener = rotateListener;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();

        BleUtils.startScan();

        AlertUtils.refresh();

        rotateListener.installListener.connectionListener.clickListener.sensorActivity.refreshFragment();

        // The connection state is reset before the alert is shown.
        ConnectionHelper.reset();

        // A server failure uses release_failed_msg. A missing connection uses error_internet in
        // ReleaseNoInternetRunnable.
        DialogManager.showInfoWarningDialog(rotateListener.installListener.connectionListener.clickListener.sensorActivity, rotateListener.installListener.connectionListener.clickListener.sensorActivity.getString(R.string.release_failed), rotateListener.installListener.connectionListener.clickListener.sensorActivity.getString(R.string.release_failed_msg), null);
    }
}
