/*
 * Handles the server result of saving the rear-left sensor document that SyncSensorsTask created.
 * With no connection, or on an error, the sensor is cached for a later repost. On success the
 * pending repost data is checked. An unauthorized result does nothing.
 */
package my.com.valletra.fobotire2.activities;

import app.document.CacheMemoryHelper;
import app.document.DocumentHelper;

import my.com.valletra.fobotire2.models.Sensor;

class RearLeftSensorCallback implements DocumentHelper.ResultCallback {
    final SyncSensorsTask task;
    final Sensor sensor;

    RearLeftSensorCallback(SyncSensorsTask task, Sensor sensor) {
        this.task = task;
        this.sensor = sensor;
    }

    @Override
    public void onNoInternetConnection() {
        CacheMemoryHelper.storeSensorRepost(sensor);
    }

    @Override
    public void onSuccess() {
        DocumentHelper.checkRepostData();
    }

    @Override
    public void onError(String error) {
        CacheMemoryHelper.storeSensorRepost(sensor);
    }

    @Override
    public void onUnauthorized() {

    }
}
