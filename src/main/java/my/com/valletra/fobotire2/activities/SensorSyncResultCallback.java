/*
 * Receives the result of saving the signal-plus sensor document and posts one matching dialog
 * runnable to the activity's UI thread. Each runnable reaches the activity and the target sensor
 * back through this object's updater field.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.DocumentHelper;

import my.com.valletra.fobotire2.FoboApplication;

class SensorSyncResultCallback implements DocumentHelper.ResultCallback {
    final SensorSignalUpdater updater;

    SensorSyncResultCallback(SensorSignalUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onError(String errMsg) {
        updater.listener.request.sync.clickListener.activity.runOnUiThread(new SyncErrorDialog(this));
    }

    @Override
    public void onUnauthorized() {
        // An unauthorized result goes to SyncTimeoutDialog, which shows the same failed warning as
        // the no-internet path.
        updater.listener.request.sync.clickListener.activity.runOnUiThread(new SyncTimeoutDialog(this));
    }

    @Override
    public void onNoInternetConnection() {
        FoboApplication.instance.getString(R.string.error_no_internet_connection);
        updater.listener.request.sync.clickListener.activity.runOnUiThread(new NoInternetSyncDialog(this));
    }

    @Override
    public void onSuccess() {
        updater.listener.request.sync.clickListener.activity.runOnUiThread(new SyncSuccessDialog(this));
    }
}
