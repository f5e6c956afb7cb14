/*
 * Logs the user out on the UI thread when the car save after a sensor removal calls onRetry. It
 * closes the loading dialog, stops BLE scanning, GPS mileage tracking and location updates, then
 * calls logout on the current activity.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.LocationHelper;
import app.document.MileageHelper;

import my.com.valletra.fobotire2.FoboApplication;

class SensorRemoveLogoutRunnable implements Runnable {
    final SensorRemoveSuccessCallback successCallback;

    SensorRemoveLogoutRunnable(SensorRemoveSuccessCallback successCallback) {
        this.successCallback = successCallback;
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
