package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.b.AlertHelper;
import my.com.valletra.fobotire2.d.BluetoothHelper;
import my.com.valletra.fobotire2.d.DialogHelper;

/**
 * Handles dismissal of the no-internet alert. It closes the alert, resets alerts, redraws the
 * fragment and resumes scanning.
 */
class NoInternetOkClick implements DialogInterface.OnClickListener {
    final InstallStatusListener statusListener;

    NoInternetOkClick(InstallStatusListener installStatusListener) {
        this.statusListener = installStatusListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogHelper.dismissAlert();
        AlertHelper.reset();
        statusListener.runnable.clickListener.activity.refreshFragment();
        BluetoothHelper.resumeScanning();
    }
}
