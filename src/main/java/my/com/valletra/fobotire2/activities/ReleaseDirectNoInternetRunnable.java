/*
 * Runs on the UI thread when a direct release cannot reach the server. It does the same cleanup as
 * the failure runnable: it closes the dialog, resumes scanning, refreshes alerts and the fragment,
 * and resets ConnectionHelper.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;
import my.com.valletra.fobotire2.helpers.ConnectionHelper;
import app.document.BleUtils;
import app.document.DialogManager;

class ReleaseDirectNoInternetRunnable implements Runnable {
    final ReleaseDirectRotateListener rotateListener;

    ReleaseDirectNoInternetRunnable(ReleaseDirectRotateListener rotateListener) {
        this.rotateListener = rotateListener;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();

        BleUtils.startScan();

        AlertUtils.refresh();

        rotateListener.connectionListener.clickListener.sensorActivity.refreshFragment();

        ConnectionHelper.reset();

        // Shows the internet error text. This is the same text ReleaseSpareConnectionListener
        // shows when the connection check fails before any release starts.
        DialogManager.showInfoWarningDialog(rotateListener.connectionListener.clickListener.sensorActivity, rotateListener.connectionListener.clickListener.sensorActivity.getString(R.string.release_failed), rotateListener.connectionListener.clickListener.sensorActivity.getString(R.string.error_internet), null);
    }
}
