/*
 * Shows the rotate confirmation on the UI thread. It turns the picked sensorId into a target
 * position code and fills the title with tireLabel and the message with sensorLabel and sensorId.
 * Confirm goes to RotateConfirmListener and cancel to RotateDismissListener.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import my.com.valletra.fobotire2.R;

class ShowRotateDialogRunnable implements Runnable {
  final RotateStartCallback rotateStart;
  final String sensorId;

  ShowRotateDialogRunnable(RotateStartCallback rotateStart, String sensorId) {
    this.rotateStart = rotateStart;
    this.sensorId = sensorId;
  }

  @Override
  public void run() {
    // getTirePositionCode is called twice. Only the result of the call with false is used, as the target
    // position.
    rotateStart.activity.getTirePositionCode(true, sensorId);
    // parseInt throws NumberFormatException if the returned code is not a plain integer, and then
    // no dialog is shown.
    final int newPosition = Integer.parseInt(rotateStart.activity.getTirePositionCode(false, sensorId));
    DialogManager.showConfirmDialog(rotateStart.activity,
        String.format(rotateStart.activity.getString(R.string.title_rotate), rotateStart.tireLabel),
        String.format(rotateStart.activity.getString(R.string.message_rotate),
            rotateStart.sensorLabel, sensorId),
        rotateStart.activity.getString(R.string.button_rotate_confirm),
        rotateStart.activity.getString(R.string.label_cancel),
        new RotateConfirmListener(this, newPosition), new RotateDismissListener(this));
  }
}
