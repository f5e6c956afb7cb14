/*
 * Handles the no-internet warning's button. It closes the warning, resets alerts, refreshes the
 * fragment and restarts BLE scanning.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;

class NoInternetOkClick implements DialogInterface.OnClickListener {
    final InstallStatusListener statusListener;

    NoInternetOkClick(InstallStatusListener installStatusListener) {
        this.statusListener = installStatusListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogManager.dismissInfoWarningDialog();
        AlertUtils.reset();
        statusListener.runnable.clickListener.activity.refreshFragment();
        BleUtils.startScan();
    }
}
