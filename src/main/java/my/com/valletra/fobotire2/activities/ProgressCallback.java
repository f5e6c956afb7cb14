/*
 * Relays preamble-scan progress counts from InstallationHelper to the UI thread, where
 * UpdateSensorUiRunnable pushes them into the loading dialog.
 */
package my.com.valletra.fobotire2.activities;

import app.document.InstallationHelper;

class ProgressCallback implements InstallationHelper.ProgressListener {
    final ReleaseCheckCallback releaseCheckCallback;

    ProgressCallback(ReleaseCheckCallback releaseCheckCallback) {
        this.releaseCheckCallback = releaseCheckCallback;
    }

    @Override
    public void onProgress(int progress, int total) {
        releaseCheckCallback.releaseClickListener.activity.runOnUiThread(new UpdateSensorUiRunnable(this, progress, total));
    }
}
