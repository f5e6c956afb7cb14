/*
 * Receives a boolean result from InstallationHelper and passes it to VehicleRefreshRunnable on the
 * current activity's UI thread. The runnable also gets the fragment, id and vehicle this callback
 * was built with.
 */
package app.pager;

import app.document.InstallationHelper;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.InCar;

class VehicleRefreshCallback implements InstallationHelper.BooleanCallback {
    final PagerListFragment fragment;
    final String vehicleId;
    final InCar vehicle;
    VehicleRefreshCallback(PagerListFragment fragment, String vehicleId, InCar vehicle) {
        this.fragment = fragment;
        this.vehicleId = vehicleId;
        this.vehicle = vehicle;
    }
    @Override
    public void onResult(Boolean success, String message) {
        // With no current activity the result is dropped and no further step runs.
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new VehicleRefreshRunnable(this, success));
        }
    }
}
