/*
 * Runs on the UI thread when the car save reports onRetry. It closes the loading dialog and stops
 * scanning, MileageHelper's GPS and location updates. It then logs out through the current
 * activity, which the cast requires to be a FoboBaseActivity.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.LocationHelper;
import app.document.MileageHelper;

import my.com.valletra.fobotire2.FoboApplication;

class RefreshMainScreenRunnable implements Runnable {
    final DeleteSensorCallback deleteSensorCallback;

    RefreshMainScreenRunnable(DeleteSensorCallback deleteSensorCallback) {
        this.deleteSensorCallback = deleteSensorCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        BleUtils.stopScan();
        MileageHelper.stopGps();
        LocationHelper.stopLocationUpdates();
        ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
    }
}
