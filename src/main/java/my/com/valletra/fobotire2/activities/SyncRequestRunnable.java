/*
 * Starts the sync scan once the wait dialog is up. It looks up the Sensor at the slot index in the
 * shared map, reads its MAC id via getBda, and calls scanNearestSensor with found, progress and
 * failure listeners.
 */
package my.com.valletra.fobotire2.activities;

import app.document.InstallationHelper;

import my.com.valletra.fobotire2.models.Sensor;

class SyncRequestRunnable implements Runnable {
    final SyncStartRunnable sync;

    SyncRequestRunnable(SyncStartRunnable sync) {
        this.sync = sync;
    }

    @Override
    public void run() {
        Sensor sensorObject = (Sensor) sync.clickListener.map.get(sync.clickListener.index);
        String sensorMacId = sensorObject.getBda();
        // Passes true where RetrySyncRequestRunnable passes false.
        InstallationHelper.scanNearestSensor(sync.clickListener.activity, sensorMacId, sync.clickListener.index, sensorObject, true, new SensorSignalListener(this), new SyncProgressListener(this), new SyncFailureCallback(this));
    }
}
