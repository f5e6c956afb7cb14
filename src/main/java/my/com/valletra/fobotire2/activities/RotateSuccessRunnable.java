/*
 * Logs out on the UI thread after RotateCallback.onUnauthorized. It closes the loading dialog,
 * resets BleUtils, and stops GPS and location updates. It then calls logout on the current
 * activity cast to FoboBaseActivity; the cast throws if that activity is of another type.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.LocationHelper;
import app.document.MileageHelper;

import my.com.valletra.fobotire2.FoboApplication;

class RotateSuccessRunnable implements Runnable {
  final RotateCallback rotateCallback;

  RotateSuccessRunnable(RotateCallback rotateCallback) {
    this.rotateCallback = rotateCallback;
  }

  @Override
  public void run() {
    DialogManager.dismissLoadingDialog();
    BleUtils.reset();
    MileageHelper.stopGps();
    LocationHelper.stopLocationUpdates();
    ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
  }
}
