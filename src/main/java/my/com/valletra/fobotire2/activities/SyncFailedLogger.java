package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import android.util.Log;

class SyncFailedLogger implements Runnable {
    final SyncFailureCallback failure;
    final String error;

    SyncFailedLogger(SyncFailureCallback failure, String error) {
        this.failure = failure;
        this.error = error;
    }

    @Override
    public void run() {
        // The loading dialog closes before the error is logged under the tag "Sync Failed" and the
        // enable dialog is shown again with the error as its title.
        DialogManager.dismissLoadingDialog();
        Log.e("Sync Failed", error);
        SensorSyncClickListener clickListener = this.failure.requestRunnable.sync.clickListener;
        clickListener.activity.confirmSignalPlusOn(this.error, clickListener.index, clickListener.map, true);
    }
}
