package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.helpers.AlertHelper;
import my.com.valletra.fobotire2.helpers.ConnectionHelper;
import my.com.valletra.fobotire2.utils.BluetoothHelper;
import my.com.valletra.fobotire2.utils.DialogHelper;

/**
 * Runs on the UI thread when the server rejects a direct release. The in-car edits were never
 * saved.
 */
class ReleaseDirectFailedRunnable implements Runnable {
    final ReleaseDirectRotateListener rotateListener;

    ReleaseDirectFailedRunnable(ReleaseDirectRotateListener rotateListener) {
        this.rotateListener = rotateListener;
    }

    @Override
    public void run() {
        DialogHelper.dismiss();

        BluetoothHelper.resume();

        AlertHelper.refresh();

        rotateListener.connectionListener.clickListener.sensorActivity.refreshFragment();

        ConnectionHelper.reset();

        // A server failure uses release_failed_msg. A missing connection uses error_internet.
        DialogHelper.showAlert(rotateListener.connectionListener.clickListener.sensorActivity, rotateListener.connectionListener.clickListener.sensorActivity.getString(R.string.release_failed), rotateListener.connectionListener.clickListener.sensorActivity.getString(R.string.release_failed_msg), null);
    }
}
