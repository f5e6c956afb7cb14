/*
 * Closes the no-connection warning shown after a failed server version check, then restarts the
 * Bluetooth scan that was stopped for installing.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;

import android.content.DialogInterface;

class NewSensorVersionFailedClickListener implements DialogInterface.OnClickListener {
    final NewSensorVersionCallback outer;

    NewSensorVersionFailedClickListener(NewSensorVersionCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogManager.dismissInfoWarningDialog();
        BleUtils.startScan();
    }
}
