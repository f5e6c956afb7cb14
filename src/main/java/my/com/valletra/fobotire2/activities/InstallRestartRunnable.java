/*
 * Runs on the UI thread when the in-car save asks for a retry. It resets BleUtils, stops GPS
 * through MileageHelper and logs out through the current activity. That activity is cast to
 * FoboBaseActivity.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.MileageHelper;

import my.com.valletra.fobotire2.FoboApplication;

class InstallRestartRunnable implements Runnable {
  final InstallCallback installCallback;

  InstallRestartRunnable(InstallCallback installCallback) {
    this.installCallback = installCallback;
  }

  @Override
  public void run() {
    BleUtils.reset();
    MileageHelper.stopGps();
    ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
  }
}
