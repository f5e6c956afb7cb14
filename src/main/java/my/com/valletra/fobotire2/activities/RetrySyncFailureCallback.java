/*
 * Receives the failure result of the retry-sync scan and hands the error text to
 * RetrySyncFailureRunnable on the activity's UI thread; the other five arguments are ignored.
 */
package my.com.valletra.fobotire2.activities;

import app.document.InstallationHelper;

class RetrySyncFailureCallback implements InstallationHelper.ResultCallback {
    final RetrySyncRequestRunnable requestRunnable;

    RetrySyncFailureCallback(RetrySyncRequestRunnable requestRunnable) {
        this.requestRunnable = requestRunnable;
    }

    @Override
    public void onResult(final String error, String sensor, String lastSeen, String bda, String p, String u) {
        requestRunnable.startRunnable.clickListener.activity.runOnUiThread(new RetrySyncFailureRunnable(this, error));
    }
}
