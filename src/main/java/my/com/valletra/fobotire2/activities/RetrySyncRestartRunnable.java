/*
 * Handles an unauthorized response when saving a retried sensor. On the UI thread it closes the
 * loading dialog, stops BLE scanning and GPS mileage tracking, then logs out through the current
 * activity cast to FoboBaseActivity.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.MileageHelper;

import my.com.valletra.fobotire2.FoboApplication;

class RetrySyncRestartRunnable implements Runnable {
    final RetrySyncUpdateCallback updateCallback;

    RetrySyncRestartRunnable(RetrySyncUpdateCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        BleUtils.stopScan();
        MileageHelper.stopGps();
        ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
    }
}
