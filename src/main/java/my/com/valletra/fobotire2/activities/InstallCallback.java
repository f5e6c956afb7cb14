/*
 * Receives the outcome of saving the in-car document after a sensor was found, and hands each
 * outcome to a Runnable. Dialog and view work therefore runs through runOnUiThread. The sensor and
 * inCar fields are kept only so those runnables can read them.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

class InstallCallback implements DocumentHelper.InCarSaveListener {
  final SensorInstallCallback sensorInstallCallback;
  final Sensor sensor;
  final InCar inCar;

  InstallCallback(SensorInstallCallback sensorInstallCallback, Sensor sensor, InCar inCar) {
    this.sensorInstallCallback = sensorInstallCallback;
    this.sensor = sensor;
    this.inCar = inCar;
  }

  @Override
  public void onError(String errorText) {
    sensorInstallCallback.sensorScanCallback.outer.outer.activity.runOnUiThread(
        new InstallErrorRunnable(this));
  }

  @Override
  public void onRetry() {
    // The null check skips the logout when no activity is current, because InstallRestartRunnable
    // casts the current activity and calls it.
    if (FoboApplication.instance.getCurrentActivity() != null) {
      FoboApplication.instance.getCurrentActivity().runOnUiThread(new InstallRestartRunnable(this));
    }
  }

  @Override
  public void onProgress(String url) {
    // A progress report from the save is treated as success, so InstallSuccessRunnable runs and no
    // repost is queued.
    sensorInstallCallback.sensorScanCallback.outer.outer.activity.runOnUiThread(
        new InstallSuccessRunnable(this));
  }

  @Override
  public void onNoInternetConnection() {
    sensorInstallCallback.sensorScanCallback.outer.outer.activity.runOnUiThread(
        new InstallFailRunnable(this));
  }
}
