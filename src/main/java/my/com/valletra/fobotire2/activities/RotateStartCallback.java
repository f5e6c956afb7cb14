/*
 * Starts a rotation once a tyre label is picked in TireLabelDialog. It holds the activity, the
 * labels, the source position and the position-to-sensor map for the rest of the chain. It posts
 * ShowRotateDialogRunnable on the UI thread with the picked id.
 */
package my.com.valletra.fobotire2.activities;

import app.dialog.TireLabelDialog;

import java.util.Map;

class RotateStartCallback implements TireLabelDialog.TireLabelListener {
  final NewSensorActivity activity;
  final String tireLabel;
  final String sensorLabel;
  final int fromPosition;
  /**
   * A raw map that RotateConfirmCallback reads with the boxed fromPosition as key, casting the
   * value to Sensor.
   */
  final Map sensorsByPosition;

  RotateStartCallback(NewSensorActivity activity, String tireLabel, String sensorLabel,
      int fromPosition, Map sensorsByPosition) {
    this.activity = activity;
    this.tireLabel = tireLabel;
    this.sensorLabel = sensorLabel;
    this.fromPosition = fromPosition;
    this.sensorsByPosition = sensorsByPosition;
  }

  @Override
  public void onLabelSelected(String sensorId) {
    activity.runOnUiThread(new ShowRotateDialogRunnable(this, sensorId));
  }
}
