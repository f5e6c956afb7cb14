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
        // failure screen is shown.
        DialogManager.dismissLoadingDialog();
        Log.e("Sync Failed", error);
        SensorSyncClickListener clickListener = this.failure.request.sync.clickListener;
        clickListener.activity.showSyncFailure(this.error, clickListener.rearData, clickListener.frontData, true);
    }
}
