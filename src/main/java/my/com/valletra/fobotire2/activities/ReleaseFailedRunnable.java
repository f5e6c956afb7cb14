package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.helpers.AlertHelper;
import my.com.valletra.fobotire2.helpers.ConnectionHelper;
import my.com.valletra.fobotire2.utils.BluetoothHelper;
import my.com.valletra.fobotire2.utils.DialogHelper;

/**
 * Runs on the UI thread when the server rejects the scan-path release. The in-car edits made
 * before the call were never saved to SensorStore.
 */
class ReleaseFailedRunnable implements Runnable {
    final ReleaseSpareRotateListener rotateListener;

    ReleaseFailedRunnable(ReleaseSpareRotateListener rotateListener) {
        this.rotateListener = rotateListener;
    }

    @Override
    public void run() {
        DialogHelper.dismiss();

        BluetoothHelper.resume();

        AlertHelper.refresh();

        rotateListener.installListener.connectionListener.clickListener.sensorActivity.refreshFragment();

        // The connection state is reset before the alert is shown.
        ConnectionHelper.reset();

        // A server failure uses release_failed_msg. A missing connection uses error_internet in
        // ReleaseNoInternetRunnable.
        DialogHelper.showAlert(rotateListener.installListener.connectionListener.clickListener.sensorActivity, rotateListener.installListener.connectionListener.clickListener.sensorActivity.getString(R.string.release_failed), rotateListener.installListener.connectionListener.clickListener.sensorActivity.getString(R.string.release_failed_msg), null);
    }
}
