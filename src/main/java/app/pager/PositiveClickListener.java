/*
 * Positive-button handler of a dialog about one vehicle. It keeps the fragment, vehicle, id and
 * name, and posts PositiveClickRunnable to the current activity's UI thread. That runnable shows a
 * loading dialog and calls confirmDeleteVehicle.
 */
package app.pager;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.InCar;

class PositiveClickListener implements DialogInterface.OnClickListener {
    final PagerListFragment fragment;
    final InCar vehicle;
    final String vehicleId;
    final String vehicleName;
    PositiveClickListener(PagerListFragment fragment, InCar vehicle, String vehicleId, String vehicleName) {
        this.fragment = fragment;
        this.vehicle = vehicle;
        this.vehicleId = vehicleId;
        this.vehicleName = vehicleName;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no current activity the click does nothing.
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new PositiveClickRunnable(this));
        }
    }
}
