/*
 * Retry-button handler for the dialog that SyncErrorHandler shows. It reopens the loading dialog,
 * which SyncErrorHandler closes when it starts, then runs the sensor sync again with the same
 * vehicle id and vehicle.
 */
package app.pager;

import app.document.DialogManager;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

class RetryClickListener implements DialogInterface.OnClickListener {
    final SyncErrorHandler outer;
    RetryClickListener(SyncErrorHandler outer) { this.outer = outer; }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(),
                FoboApplication.instance.getString(R.string.authorize_dialog_title),
                FoboApplication.instance.getString(R.string.app_loading_please_wait)
        );
        outer.fragment.syncSensorsWithVehicle( outer.vehicleId,  outer.vehicle);
    }
}
