/*
 * Confirm button of the rotate dialog. It shows a please-wait dialog and asks ApiClient for the
 * server version. It passes itself on so RotateConfirmCallback can read newPosition and the
 * rotateStart data.
 */
package my.com.valletra.fobotire2.activities;

import app.document.ApiClient;
import app.document.DialogManager;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.R;

class RotateConfirmListener implements DialogInterface.OnClickListener {
  final ShowRotateDialogRunnable showRotate;
  final int newPosition;

  RotateConfirmListener(ShowRotateDialogRunnable showRotate, int newPosition) {
    this.showRotate = showRotate;
    this.newPosition = newPosition;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    DialogManager.showLoadingDialog(showRotate.rotateStart.activity,
        showRotate.rotateStart.activity.getString(R.string.label_loading),
        showRotate.rotateStart.activity.getString(R.string.message_please_wait));
    // The please-wait dialog stays up until RotateConfirmCallback.onResult dismisses it.
    ApiClient.checkServerVersion(showRotate.rotateStart.activity, new RotateConfirmCallback(this));
  }
}
