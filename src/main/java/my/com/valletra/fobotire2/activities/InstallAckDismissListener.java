/*
 * Button listener for the dialog that InstallSuccessRunnable shows after a successful in-car save.
 * A click only calls BleUtils.stopScan.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;

import android.content.DialogInterface;

class InstallAckDismissListener implements DialogInterface.OnClickListener {
  final InstallSuccessRunnable installSuccess;

  InstallAckDismissListener(InstallSuccessRunnable installSuccess) {
    this.installSuccess = installSuccess;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    BleUtils.stopScan();
  }
}
