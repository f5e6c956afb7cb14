/*
 * Runs on the UI thread when the server rejects a direct release. It closes the loading dialog,
 * resumes BLE scanning, refreshes alerts and the fragment, resets ConnectionHelper and shows a
 * release-failed warning.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;
import my.com.valletra.fobotire2.helpers.ConnectionHelper;
import app.document.BleUtils;
import app.document.DialogManager;

class ReleaseDirectFailedRunnable implements Runnable {
    final ReleaseDirectRotateListener rotateListener;

    ReleaseDirectFailedRunnable(ReleaseDirectRotateListener rotateListener) {
        this.rotateListener = rotateListener;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();

        BleUtils.startScan();

        AlertUtils.refresh();

        rotateListener.connectionListener.clickListener.sensorActivity.refreshFragment();

        ConnectionHelper.reset();

        // Shows the generic failure text. The no-internet runnable differs from this one only in
        // the message string.
        DialogManager.showInfoWarningDialog(rotateListener.connectionListener.clickListener.sensorActivity, rotateListener.connectionListener.clickListener.sensorActivity.getString(R.string.release_failed), rotateListener.connectionListener.clickListener.sensorActivity.getString(R.string.release_failed_msg), null);
    }
}
