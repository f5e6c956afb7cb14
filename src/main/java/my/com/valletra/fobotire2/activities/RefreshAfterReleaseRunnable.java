/*
 * Runs on the UI thread after an unauthorized reply to a direct release. It closes the loading
 * dialog and stops scanning, MileageHelper's GPS and location updates. It then logs out through
 * the current activity, which must be a FoboBaseActivity for the cast to succeed.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.LocationHelper;
import app.document.MileageHelper;

import my.com.valletra.fobotire2.FoboApplication;

class RefreshAfterReleaseRunnable implements Runnable {
    final SpareTireCleanupCallback spareTireCleanupCallback;

    RefreshAfterReleaseRunnable(SpareTireCleanupCallback spareTireCleanupCallback) {
        this.spareTireCleanupCallback = spareTireCleanupCallback;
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
