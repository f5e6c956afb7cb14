/*
 * Handles the button on the successful-rotation dialog by restarting scanning, resetting alerts
 * and refreshing the activity's fragment.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import app.document.AlertUtils;
import app.document.BleUtils;

class RotatedDialogListener implements DialogInterface.OnClickListener {
    final RotatedDialogRunnable rotatedDialog;

    RotatedDialogListener(RotatedDialogRunnable rotatedDialog) {
        this.rotatedDialog = rotatedDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BleUtils.startScan();
        AlertUtils.reset();
        // Gets back to the activity through every link from the success runnable to the lookup
        // callback.
        rotatedDialog.rotateSuccess.rotateCallback.tokenCheck.proceed.step.lookup.activity.refreshFragment();
    }
}
