/*
 * Button listener for the dialog that InstallErrorRunnable shows after a save error. A click only
 * calls BleUtils.stopScan.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;

import android.content.DialogInterface;

class InstallRetryDismissListener implements DialogInterface.OnClickListener {
  final InstallErrorRunnable installError;

  InstallRetryDismissListener(InstallErrorRunnable installError) {
    this.installError = installError;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    BleUtils.stopScan();
  }
}
