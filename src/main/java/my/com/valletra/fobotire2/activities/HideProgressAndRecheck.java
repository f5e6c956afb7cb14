/*
 * Runs on the UI thread when the pairing link reports it is not connected. It closes the loading
 * dialog and posts RecheckSensorsAfterDelay 500 ms later. The no-argument Handler binds to the
 * current thread's looper, which is the UI thread here.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import android.os.Handler;

class HideProgressAndRecheck implements Runnable {
    final SensorSyncCallback callback;

    HideProgressAndRecheck(SensorSyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        Handler handler = new Handler();
        handler.postDelayed(new RecheckSensorsAfterDelay(this), 500L);
    }
}
