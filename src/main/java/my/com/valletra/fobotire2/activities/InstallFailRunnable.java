/*
 * Runs on the UI thread when the in-car save reports no internet connection. It closes the loading
 * dialog and queues the changed car for a later repost. It then marks the sensor updated,
 * refreshes the tyre views and shows the done and complete dialog.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.pager.MainTyresFragment;

import my.com.valletra.fobotire2.R;

class InstallFailRunnable implements Runnable {
  final InstallCallback installCallback;

  InstallFailRunnable(InstallCallback installCallback) {
    this.installCallback = installCallback;
  }

  @Override
  public void run() {
    DialogManager.dismissLoadingDialog();
    // Without this repost entry, the sensor change cached by SensorInstallCallback would have no
    // queued save after the offline failure.
    CacheMemoryHelper.storeInCarRepost(installCallback.inCar);
    BleUtils.updateSensor(installCallback.sensor.getBda(), true);
    MainTyresFragment.refreshSensors(false);
    MainTyresFragment.updateSensorViews(installCallback.sensor);
    DialogManager.showInfoWarningDialog(
        installCallback.sensorInstallCallback.sensorScanCallback.outer.outer.activity,
        installCallback.sensorInstallCallback.sensorScanCallback.outer.outer.activity.getString(
            R.string.label_done),
        installCallback.sensorInstallCallback.sensorScanCallback.outer.outer.activity.getString(
            R.string.message_sensor_install_complete),
        new InstallFailDismissListener(this));
  }
}
