/*
 * Ends one sensor step on the UI thread and picks what comes next from installStart, reached
 * through retryCallback.installRequestCallback.sensorScanCallback.scanStart. Every branch first
 * closes the loading dialog and marks the sensor updated. With clearInCar it reloads the in-car
 * list and reports completion. In multiMode before step 4 it records the sensor and moves to the
 * next step. Otherwise it reloads the list and shows an incomplete notice.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.DocumentHelper;

import my.com.valletra.fobotire2.R;

class RetryOrFinishRunnable implements Runnable {
  final RetryCallback retryCallback;

  RetryOrFinishRunnable(RetryCallback retryCallback) {
    this.retryCallback = retryCallback;
  }

  @Override
  public void run() {
    DialogManager.dismissLoadingDialog();
    BleUtils.updateSensor(retryCallback.sensor.getBda(), true);
    // clearInCar is tested first, so it takes priority over multiMode.
    if (retryCallback.installRequestCallback.sensorScanCallback.scanStart.installStart.clearInCar) {
      // The list reload runs alongside the dialog; the dialog is shown without waiting for the
      // callback.
      DocumentHelper.getInCarList(new ClearInCarRefreshCallback(this));
      DialogManager.showInfoWarningDialog(
          retryCallback.installRequestCallback.sensorScanCallback.scanStart.installStart.activity,
          retryCallback.installRequestCallback.sensorScanCallback.scanStart.installStart.activity.getString(
              R.string.label_done),
          retryCallback.installRequestCallback.sensorScanCallback.scanStart.installStart.activity.getString(
              R.string.message_sensor_install_complete),
          new ErrorDismissListener(this));
    }
    else if (retryCallback.installRequestCallback.sensorScanCallback.scanStart.installStart.multiMode &&
        retryCallback.installRequestCallback.sensorScanCallback.scanStart.installStart.step < 4) {
      // Example: at step 2 in multiMode the sensor goes into sensorMap under key 2 and
      // continueInstall starts step 3. At step 4 the test fails and the incomplete branch runs.
      retryCallback.installRequestCallback.sensorScanCallback.scanStart.installStart.sensorMap.put(
          retryCallback.installRequestCallback.sensorScanCallback.scanStart.installStart.step,
          retryCallback.sensor);
      // sensorMap is handed on so the sensors gathered in earlier steps reach the next step.
      retryCallback.installRequestCallback.sensorScanCallback.scanStart.installStart.activity.continueInstall(
          retryCallback.installRequestCallback.sensorScanCallback.scanStart.installStart.step + 1,
          retryCallback.installRequestCallback.sensorScanCallback.scanStart.installStart.sensorMap,
          false, false, null, null, null, null, null,
          retryCallback.installRequestCallback.sensorScanCallback.scanStart.installStart.multiMode);
    }
    else {
      // ResetSensorCallback redraws the tyre views once the list has loaded.
      DocumentHelper.getInCarList(new ResetSensorCallback(this));
      DialogManager.showInfoWarningDialog(
          retryCallback.installRequestCallback.sensorScanCallback.scanStart.installStart.activity,
          retryCallback.installRequestCallback.sensorScanCallback.scanStart.installStart.activity.getString(
              R.string.label_notice),
          retryCallback.installRequestCallback.sensorScanCallback.scanStart.installStart.activity.getString(
              R.string.message_sensor_install_incomplete),
          new RetryDismissListener(this));
    }
  }
}
