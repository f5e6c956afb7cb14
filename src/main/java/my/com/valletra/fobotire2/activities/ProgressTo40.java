/*
 * Sets the loading dialog to 40 of 100 on the UI thread; SensorSyncCallback posts it when
 * notifications are enabled.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

class ProgressTo40 implements Runnable {
    final SensorSyncCallback callback;

    ProgressTo40(SensorSyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogManager.updateLoadingProgress(40, 100);
    }
}
