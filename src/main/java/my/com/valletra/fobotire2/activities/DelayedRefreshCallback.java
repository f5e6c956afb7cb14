/*
 * Once the car list has been reloaded, waits 1.5 seconds and then runs CheckAlertTypesRunnable.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;

import android.os.Handler;

class DelayedRefreshCallback implements DocumentHelper.DoneCallback {
    final RotateSensorRunnable rotateSensorRunnable;

    DelayedRefreshCallback(RotateSensorRunnable rotateSensorRunnable) {
        this.rotateSensorRunnable = rotateSensorRunnable;
    }

    @Override
    public void onDone() {
        // The no-argument Handler posts to the Looper of the thread that calls onDone.
        new Handler().postDelayed(new CheckAlertTypesRunnable(this), 1500L);
    }
}
