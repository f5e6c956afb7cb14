/*
 * Runs on the UI thread for a found sensor. It marks the sensor as signal-plus, raises its
 * last-seen timestamp by one and saves its document. SensorSyncResultCallback then picks the
 * dialog to show from the save result.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;

import my.com.valletra.fobotire2.models.Sensor;

class SensorSignalUpdater implements Runnable {
    final SensorSignalListener listener;
    final Sensor target;

    SensorSignalUpdater(SensorSignalListener listener, Sensor target) {
        this.listener = listener;
        this.target = target;
    }

    @Override
    public void run() {
        target.setSignalPlus(true);
        target.setLastSeenTimestamp(target.getLastSeenTimestamp() + 1);
        DocumentHelper.saveSensorDocument(target, false, new SensorSyncResultCallback(this));
    }
}
