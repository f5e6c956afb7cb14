/*
 * Receives the sensor found by the retry scan and posts a RetrySyncSensorUpdateRunnable with it to
 * the UI thread. The label and index arguments are ignored, since the slot is already held by the
 * click listener.
 */
package my.com.valletra.fobotire2.activities;

import app.document.InstallationHelper;

import my.com.valletra.fobotire2.models.Sensor;

class RetrySyncResultCallback implements InstallationHelper.SensorCallback {
    final RetrySyncRequestRunnable requestRunnable;

    RetrySyncResultCallback(RetrySyncRequestRunnable requestRunnable) {
        this.requestRunnable = requestRunnable;
    }

    @Override
    public void onSensorFound(String label, int index, Sensor sensor) {
        requestRunnable.startRunnable.clickListener.activity.runOnUiThread(new RetrySyncSensorUpdateRunnable(this, sensor));
    }
}
