/*
 * Runs on the UI thread after a connection and moves the installer's progress to 20 of 100,
 * skipping the update when no progress listener was supplied.
 */
package app.document;

import android.util.Log;

class InCarConnectedRunnable implements Runnable {
    final ConnectedUiRunnable connectedUiRunnable;

    InCarConnectedRunnable(ConnectedUiRunnable connectedUiRunnable) {
        this.connectedUiRunnable = connectedUiRunnable;
    }

    @Override
    public void run() {
        Log.e("InstallationHelper", "InCarInstallationGattCallback: onConnected");
        // The listener is looked up when this runs, not when the connection was reported.
        InstallationHelper.ProgressListener progressListener = this.connectedUiRunnable.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.progressListener;
        if (progressListener != null) {
            progressListener.onProgress(20, 100);
        }
    }
}
