/*
 * Runs on the UI thread. It turns signal-plus off on the found sensor, advances its last-seen
 * timestamp by one (for example 1000 becomes 1001) and saves it; RetrySyncUpdateCallback then
 * routes the save outcome to the matching dialog.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;

import my.com.valletra.fobotire2.models.Sensor;

class RetrySyncSensorUpdateRunnable implements Runnable {
    final RetrySyncResultCallback resultCallback;
    final Sensor sensor;

    RetrySyncSensorUpdateRunnable(RetrySyncResultCallback resultCallback, Sensor sensor) {
        this.resultCallback = resultCallback;
        this.sensor = sensor;
    }

    @Override
    public void run() {
        sensor.setSignalPlus(false);
        sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() + 1);
        DocumentHelper.saveSensorDocument(sensor, false, new RetrySyncUpdateCallback(this));
    }
}
