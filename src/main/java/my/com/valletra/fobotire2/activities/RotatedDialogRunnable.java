/*
 * Last step of a successful rotation. It closes the rotating loading dialog opened in
 * TokenCheckCallback and shows the rotated message, whose button RotatedDialogListener handles.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.DialogManager;

class RotatedDialogRunnable implements Runnable {
    final RotateSuccessRunnable rotateSuccess;

    RotatedDialogRunnable(RotateSuccessRunnable rotateSuccess) {
        this.rotateSuccess = rotateSuccess;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        DialogManager.showInfoWarningDialog(rotateSuccess.rotateCallback.tokenCheck.proceed.step.lookup.activity, rotateSuccess.rotateCallback.tokenCheck.proceed.step.lookup.activity.getString(R.string.rotated), rotateSuccess.rotateCallback.tokenCheck.proceed.step.lookup.activity.getString(R.string.rotated_msg), new RotatedDialogListener(this));
    }
}
