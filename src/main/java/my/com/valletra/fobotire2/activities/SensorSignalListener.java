/*
 * Receives each sensor found by the installation helper and hands that target sensor to
 * SensorSignalUpdater on the activity's UI thread.
 */
package my.com.valletra.fobotire2.activities;

import app.document.InstallationHelper;

import my.com.valletra.fobotire2.models.Sensor;

class SensorSignalListener implements InstallationHelper.SensorCallback {
    final SyncRequestRunnable request;

    SensorSignalListener(SyncRequestRunnable request) {
        this.request = request;
    }

    @Override
    public void onSensorFound(String sensorId, int index, Sensor target) {
        request.sync.clickListener.activity.runOnUiThread(new SensorSignalUpdater(this, target));
    }
}
