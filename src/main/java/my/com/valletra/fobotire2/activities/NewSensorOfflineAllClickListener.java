/*
 * Restarts the Bluetooth scan when the user dismisses the install-complete dialog shown after an
 * offline save; it does nothing else with that dialog.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;

import android.content.DialogInterface;

class NewSensorOfflineAllClickListener implements DialogInterface.OnClickListener {
    final NewSensorOfflineRunnable outer;

    NewSensorOfflineAllClickListener(NewSensorOfflineRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BleUtils.startScan();
    }
}
