/*
 * After a rotation succeeds, triggers a repost check and reloads the car list;
 * DelayedRefreshCallback then schedules the alert-type recheck.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;

import android.util.Log;

class RotateSensorRunnable implements Runnable {
    final RotateCallback rotateCallback;

    RotateSensorRunnable(RotateCallback rotateCallback) {
        this.rotateCallback = rotateCallback;
    }

    @Override
    public void run() {
        Log.e("SensorActivity", "rotateSensor: onSuccess: ");
        DocumentHelper.checkRepostData();
        DocumentHelper.getInCarList(new DelayedRefreshCallback(this));
    }
}
