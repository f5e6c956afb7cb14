/*
 * Runs on the UI thread after an unauthorized release result. It resets BleUtils and stops GPS,
 * then logs out through the current activity, cast to FoboBaseActivity.
 */
package app.pager;

import app.document.BleUtils;
import app.document.MileageHelper;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;

class MainRefreshRunnable implements Runnable {
    final DeleteVehicleCallback outer;
    MainRefreshRunnable(DeleteVehicleCallback outer) { this.outer = outer; }
    @Override
    public void run() {
        BleUtils.reset();
        MileageHelper.stopGps();
        ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
    }
}
