/*
 * Takes the sensor found during a spare sync and rewrites its state: status 1, tire id 0, tire
 * position 5 and last-seen time advanced by one. It then stores the sensor locally and sends the
 * update to the server, whose answer goes to SyncSensorStatusCallback.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;
import my.com.valletra.fobotire2.d.SensorInstaller;
import app.document.CacheMemoryHelper;
import my.com.valletra.fobotire2.models.Sensor;

class SyncSensorCallback implements SensorInstaller.InstallListener {
    final SyncClickListener syncClickListener;

    SyncSensorCallback(SyncClickListener syncClickListener) {
        this.syncClickListener = syncClickListener;
    }

    @Override
    public void onSensorSaved(String sensorId, int sensorIndex, Sensor foundSensor) {
        foundSensor.setStatus(1);
        foundSensor.setTireId(0);
        foundSensor.setTirePosition(5);
        // Example: a last-seen value of 1000 becomes 1001.
        foundSensor.setLastSeenTimestamp(foundSensor.getLastSeenTimestamp() + 1);
        // Runs after the other setters, so the alert type is computed from the rewritten values.
        foundSensor.setAlertType(Sensor.checkAlertType(foundSensor));
        CacheMemoryHelper.storeSensor(foundSensor);
        DocumentHelper.updateSensor(foundSensor, false, new SyncSensorStatusCallback(this, foundSensor));
    }
}
