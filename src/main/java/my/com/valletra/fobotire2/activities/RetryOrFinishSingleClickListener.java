/*
 * Restarts the Bluetooth scan when the user dismisses a dialog raised by
 * NewSensorRetryOrFinishRunnable; it leaves the dialog and the install state alone.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;

import android.content.DialogInterface;

class RetryOrFinishSingleClickListener implements DialogInterface.OnClickListener {
    final NewSensorRetryOrFinishRunnable outer;

    RetryOrFinishSingleClickListener(NewSensorRetryOrFinishRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BleUtils.startScan();
    }
}
