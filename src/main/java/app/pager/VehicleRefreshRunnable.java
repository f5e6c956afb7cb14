package app.pager;

import app.document.BleUtils;
import app.document.DialogManager;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

/**
 * Acts on the result on the UI thread, in the same way as VehicleCheckRunnable.
 */
class VehicleRefreshRunnable implements Runnable {
    final VehicleRefreshCallback outer;
    final Boolean success;
    VehicleRefreshRunnable(VehicleRefreshCallback outer, Boolean success) {
        this.outer = outer;
        this.success = success;
    }
    @Override
    public void run() {
        // A true result ends the flow: the loading dialog closes, the generic error text is shown
        // and the scan stops. A false result leaves the loading dialog open and goes on to
        // deleteVehicleSensors with the stored id, the vehicle and false.
        if (success) {
            DialogManager.dismissLoadingDialog();
            DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(),
                    FoboApplication.instance.getString(R.string.dialog_alert_title),
                    FoboApplication.instance.getString(R.string.general_go_wrong_text2),
                    null
            );
            BleUtils.stopScan();
        } else {
            outer.fragment.deleteVehicleSensors(outer.vehicleId, outer.vehicle, false);
        }
    }
}
