/*
 * Runs on the UI thread after the in-car save reports progress. It closes the loading dialog,
 * marks the sensor updated by its bda and refreshes the tyre views. It then shows the done and
 * install-complete dialog.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.pager.MainTyresFragment;

import my.com.valletra.fobotire2.R;

class InstallSuccessRunnable implements Runnable {
  final InstallCallback installCallback;

  InstallSuccessRunnable(InstallCallback installCallback) {
    this.installCallback = installCallback;
  }

  @Override
  public void run() {
    DialogManager.dismissLoadingDialog();
    // Unlike the error and no-connection runnables, no repost is queued here.
    BleUtils.updateSensor(installCallback.sensor.getBda(), true);
    MainTyresFragment.refreshSensors(false);
    MainTyresFragment.updateSensorViews(installCallback.sensor);
    DialogManager.showInfoWarningDialog(
        installCallback.sensorInstallCallback.sensorScanCallback.outer.outer.activity,
        installCallback.sensorInstallCallback.sensorScanCallback.outer.outer.activity.getString(
            R.string.label_done),
        installCallback.sensorInstallCallback.sensorScanCallback.outer.outer.activity.getString(
            R.string.message_sensor_install_complete),
        new InstallAckDismissListener(this));
  }
}
