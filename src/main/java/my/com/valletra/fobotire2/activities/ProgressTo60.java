/*
 * Sets the loading dialog to 60 of 100 on the UI thread; SensorSyncCallback posts it when the
 * device reports it is paired.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

class ProgressTo60 implements Runnable {
    final SensorSyncCallback callback;

    ProgressTo60(SensorSyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogManager.updateLoadingProgress(60, 100);
    }
}
