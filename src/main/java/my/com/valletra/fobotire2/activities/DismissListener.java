/*
 * Button handler for the info dialog shown after a rotation; pressing it starts scanning through
 * BleUtils and does nothing else.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final CheckAlertTypesRunnable checkAlertTypesRunnable;

    DismissListener(CheckAlertTypesRunnable checkAlertTypesRunnable) {
        this.checkAlertTypesRunnable = checkAlertTypesRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BleUtils.startScan();
    }
}
