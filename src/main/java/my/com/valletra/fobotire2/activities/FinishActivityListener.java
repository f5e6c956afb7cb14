/*
 * Button listener for the car-not-found error dialog from SensorInstallCallback. A click finishes
 * the activity reached through sensorScanCallback.outer.outer.activity.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

class FinishActivityListener implements DialogInterface.OnClickListener {
  final SensorInstallCallback sensorInstallCallback;

  FinishActivityListener(SensorInstallCallback sensorInstallCallback) {
    this.sensorInstallCallback = sensorInstallCallback;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    sensorInstallCallback.sensorScanCallback.outer.outer.activity.finish();
  }
}
