/*
 * Carries one progress report from ProgressCallback onto the UI thread and passes its progress and
 * total unchanged to the loading dialog.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

class UpdateSensorUiRunnable implements Runnable {
    final ProgressCallback progressCallback;
    final int progress;
    final int total;

    UpdateSensorUiRunnable(ProgressCallback progressCallback, int progress, int total) {
        this.progressCallback = progressCallback;
        this.progress = progress;
        this.total = total;
    }

    @Override
    public void run() {
        DialogManager.updateLoadingProgress(progress, total);
    }
}
