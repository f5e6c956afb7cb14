/*
 * Forwards scan progress counts from InstallationHelper to RetrySyncProgressRunnable through
 * runOnUiThread, so loading-dialog updates always happen on the UI thread.
 */
package my.com.valletra.fobotire2.activities;

import app.document.InstallationHelper;

class RetrySyncProgressCallback implements InstallationHelper.ProgressListener {
    final RetrySyncRequestRunnable requestRunnable;

    RetrySyncProgressCallback(RetrySyncRequestRunnable requestRunnable) {
        this.requestRunnable = requestRunnable;
    }

    @Override
    public void onProgress(int current, int total) {
        requestRunnable.startRunnable.clickListener.activity.runOnUiThread(new RetrySyncProgressRunnable(this, current, total));
    }
}
