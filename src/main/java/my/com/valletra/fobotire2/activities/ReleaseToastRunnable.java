package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.helpers.AlertHelper;
import my.com.valletra.fobotire2.utils.BluetoothHelper;
import my.com.valletra.fobotire2.utils.DialogHelper;
import my.com.valletra.fobotire2.utils.ToastHelper;

/**
 * Last step of a scan-path release, one second after the deletions. It closes the dialog and
 * resumes the Bluetooth that ReleaseSpareConnectionListener paused.
 */
class ReleaseToastRunnable implements Runnable {
    final ReleaseSuccessRunnable successRunnable;

    ReleaseToastRunnable(ReleaseSuccessRunnable successRunnable) {
        this.successRunnable = successRunnable;
    }

    @Override
    public void run() {
        DialogHelper.dismiss();
        BluetoothHelper.resume();

        // Runs after the deletions, so the refresh no longer finds the released sensor.
        AlertHelper.refresh();

        successRunnable.rotateListener.installListener.connectionListener.clickListener.sensorActivity.refreshFragment();

        ToastHelper.show(successRunnable.rotateListener.installListener.connectionListener.clickListener.sensorActivity, successRunnable.rotateListener.installListener.connectionListener.clickListener.sensorActivity.getString(R.string.toast_make_text_release_spare_tire), false);
    }
}
