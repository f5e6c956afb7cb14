/*
 * Closes the loading dialog, then after 500 ms runs a DelayedCheckTask on the current thread's
 * Looper; that task reads the SensorSyncListener held here.
 */
package my.com.valletra.fobotire2.activities;

import android.os.Handler;

import app.document.DialogManager;

class DelayedCheckRunnable implements Runnable {
    final SensorSyncListener sensorSyncListener;

    DelayedCheckRunnable(SensorSyncListener sensorSyncListener) {
        this.sensorSyncListener = sensorSyncListener;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        new Handler().postDelayed(new DelayedCheckTask(this), 500);
    }
}
