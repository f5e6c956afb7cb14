/*
 * Marks the synced sensor as signal plus on and saves it through DocumentHelper.updateSensor.
 * EnableSignalPlusListener receives the outcome.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;
import my.com.valletra.fobotire2.models.Sensor;

class EnableSignalPlusUpdateRunnable implements Runnable {

    final EnableSignalPlusSyncCallback syncCallback;

    final Sensor sensor;

    EnableSignalPlusUpdateRunnable(EnableSignalPlusSyncCallback syncCallback, Sensor sensor) {
        this.syncCallback = syncCallback;
        this.sensor = sensor;
    }

    @Override
    public void run() {
        sensor.setSignalPlus(true);
        // The stored last-seen timestamp goes up by exactly one before the save, so 1000 becomes
        // 1001.
        sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() + 1);
        DocumentHelper.updateSensor(sensor, false, new EnableSignalPlusListener(this));
    }
}
