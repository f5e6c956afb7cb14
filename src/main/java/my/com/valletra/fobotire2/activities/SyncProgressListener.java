/*
 * Forwards each progress report from the installation helper to the activity's UI thread, wrapped
 * in a ProgressUpdate that sets the loading dialog.
 */
package my.com.valletra.fobotire2.activities;

import app.document.InstallationHelper;

class SyncProgressListener implements InstallationHelper.ProgressListener {
    final SyncRequestRunnable request;

    SyncProgressListener(SyncRequestRunnable request) {
        this.request = request;
    }

    @Override
    public void onProgress(int progress, int max) {
        request.sync.clickListener.activity.runOnUiThread(new ProgressUpdate(this, progress, max));
    }
}
