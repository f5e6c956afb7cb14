/*
 * Receives a boolean result from an ApiClient check and passes it to ConnectivityRunnable on the
 * current activity's UI thread. The runnable also gets the sharee flag and the vehicle and user
 * ids this callback was built with.
 */
package app.pager;

import app.document.ApiClient;

import my.com.valletra.fobotire2.FoboApplication;

class ConnectivityCallback implements ApiClient.VersionCallback {
    final PagerListFragment fragment;
    final boolean isSharee;
    final String vehicleId;
    final String userId;
    ConnectivityCallback(PagerListFragment fragment, boolean isSharee, String vehicleId, String userId) {
        this.fragment = fragment;
        this.isSharee = isSharee;
        this.vehicleId = vehicleId;
        this.userId = userId;
    }
    @Override
    public void onResult(boolean connected) {
        // With no current activity the result is dropped, so no dialog and no follow-up step runs.
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new ConnectivityRunnable(this, connected));
        }
    }
}
