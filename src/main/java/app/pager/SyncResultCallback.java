/*
 * Receives a sensor sync result from InstallationHelper and closes the loading dialog at once. It
 * then hands only the message to SyncResultRunnable on the current activity's UI thread.
 */
package app.pager;

import app.document.DialogManager;
import app.document.InstallationHelper;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.InCar;

class SyncResultCallback implements InstallationHelper.ResultCallback {

    final PagerListFragment fragment;
    final String vehicleId;
    final InCar vehicle;
    SyncResultCallback(PagerListFragment fragment, String vehicleId, InCar vehicle) {
        this.fragment = fragment;
        this.vehicleId = vehicleId;
        this.vehicle = vehicle;
    }

    @Override
    public void onResult(String message, String value1, String value2, String value3, String value4, String value5) {
        DialogManager.dismissLoadingDialog();
        // The loading dialog closes even when no activity is current; in that case the message is
        // dropped and no dialog follows.
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new SyncResultRunnable(this, message));
        }
    }
}
