/*
 * Handles a failed installation reported by InstallationHelper. It logs the error twice, closes
 * the loading dialog and stops scanning. It then reopens the install dialog on the activity at the
 * same step, with the same sensors, isNew and isSequence values.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.InstallationHelper;

import android.util.Log;

class InstallFailureCallback implements InstallationHelper.ResultCallback {
  final NewSensorVersionCallback sensorScanCallback;

  InstallFailureCallback(NewSensorVersionCallback sensorScanCallback) {
    this.sensorScanCallback = sensorScanCallback;
  }

  @Override
  public void onResult(String error, String errorControl, String errorSafetyCatch,
      String socketIdentificationString, String socketSparkVoltage, String socketErrorFlags) {
    Log.e("SensorActivity", "onFailed: " + error);
    DialogManager.dismissLoadingDialog();
    Log.e("Install Failed", error);
    BleUtils.stopScan();
    // The socket values are not passed in the order onResult receives them. The arguments go as
    // error, errorSafetyCatch, socketSparkVoltage, socketErrorFlags, socketIdentificationString.
    sensorScanCallback.outer.outer.activity.showInstallSensorDialog(
        sensorScanCallback.outer.outer.step,
        sensorScanCallback.outer.outer.sensors, true,
        sensorScanCallback.outer.outer.isNew, error, errorSafetyCatch,
        socketSparkVoltage, socketErrorFlags, socketIdentificationString,
        sensorScanCallback.outer.outer.isSequence);
  }
}
