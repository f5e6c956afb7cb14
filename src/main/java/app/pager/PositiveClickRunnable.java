/*
 * Shows the loading dialog first so that it is up while confirmDeleteVehicle runs. That call gets
 * the vehicle, id and name kept by PositiveClickListener.
 */
package app.pager;

import app.document.DialogManager;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

class PositiveClickRunnable implements Runnable {
    final PositiveClickListener outer;
    PositiveClickRunnable(PositiveClickListener outer) { this.outer = outer; }
    @Override
    public void run() {
        DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(),
                FoboApplication.instance.getString(R.string.authorize_dialog_title),
                FoboApplication.instance.getString(R.string.app_loading_please_wait)
        );
        outer.fragment.confirmDeleteVehicle(outer.vehicle, outer.vehicleId, outer.vehicleName);
    }
}
