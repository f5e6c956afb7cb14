/*
 * Button listener for the dialog that InstallFailRunnable shows when there is no connection. A
 * click only calls BleUtils.stopScan.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;

import android.content.DialogInterface;

class InstallFailDismissListener implements DialogInterface.OnClickListener {
  final InstallFailRunnable installFail;

  InstallFailDismissListener(InstallFailRunnable installFail) {
    this.installFail = installFail;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    BleUtils.stopScan();
  }
}
