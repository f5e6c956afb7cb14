/*
 * Marks the synced sensor as signal plus off and saves it through DocumentHelper.updateSensor.
 * DisableSignalPlusListener receives the outcome.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;
import my.com.valletra.fobotire2.models.Sensor;

class DisableSignalPlusUpdateRunnable implements Runnable {

    final DisableSignalPlusSyncCallback syncCallback;

    final Sensor sensor;

    DisableSignalPlusUpdateRunnable(DisableSignalPlusSyncCallback syncCallback, Sensor sensor) {
        this.syncCallback = syncCallback;
        this.sensor = sensor;
    }

    @Override
    public void run() {
        sensor.setSignalPlus(false);
        // The stored last-seen timestamp goes up by exactly one before the save, so 1000 becomes
        // 1001.
        sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() + 1);
        DocumentHelper.updateSensor(sensor, false, new DisableSignalPlusListener(this));
    }
}
