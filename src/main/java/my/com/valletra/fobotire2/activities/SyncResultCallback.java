/*
 * Forwards the scan-and-sync outcome, a pending flag and a battery hex string, to
 * SyncSuccessRunnable on the activity's UI thread.
 */
package my.com.valletra.fobotire2.activities;

import app.document.InstallationHelper;

import my.com.valletra.fobotire2.models.InCar;

class SyncResultCallback implements InstallationHelper.BooleanCallback {
    final InstallIncarActivity activity;
    final InCar car;

    SyncResultCallback(InstallIncarActivity activity, InCar car) {
        this.activity = activity;
        this.car = car;
    }

    public void onResult(final Boolean isPendingSync, final String batteryData) {
        activity.runOnUiThread(new SyncSuccessRunnable(this, isPendingSync, batteryData));
    }
}
