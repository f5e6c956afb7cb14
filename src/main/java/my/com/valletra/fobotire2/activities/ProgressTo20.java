/*
 * Sets the loading dialog to 20 of 100 on the UI thread; SensorSyncCallback posts it when the
 * pairing link connects.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

class ProgressTo20 implements Runnable {
    final SensorSyncCallback callback;

    ProgressTo20(SensorSyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogManager.updateLoadingProgress(20, 100);
    }
}
