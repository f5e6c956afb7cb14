/*
 * Receives a boolean check result from InstallationHelper and posts it to the main looper through
 * VehicleCheckRunnable. Unlike the callbacks that use runOnUiThread, this one does not need a
 * current activity.
 */
package app.pager;

import android.os.Handler;
import android.os.Looper;

import app.document.InstallationHelper;

import my.com.valletra.fobotire2.models.InCar;

class VehicleCheckCallback implements InstallationHelper.BooleanCallback {
    final PagerListFragment fragment;
    final String vehicleId;
    final InCar vehicle;
    VehicleCheckCallback(PagerListFragment fragment, String vehicleId, InCar vehicle) {
        this.fragment = fragment;
        this.vehicleId = vehicleId;
        this.vehicle = vehicle;
    }
    @Override
    public void onResult(Boolean success, String message) {
        // Only success goes to the runnable; it alone decides the next step.
        new Handler(Looper.getMainLooper()).post(new VehicleCheckRunnable(this, success));
    }
}
