/*
 * Receives the result of an ApiClient check made before a vehicle is removed. On success it asks
 * DocumentHelper to release the vehicle and hands itself to DeleteVehicleCallback, which reads its
 * fields. On failure it ends the flow with a warning.
 */
package app.pager;

import app.document.ApiClient;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.DocumentHelper;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;

class DeleteConfirmCallback implements ApiClient.VersionCallback {
    final PagerListFragment fragment;
    final InCar vehicle;
    final String vehicleId;
    /**
     * True when the caller started the fragment's timeoutTimer. Only then do the failure paths
     * here and the error and success paths of DeleteVehicleCallback cancel it.
     */
    final boolean cancelTimer;
    DeleteConfirmCallback(PagerListFragment fragment, InCar vehicle, String vehicleId, boolean cancelTimer) {
        this.fragment = fragment;
        this.vehicle = vehicle;
        this.vehicleId = vehicleId;
        this.cancelTimer = cancelTimer;
    }
    @Override
    public void onResult(boolean success) {
        if (success) {
            DocumentHelper.releaseInCar(this.vehicle, new DeleteVehicleCallback(this));
        } else {
            if (cancelTimer) {
                fragment.timeoutTimer.cancel();
            }
            // On failure the loading dialog closes, the no-internet warning appears and the scan
            // stops, in that order.
            DialogManager.dismissLoadingDialog();
            DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(),
                    FoboApplication.instance.getString(R.string.general_no_internet_text),
                    FoboApplication.instance.getString(R.string.general_go_wrong_text2),
                    null
            );
            BleUtils.stopScan();
        }
    }
}
