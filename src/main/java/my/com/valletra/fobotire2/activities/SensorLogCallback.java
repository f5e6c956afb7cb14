/*
 * Result handler for saving one sensor after its alert type changed. On error or no connection the
 * sensor is queued for repost, while success and unauthorized replies do nothing.
 */
package my.com.valletra.fobotire2.activities;

import app.document.CacheMemoryHelper;
import app.document.DocumentHelper;

import my.com.valletra.fobotire2.models.Sensor;

class SensorLogCallback implements DocumentHelper.ResultCallback {
    final CheckAlertTypesRunnable checkAlertTypesRunnable;
    final Sensor sensor;

    SensorLogCallback(CheckAlertTypesRunnable checkAlertTypesRunnable, Sensor sensor) {
        this.checkAlertTypesRunnable = checkAlertTypesRunnable;
        this.sensor = sensor;
    }

    @Override
    public void onError(String error) {
        // The same sensor instance that was given to the save is the one queued.
        CacheMemoryHelper.storeSensorRepost(sensor);
    }

    @Override
    public void onUnauthorized() {

    }

    @Override
    public void onNoInternetConnection() {
        CacheMemoryHelper.storeSensorRepost(sensor);
    }

    @Override
    public void onSuccess() {

    }
}
