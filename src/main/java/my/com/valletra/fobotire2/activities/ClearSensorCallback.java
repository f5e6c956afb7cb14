/*
 * Handles a sensor located by the preamble scan. It blanks the sensor's car, owner and name,
 * removes the two per-sensor preferences, and asks DocumentHelper to release the sensor, with
 * SpareTireRemovalCallback receiving the outcome.
 */
package my.com.valletra.fobotire2.activities;

import app.document.InstallationHelper;
import app.document.DocumentHelper;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.Sensor;

class ClearSensorCallback implements InstallationHelper.SensorCallback {
    final ReleaseCheckCallback releaseCheckCallback;

    ClearSensorCallback(ReleaseCheckCallback releaseCheckCallback) {
        this.releaseCheckCallback = releaseCheckCallback;
    }

    @Override
    public void onSensorFound(String sensorId, int millis, Sensor sensor) {
        sensor.setIncarId("");
        sensor.setOwner("");
        sensor.setName("");
        // Both preference keys are built from the listener's sensorId, not from the sensorId
        // argument.
        FoboApplication.instance.removePreference("SENSOR_LAST_UPDATE_TIME" + releaseCheckCallback.releaseClickListener.sensorId);
        FoboApplication.instance.removePreference("UNMUTE_SENSOR_ALERT " + releaseCheckCallback.releaseClickListener.sensorId);
        DocumentHelper.releaseSensor(sensor, new SpareTireRemovalCallback(this));
    }
}
