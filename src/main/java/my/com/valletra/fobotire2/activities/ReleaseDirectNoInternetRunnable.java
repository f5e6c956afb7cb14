package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.helpers.AlertHelper;
import my.com.valletra.fobotire2.helpers.ConnectionHelper;
import my.com.valletra.fobotire2.utils.BluetoothHelper;
import my.com.valletra.fobotire2.utils.DialogHelper;

/**
 * Runs on the UI thread when a direct release finds no connection. It matches
 * ReleaseDirectFailedRunnable except for the message.
 */
class ReleaseDirectNoInternetRunnable implements Runnable {
    final ReleaseDirectRotateListener rotateListener;

    ReleaseDirectNoInternetRunnable(ReleaseDirectRotateListener rotateListener) {
        this.rotateListener = rotateListener;
    }

    @Override
    public void run() {
        DialogHelper.dismiss();

        BluetoothHelper.resume();

        AlertHelper.refresh();

        rotateListener.connectionListener.clickListener.sensorActivity.refreshFragment();

        // The connection state is reset before the internet error is shown.
        ConnectionHelper.reset();

        DialogHelper.showAlert(rotateListener.connectionListener.clickListener.sensorActivity, rotateListener.connectionListener.clickListener.sensorActivity.getString(R.string.release_failed), rotateListener.connectionListener.clickListener.sensorActivity.getString(R.string.error_internet), null);
    }
}
