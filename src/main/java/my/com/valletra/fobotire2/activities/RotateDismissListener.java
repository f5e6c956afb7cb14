/*
 * Cancel button of the rotate confirmation dialog. It closes that confirm dialog and stops
 * scanning, so no rotation request is made.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;

import android.content.DialogInterface;

class RotateDismissListener implements DialogInterface.OnClickListener {
  final ShowRotateDialogRunnable showRotate;

  RotateDismissListener(ShowRotateDialogRunnable showRotate) {
    this.showRotate = showRotate;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    DialogManager.dismissConfirmDialog();
    BleUtils.stopScan();
  }
}
