package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.helpers.AlertHelper;
import my.com.valletra.fobotire2.utils.BluetoothHelper;
import my.com.valletra.fobotire2.utils.DialogHelper;
import my.com.valletra.fobotire2.utils.ToastHelper;

/**
 * Last step of a direct release. It closes the dialog and resumes the Bluetooth paused in
 * ReleaseSpareConnectionListener.
 */
class ReleaseDirectToastRunnable implements Runnable {
    final ReleaseDirectSuccessRunnable successRunnable;

    ReleaseDirectToastRunnable(ReleaseDirectSuccessRunnable successRunnable) {
        this.successRunnable = successRunnable;
    }

    @Override
    public void run() {
        DialogHelper.dismiss();
        BluetoothHelper.resume();

        // Runs after the deletions, so the refresh no longer finds the released sensor.
        AlertHelper.refresh();

        successRunnable.rotateListener.connectionListener.clickListener.sensorActivity.refreshFragment();

        ToastHelper.show(successRunnable.rotateListener.connectionListener.clickListener.sensorActivity, successRunnable.rotateListener.connectionListener.clickListener.sensorActivity.getString(R.string.toast_make_text_release_spare_tire), false);
    }
}
