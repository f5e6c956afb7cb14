/*
 * Handles Proceed on the rotation confirmation dialog. It shows a loading dialog and starts a
 * connection check, and TokenCheckCallback acts on the result with this listener's target
 * position.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.R;
import app.document.DialogManager;
import my.com.valletra.fobotire2.utils.PermissionHelper;

class ProceedClickListener implements DialogInterface.OnClickListener {
    final RotateStepRunnable step;
    /**
     * Target tire position, parsed by RotateStepRunnable and used later as the rotation
     * destination.
     */
    final int position;

    ProceedClickListener(RotateStepRunnable step, int position) {
        this.step = step;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogManager.showLoadingDialog(step.lookup.activity, step.lookup.activity.getString(R.string.loading), step.lookup.activity.getString(R.string.please_wait));
        PermissionHelper.checkConnection(step.lookup.activity, new TokenCheckCallback(this));
    }
}
