/*
 * Carries one progress report from the installation helper onto the UI thread. There it sets the
 * loading dialog to progress out of max, both passed through unchanged.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

class ProgressUpdate implements Runnable {
    final SyncProgressListener listener;
    final int progress;
    final int max;

    ProgressUpdate(SyncProgressListener listener, int progress, int max) {
        this.listener = listener;
        this.progress = progress;
        this.max = max;
    }

    @Override
    public void run() {
        DialogManager.updateLoadingProgress(progress, max);
    }
}
