/*
 * Runs after a direct release is accepted. It caches the edited in-car and removes the sensor from
 * the local stores, alert manager and BLE list. It then waits one second before the toast runnable
 * closes the dialog and restarts scanning.
 */
package my.com.valletra.fobotire2.activities;

import android.os.Handler;

import my.com.valletra.fobotire2.helpers.ConnectionHelper;
import app.document.BleUtils;
import my.com.valletra.fobotire2.utils.SensorAlertManager;
import app.document.CacheMemoryHelper;
import my.com.valletra.fobotire2.models.Sensor;

class ReleaseDirectSuccessRunnable implements Runnable {
    final ReleaseDirectRotateListener rotateListener;

    ReleaseDirectSuccessRunnable(ReleaseDirectRotateListener rotateListener) {
        this.rotateListener = rotateListener;
    }

    @Override
    public void run() {
        // The edited in-car is written to the cache only here; the failure runnables never store
        // it.
        CacheMemoryHelper.storeInCar(rotateListener.inCar);
        ConnectionHelper.removeSensor(rotateListener.connectionListener.clickListener.sensorId);
        CacheMemoryHelper.removeSensorLocal(rotateListener.connectionListener.clickListener.sensorId);
        CacheMemoryHelper.removeSensorRecords(rotateListener.connectionListener.clickListener.sensorId);
        SensorAlertManager.removeSensor(rotateListener.connectionListener.clickListener.sensorId);
        Sensor.deleteSensor(rotateListener.connectionListener.clickListener.sensorId);
        BleUtils.updateSensor(rotateListener.connectionListener.clickListener.sensorId, false);

        // The Handler binds to the UI thread's looper, since this runs through runOnUiThread. The
        // 1000 ms delay keeps the loading dialog up for one second. Unlike the scan-path success
        // runnable, this path deletes no TimeLog entries.
        new Handler().postDelayed(new ReleaseDirectToastRunnable(ReleaseDirectSuccessRunnable.this), 1000);
    }
}
