/*
 * Button listener for the update notice that RotateConfirmCallback shows when the version is not
 * the latest. It closes that info dialog and stops scanning.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;

import android.content.DialogInterface;

class RotateCancelListener implements DialogInterface.OnClickListener {
  final RotateConfirmCallback rotateConfirmCallback;

  RotateCancelListener(RotateConfirmCallback rotateConfirmCallback) {
    this.rotateConfirmCallback = rotateConfirmCallback;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    DialogManager.dismissInfoWarningDialog();
    BleUtils.stopScan();
  }
}
