/*
 * Sets the loading dialog to 80 of 100 on the UI thread; SensorSyncCallback posts it when the
 * pairing link is ready.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

class ProgressTo80 implements Runnable {
    final SensorSyncCallback callback;

    ProgressTo80(SensorSyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogManager.updateLoadingProgress(80, 100);
    }
}
