/*
 * Handles the delete confirmation for one vehicle. It shows a loading dialog and resets BleUtils,
 * then uses the incar type and the pending flag to decide between asking the user again and
 * starting the sensor sync at once. Each second-question dialog gets a listener that wraps this
 * object. That listener later reads this object's fragment, vehicle and id to call
 * syncSensorsWithVehicle.
 */
package app.pager;

import app.document.BleUtils;
import app.document.DialogManager;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;

class DeleteClickListener implements DialogInterface.OnClickListener {
    final PagerListFragment fragment;
    final InCar vehicle;
    final String vehicleId;
    DeleteClickListener(PagerListFragment fragment, InCar vehicle, String vehicleId) {
        this.fragment = fragment;
        this.vehicle = vehicle;
        this.vehicleId = vehicleId;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        // The loading dialog opens before the reset. Every branch except the last closes it again
        // before asking its question.
        DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(),
                FoboApplication.instance.getString(R.string.authorize_dialog_title),
                FoboApplication.instance.getString(R.string.app_loading_please_wait)
        );

        BleUtils.reset();

        // The checks run top to bottom and the first match wins. A pending "FT2" is tested first,
        // then any "FT" or "FT+" whether pending or not, then a pending "P2". A non-pending "FT2"
        // or "P2", or any other type, falls through to the direct sync.
        if (vehicle.getIsPending() && vehicle.getIncarType().equals("FT2")) {
            DialogManager.dismissLoadingDialog();
            // DeleteOkListener reopens the loading dialog before it syncs. The cancel button has
            // no listener, so cancelling ends the flow.
            DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(),
                    FoboApplication.instance.getString(R.string.conn_instructions_title),
                    FoboApplication.instance.getString(R.string.general_ft2_removal_msg),
                    FoboApplication.instance.getString(R.string.opt_stop_scanning_message),
                    FoboApplication.instance.getString(R.string.app_cancel_button),
                    new DeleteOkListener(this),
                    null
            );
        } else if (vehicle.getIncarType().equals("FT")
                || vehicle.getIncarType().equals("FT+")) {
            // The same pattern as the "FT2" case, but with the remove-wait texts and
            // DeleteProceedListener on the proceed button.
            DialogManager.dismissLoadingDialog();
            DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(),
                    FoboApplication.instance.getString(R.string.general_remove_wait_title),
                    FoboApplication.instance.getString(R.string.general_remove_wait_msg),
                    FoboApplication.instance.getString(R.string.proceed_button),
                    FoboApplication.instance.getString(R.string.app_cancel_button),
                    new DeleteProceedListener(this),
                    null
            );
        } else if (vehicle.getIsPending() && vehicle.getIncarType().equals("P2")) {
            // Same texts as the "FT" case, but DeleteSkipListener starts the sync without
            // reopening the loading dialog.
            DialogManager.dismissLoadingDialog();
            DialogManager.showConfirmDialog(FoboApplication.instance.getCurrentActivity(),
                    FoboApplication.instance.getString(R.string.general_remove_wait_title),
                    FoboApplication.instance.getString(R.string.general_remove_wait_msg),
                    FoboApplication.instance.getString(R.string.proceed_button),
                    FoboApplication.instance.getString(R.string.app_cancel_button),
                    new DeleteSkipListener(this),
                    null
            );
        } else {
            // No question is asked here, and the loading dialog from above stays open while the
            // sync runs.
            fragment.syncSensorsWithVehicle(vehicleId, vehicle);
        }
    }
}
