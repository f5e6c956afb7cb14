/*
 * Restarts the Bluetooth scan when the user dismisses the sensor-replaced dialog shown after an
 * offline save.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;

import android.content.DialogInterface;

class NewSensorOfflineSingleClickListener implements DialogInterface.OnClickListener {
    final NewSensorOfflineRunnable outer;

    NewSensorOfflineSingleClickListener(NewSensorOfflineRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BleUtils.startScan();
    }
}
