/*
 * Logs the user out on the UI thread when the sensor save during a removal is unauthorized. It
 * closes the loading dialog, stops BLE scanning, GPS mileage tracking and location updates, then
 * calls logout on the current activity cast to FoboBaseActivity.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.LocationHelper;
import app.document.MileageHelper;

import my.com.valletra.fobotire2.FoboApplication;

class SensorRemoveRelogRunnable implements Runnable {
    final SensorRemoveResultCallback resultCallback;

    SensorRemoveRelogRunnable(SensorRemoveResultCallback resultCallback) {
        this.resultCallback = resultCallback;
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
