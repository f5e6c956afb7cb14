/*
 * Runs on the UI thread after a direct release succeeds. It removes the released sensor's local
 * data, caches the updated car, and saves the car remotely, with DeleteSensorCallback handling the
 * result.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.AlertUtils;
import app.document.DocumentHelper;

import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.TimeLog;

class DeleteSensorDataRunnable implements Runnable {
    final SpareTireCleanupCallback spareTireCleanupCallback;
    final InCar inCar;

    DeleteSensorDataRunnable(SpareTireCleanupCallback spareTireCleanupCallback, InCar inCar) {
        this.spareTireCleanupCallback = spareTireCleanupCallback;
        this.inCar = inCar;
    }

    @Override
    public void run() {
        // Cached data and any pending repost for this id are dropped first. Then come the
        // notification, the Sensor and TimeLog records, and the BleUtils update with false.
        CacheMemoryHelper.removeSensorLocal(spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.sensorId);
        CacheMemoryHelper.removeSensorRepost(spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.sensorId);
        AlertUtils.removeNotification(spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.sensorId);
        Sensor.deleteSensor(spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.sensorId);
        BleUtils.updateSensor(spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.sensorId, false);
        TimeLog.deleteSensorLog(spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.sensorId, true);
        // The car is cached before the remote save, so the local copy already reflects the removal
        // even if the save fails.
        CacheMemoryHelper.storeInCar(inCar);
        DocumentHelper.saveInCarDocument(inCar, false, new DeleteSensorCallback(this));
    }
}
