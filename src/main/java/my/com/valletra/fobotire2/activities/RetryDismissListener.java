/*
 * Button listener for the install-incomplete notice from RetryOrFinishRunnable. A click only calls
 * BleUtils.stopScan.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;

import android.content.DialogInterface;

class RetryDismissListener implements DialogInterface.OnClickListener {
  final RetryOrFinishRunnable retryOrFinish;

  RetryDismissListener(RetryOrFinishRunnable retryOrFinish) {
    this.retryOrFinish = retryOrFinish;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    BleUtils.stopScan();
  }
}
