/*
 * Button listener for the completion dialog that RetryOrFinishRunnable shows when clearInCar is
 * set. A click only calls BleUtils.stopScan.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;

import android.content.DialogInterface;

class ErrorDismissListener implements DialogInterface.OnClickListener {
  final RetryOrFinishRunnable retryOrFinish;

  ErrorDismissListener(RetryOrFinishRunnable retryOrFinish) {
    this.retryOrFinish = retryOrFinish;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    BleUtils.stopScan();
  }
}
