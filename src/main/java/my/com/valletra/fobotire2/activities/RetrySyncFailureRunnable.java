/*
 * Ends a failed retry sync on the UI thread. It closes the loading dialog, logs the error, then
 * passes the error with the slot index and sensor map to the activity's confirmSignalPlusOff.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import android.util.Log;

class RetrySyncFailureRunnable implements Runnable {
    final RetrySyncFailureCallback failureCallback;
    final String message;

    RetrySyncFailureRunnable(RetrySyncFailureCallback failureCallback, String message) {
        this.failureCallback = failureCallback;
        this.message = message;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        Log.e("Sync Failed", message);
        // The index and map are the ones stored in the SensorRetrySyncClickListener at the head of
        // the chain.
        failureCallback.requestRunnable.startRunnable.clickListener.activity.confirmSignalPlusOff(message, failureCallback.requestRunnable.startRunnable.clickListener.index, failureCallback.requestRunnable.startRunnable.clickListener.map, true);
    }
}
