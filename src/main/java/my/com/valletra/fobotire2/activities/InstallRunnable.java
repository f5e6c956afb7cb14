/*
 * Shows a loading dialog and starts an internet connection check. The result goes to a new
 * InstallStatusListener that holds this runnable.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.DialogManager;
import my.com.valletra.fobotire2.d.PermissionHelper;

class InstallRunnable implements Runnable {
    final SensorClickListener clickListener;

    InstallRunnable(SensorClickListener sensorClickListener) {
        this.clickListener = sensorClickListener;
    }

    @Override
    public void run() {
        DialogManager.showLoadingDialog(clickListener.activity, clickListener.activity.getString(R.string.loading), clickListener.activity.getString(R.string.please_wait));
        // The loading dialog opened just above stays up until InstallStatusListener closes it once
        // the check returns.
        PermissionHelper.checkConnection(clickListener.activity,new InstallStatusListener(this));
    }
}
