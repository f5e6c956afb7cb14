/*
 * Confirm-button handler for the pending "FT2" removal dialog. It reopens the loading dialog that
 * DeleteClickListener closed before asking, then starts the sensor sync with that listener's
 * vehicle and id.
 */
package app.pager;

import app.document.DialogManager;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

class DeleteOkListener implements DialogInterface.OnClickListener {
    final DeleteClickListener outer;
    DeleteOkListener(DeleteClickListener outer) { this.outer = outer; }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(),
                FoboApplication.instance.getString(R.string.authorize_dialog_title),
                FoboApplication.instance.getString(R.string.app_loading_please_wait)
        );
        outer.fragment.syncSensorsWithVehicle(outer.vehicleId, outer.vehicle);
    }
}
