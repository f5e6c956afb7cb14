/*
 * Runs on the UI thread when the scan-path release cannot reach the server. It does the same
 * cleanup as ReleaseFailedRunnable, but its warning uses the internet error text.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;
import my.com.valletra.fobotire2.helpers.ConnectionHelper;
import app.document.BleUtils;
import app.document.DialogManager;

class ReleaseNoInternetRunnable implements Runnable {
    final ReleaseSpareRotateListener rotateListener;

    ReleaseNoInternetRunnable(ReleaseSpareRotateListener rotateListener) {
        this.rotateListener = rotateListener;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();

        BleUtils.startScan();

        AlertUtils.refresh();

        // Reaches the activity through four links: the rotate listener, the install listener, the
        // connection listener and the click listener.
        rotateListener.installListener.connectionListener.clickListener.sensorActivity.refreshFragment();

        ConnectionHelper.reset();

        // Shows the internet error text. The rejected-release runnable differs from this one only
        // in the message.
        DialogManager.showInfoWarningDialog(rotateListener.installListener.connectionListener.clickListener.sensorActivity, rotateListener.installListener.connectionListener.clickListener.sensorActivity.getString(R.string.release_failed), rotateListener.installListener.connectionListener.clickListener.sensorActivity.getString(R.string.error_internet), null);
    }
}
