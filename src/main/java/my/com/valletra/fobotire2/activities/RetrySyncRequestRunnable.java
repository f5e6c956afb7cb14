/*
 * Starts the retry scan for one sensor. It looks up the Sensor at the tapped index in the shared
 * map, takes its MAC id from getBda, and passes both to InstallationHelper.scanNearestSensor with
 * three callbacks bound back to this runnable.
 */
package my.com.valletra.fobotire2.activities;

import app.document.InstallationHelper;

import my.com.valletra.fobotire2.models.Sensor;

class RetrySyncRequestRunnable implements Runnable {
    final RetrySyncStartRunnable startRunnable;

    RetrySyncRequestRunnable(RetrySyncStartRunnable startRunnable) {
        this.startRunnable = startRunnable;
    }

    @Override
    public void run() {
        Sensor sensorObject = (Sensor) startRunnable.clickListener.map.get(startRunnable.clickListener.index);
        String sensorMacId = sensorObject.getBda();
        // The boolean is false here, while SyncRequestRunnable passes true.
        InstallationHelper.scanNearestSensor(startRunnable.clickListener.activity, sensorMacId, startRunnable.clickListener.index, sensorObject, false, new RetrySyncResultCallback(this), new RetrySyncProgressCallback(this), new RetrySyncFailureCallback(this));
    }
}
