package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.helpers.AlertHelper;
import my.com.valletra.fobotire2.helpers.ConnectionHelper;
import my.com.valletra.fobotire2.utils.BluetoothHelper;
import my.com.valletra.fobotire2.utils.DialogHelper;

/**
 * Runs on the UI thread when the scan-path release finds no connection. It matches
 * ReleaseFailedRunnable except for the message.
 */
class ReleaseNoInternetRunnable implements Runnable {
    final ReleaseSpareRotateListener rotateListener;

    ReleaseNoInternetRunnable(ReleaseSpareRotateListener rotateListener) {
        this.rotateListener = rotateListener;
    }

    @Override
    public void run() {
        DialogHelper.dismiss();

        BluetoothHelper.resume();

        AlertHelper.refresh();

        rotateListener.installListener.connectionListener.clickListener.sensorActivity.refreshFragment();

        ConnectionHelper.reset();

        DialogHelper.showAlert(rotateListener.installListener.connectionListener.clickListener.sensorActivity, rotateListener.installListener.connectionListener.clickListener.sensorActivity.getString(R.string.release_failed), rotateListener.installListener.connectionListener.clickListener.sensorActivity.getString(R.string.error_internet), null);
    }
}
