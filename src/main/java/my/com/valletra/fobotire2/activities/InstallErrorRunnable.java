/*
 * Handles an in-car save error on the UI thread. It closes the loading dialog, queues the car for
 * a repost, marks the sensor updated and refreshes the tyre views. It then shows the same done and
 * complete dialog as the success path.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.pager.MainTyresFragment;

import my.com.valletra.fobotire2.R;

class InstallErrorRunnable implements Runnable {
  final InstallCallback installCallback;

  InstallErrorRunnable(InstallCallback installCallback) {
    this.installCallback = installCallback;
  }

  @Override
  public void run() {
    DialogManager.dismissLoadingDialog();
    // Queuing the repost is the one step that sets this apart from InstallSuccessRunnable. It
    // keeps the car that SensorInstallCallback already changed and cached.
    CacheMemoryHelper.storeInCarRepost(installCallback.inCar);
    BleUtils.updateSensor(installCallback.sensor.getBda(), true);
    MainTyresFragment.refreshSensors(false);
    // The sensor list is refreshed first, so the views are updated against the new list.
    MainTyresFragment.updateSensorViews(installCallback.sensor);
    DialogManager.showInfoWarningDialog(
        installCallback.sensorInstallCallback.sensorScanCallback.outer.outer.activity,
        installCallback.sensorInstallCallback.sensorScanCallback.outer.outer.activity.getString(
            R.string.label_done),
        installCallback.sensorInstallCallback.sensorScanCallback.outer.outer.activity.getString(
            R.string.message_sensor_install_complete),
        new InstallRetryDismissListener(this));
  }
}
