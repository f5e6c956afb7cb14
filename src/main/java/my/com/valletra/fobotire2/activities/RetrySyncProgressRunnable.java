/*
 * Carries one progress snapshot, current out of total, captured when the callback fired. On the UI
 * thread it passes this to DialogManager.updateLoadingProgress, for example 3 of 10.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

class RetrySyncProgressRunnable implements Runnable {
    final RetrySyncProgressCallback progressCallback;
    final int current;
    final int total;

    RetrySyncProgressRunnable(RetrySyncProgressCallback progressCallback, int current, int total) {
        this.progressCallback = progressCallback;
        this.current = current;
        this.total = total;
    }

    @Override
    public void run() {
        DialogManager.updateLoadingProgress(current, total);
    }
}
