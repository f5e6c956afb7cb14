/*
 * Receives the failure result of the sync scan and posts SyncFailedLogger with the error text to
 * the activity's UI thread; the other result arguments are unused.
 */
package my.com.valletra.fobotire2.activities;

import app.document.InstallationHelper;

class SyncFailureCallback implements InstallationHelper.ResultCallback {
    final SyncRequestRunnable requestRunnable;

    SyncFailureCallback(SyncRequestRunnable requestRunnable) {
        this.requestRunnable = requestRunnable;
    }

    @Override
    public void onResult(final String error, String sensor, String lastSeen, String bda, String p, String u) {
        requestRunnable.sync.clickListener.activity.runOnUiThread(new SyncFailedLogger(this, error));
    }
}
