/*
 * Receives the server reply to a rotate-sensor request, for the activity at
 * rotateConfirmCallback.rotateConfirmListener.showRotate.rotateStart. An error or lost connection
 * closes the loading dialog, shows the rotate error dialog and stops scanning. An unauthorized
 * reply logs out through RotateSuccessRunnable. Success hands off to RotateSensorRunnable on the
 * UI thread.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.DocumentHelper;

import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

class RotateCallback implements DocumentHelper.ResultCallback {
  final RotateConfirmCallback rotateConfirmCallback;

  RotateCallback(RotateConfirmCallback rotateConfirmCallback) {
    this.rotateConfirmCallback = rotateConfirmCallback;
  }

  @Override
  public void onError(String errorText) {
    Log.e("SensorActivity", "rotateSensor: onError: ");
    DialogManager.dismissLoadingDialog();
    DialogManager.showInfoWarningDialog(
        rotateConfirmCallback.rotateConfirmListener.showRotate.rotateStart.activity,
        rotateConfirmCallback.rotateConfirmListener.showRotate.rotateStart.activity.getString(
            R.string.message_rotate_sensor_request_error_title),
        rotateConfirmCallback.rotateConfirmListener.showRotate.rotateStart.activity.getString(
            R.string.message_rotate_sensor_request_error),
        null);
    // The dialog gets no listener, so scanning is stopped here rather than on dismissal.
    BleUtils.stopScan();
  }

  @Override
  public void onUnauthorized() {
    Log.e("SensorActivity", "rotateSensorDocument: onTokenInvalid: ");
    // The null check skips the logout when no activity is current, because RotateSuccessRunnable
    // casts the current activity and calls logout on it.
    if (FoboApplication.instance.getCurrentActivity() != null) {
      FoboApplication.instance.getCurrentActivity().runOnUiThread(new RotateSuccessRunnable(this));
    }
  }

  @Override
  public void onNoInternetConnection() {
    // Same handling as onError, with only the log text differing.
    Log.e("SensorActivity", "rotateSensor: onNoInternetConnection: ");
    DialogManager.dismissLoadingDialog();
    DialogManager.showInfoWarningDialog(
        rotateConfirmCallback.rotateConfirmListener.showRotate.rotateStart.activity,
        rotateConfirmCallback.rotateConfirmListener.showRotate.rotateStart.activity.getString(
            R.string.message_rotate_sensor_request_error_title),
        rotateConfirmCallback.rotateConfirmListener.showRotate.rotateStart.activity.getString(
            R.string.message_rotate_sensor_request_error),
        null);
    BleUtils.stopScan();
  }

  @Override
  public void onSuccess() {
    // Success is posted to the activity that started the rotation, not to the current activity.
    rotateConfirmCallback.rotateConfirmListener.showRotate.rotateStart.activity.runOnUiThread(
        new RotateSensorRunnable(this));
  }
}
