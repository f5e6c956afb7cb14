/*
 * Runs on the UI thread after the connectivity check. It closes the loading dialog, then either
 * carries the removal on to the fragment or shows a no-internet warning.
 */
package app.pager;

import app.document.DialogManager;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

class ConnectivityRunnable implements Runnable {
    final ConnectivityCallback outer;
    final boolean connected;
    ConnectivityRunnable(ConnectivityCallback outer, boolean connected) {
        this.outer = outer;
        this.connected = connected;
    }
    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        // A true result goes on to the fragment; false shows the warning and ends the flow there.
        if (connected) {
            // isSharee picks the path: a sharee goes to confirmUnlinkSharee and anyone else to
            // checkDeleteVehicle, both with the same two ids.
            if (outer.isSharee) {
                outer.fragment.confirmUnlinkSharee(outer.vehicleId, outer.userId);
            } else {
                outer.fragment.checkDeleteVehicle(outer.vehicleId, outer.userId);
            }
        } else {
            // The warning gets a null listener, so nothing runs after it is closed.
            DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(),
                    FoboApplication.instance.getString(R.string.general_no_internet_text),
                    FoboApplication.instance.getString(R.string.general_go_wrong_text2),
                    null
            );
        }
    }
}
