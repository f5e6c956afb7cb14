package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.InstallationHelper;

import android.util.Log;

/**
 * Failed installation. It closes loading and stops scanning, then hands the same step back to the
 * activity with the failure flag set.
 */
class InstallFailureCallback implements InstallationHelper.ResultCallback {
  final InstallRequestCallback sensorScanCallback;

  InstallFailureCallback(InstallRequestCallback sensorScanCallback) {
    this.sensorScanCallback = sensorScanCallback;
  }

  @Override
  public void onResult(String error, String errorControl, String errorSafetyCatch,
      String socketIdentificationString, String socketSparkVoltage, String socketErrorFlags) {
    Log.e("SensorActivity", "onFailed: " + error);
    DialogManager.dismissLoadingDialog();
    Log.e("Install Failed", error);
    BleUtils.stopScan();
    // Argument order differs from onResult: safety catch, spark voltage and error flags come
    // before the identification string.
    sensorScanCallback.scanStart.installStart.activity.continueInstall(
        sensorScanCallback.scanStart.installStart.step,
        sensorScanCallback.scanStart.installStart.sensorMap, true,
        sensorScanCallback.scanStart.installStart.clearInCar, error, errorSafetyCatch,
        socketSparkVoltage, socketErrorFlags, socketIdentificationString,
        sensorScanCallback.scanStart.installStart.multiMode);
  }
}
