/*
 * Handles Cancel on the rotation confirmation dialog by closing it and putting the screen back
 * into its idle, scanning state.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;

class CancelClickListener implements DialogInterface.OnClickListener {
    final RotateStepRunnable step;

    CancelClickListener(RotateStepRunnable step) {
        this.step = step;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Same cleanup as RotateErrorDismissListener, but it closes the confirm dialog instead.
        DialogManager.dismissConfirmDialog();
        AlertUtils.reset();
        step.lookup.activity.refreshFragment();
        BleUtils.startScan();
    }
}
