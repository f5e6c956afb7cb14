/*
 * Continues a sensor rotation after the server version check. On the latest version it resets
 * BleUtils and shows a rotating dialog. It then reloads the car by inCarId and sends
 * rotateSensorDocument for the sensor at fromPosition, with RotateCallback taking the reply. A
 * missing car or sensor closes the dialog, shows the rotate error dialog and stops scanning. An
 * older version shows an update notice whose button runs RotateCancelListener.
 */
package my.com.valletra.fobotire2.activities;

import app.document.ApiClient;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.DocumentHelper;

import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

class RotateConfirmCallback implements ApiClient.VersionCallback {
  final RotateConfirmListener rotateConfirmListener;

  RotateConfirmCallback(RotateConfirmListener rotateConfirmListener) {
    this.rotateConfirmListener = rotateConfirmListener;
  }

  @Override
  public void onResult(boolean isLatest) {
    // This closes the please-wait dialog opened by RotateConfirmListener in both branches. The
    // latest-version branch then opens its own rotating dialog.
    DialogManager.dismissLoadingDialog();
    if (isLatest) {
      BleUtils.reset();
      Log.e("Rotate Sensor", "From " + rotateConfirmListener.showRotate.rotateStart.fromPosition
          + " to " + rotateConfirmListener.newPosition);
      DialogManager.showLoadingDialog(rotateConfirmListener.showRotate.rotateStart.activity,
          rotateConfirmListener.showRotate.rotateStart.activity.getString(R.string.title_scanning),
          rotateConfirmListener.showRotate.rotateStart.activity.getString(
              R.string.message_rotating_sensor));
      // The reloaded car replaces the activity's inCar field; below, only whether it is null is
      // checked.
      rotateConfirmListener.showRotate.rotateStart.activity.inCar =
          InCar.getInstance(rotateConfirmListener.showRotate.rotateStart.activity.inCarId);
      if (rotateConfirmListener.showRotate.rotateStart.activity.inCar != null) {
        // fromPosition is boxed to an Integer for the raw map lookup. A map keyed by another type
        // returns null here and takes the error branch.
        if (rotateConfirmListener.showRotate.rotateStart.sensorsByPosition.get(
            rotateConfirmListener.showRotate.rotateStart.fromPosition) != null) {
          final Sensor fromSensor =
              (Sensor) rotateConfirmListener.showRotate.rotateStart.sensorsByPosition.get(
                  rotateConfirmListener.showRotate.rotateStart.fromPosition);
          if (fromSensor != null) {
            // Example: fromPosition 1 and newPosition 3 send both codes, each with its label from
            // Sensor.getTirePositionLabel, and RotateCallback gets the reply.
            DocumentHelper.rotateSensorDocument(fromSensor,
                rotateConfirmListener.showRotate.rotateStart.fromPosition,
                Sensor.getTirePositionLabel(
                    rotateConfirmListener.showRotate.rotateStart.fromPosition),
                rotateConfirmListener.newPosition,
                Sensor.getTirePositionLabel(rotateConfirmListener.newPosition),
                new RotateCallback(this));
          } else {
            Log.e("SensorActivity", "rotateSensor: failed");
            DialogManager.dismissLoadingDialog();
            DialogManager.showInfoWarningDialog(
                rotateConfirmListener.showRotate.rotateStart.activity,
                rotateConfirmListener.showRotate.rotateStart.activity.getString(
                    R.string.message_rotate_sensor_request_error_title),
                rotateConfirmListener.showRotate.rotateStart.activity.getString(
                    R.string.message_rotate_sensor_request_error), null);
            BleUtils.stopScan();
          }
        } else {
          // No sensor is stored at fromPosition, so the rotation is reported with the same error
          // dialog and scanning stops.
          Log.e("SensorActivity", "rotateSensor: failed");
          DialogManager.dismissLoadingDialog();
          DialogManager.showInfoWarningDialog(rotateConfirmListener.showRotate.rotateStart.activity,
              rotateConfirmListener.showRotate.rotateStart.activity.getString(
                  R.string.message_rotate_sensor_request_error_title),
              rotateConfirmListener.showRotate.rotateStart.activity.getString(
                 R.string.message_rotate_sensor_request_error), null);
          BleUtils.stopScan();
        }
      } else {
        // No car exists for inCarId; this is the same error handling, without the log line.
        DialogManager.dismissLoadingDialog();
        DialogManager.showInfoWarningDialog(rotateConfirmListener.showRotate.rotateStart.activity,
            rotateConfirmListener.showRotate.rotateStart.activity.getString(
                R.string.message_rotate_sensor_request_error_title),
            rotateConfirmListener.showRotate.rotateStart.activity.getString(
                R.string.message_rotate_sensor_request_error), null);
        BleUtils.stopScan();
      }
    }
    else {
      // On an older version no rotation is sent. The notice is shown on the current activity,
      // while its strings come from rotateStart.activity and its message reuses the rotate error
      // text.
      DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(),
          rotateConfirmListener.showRotate.rotateStart.activity.getString(R.string.label_update),
          rotateConfirmListener.showRotate.rotateStart.activity.getString(
              R.string.message_rotate_sensor_request_error), new RotateCancelListener(this));
    }
  }
}
