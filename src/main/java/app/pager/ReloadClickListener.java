/*
 * Dialog click handler that asks the fragment to delete the vehicle with the stored id. It does
 * this through ReloadRunnable on the current activity's UI thread; with no current activity the
 * click does nothing.
 */
package app.pager;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.FoboApplication;

class ReloadClickListener implements DialogInterface.OnClickListener {
    final PagerListFragment fragment;
    final String vehicleId;
    ReloadClickListener(PagerListFragment fragment, String vehicleId) {
        this.fragment = fragment;
        this.vehicleId = vehicleId;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new ReloadRunnable(this));
        }
    }
}
