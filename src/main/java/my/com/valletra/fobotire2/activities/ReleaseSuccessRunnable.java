/*
 * Runs after a scan-path release is accepted. It caches the edited in-car and removes the sensor
 * from ConnectionHelper, the local cache, the records, SensorAlertManager, the Sensor store and
 * the BLE list. It also deletes the sensor's time log, then schedules ReleaseToastRunnable one
 * second later.
 */
package my.com.valletra.fobotire2.activities;

import android.os.Handler;

import my.com.valletra.fobotire2.helpers.ConnectionHelper;
import app.document.BleUtils;
import my.com.valletra.fobotire2.utils.SensorAlertManager;
import app.document.CacheMemoryHelper;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.TimeLog;

class ReleaseSuccessRunnable implements Runnable {
    final ReleaseSpareRotateListener rotateListener;

    ReleaseSuccessRunnable(ReleaseSpareRotateListener rotateListener) {
        this.rotateListener = rotateListener;
    }

    @Override
    public void run() {
        // The edited in-car reaches the cache only here; the failure runnables never store it.
        CacheMemoryHelper.storeInCar(rotateListener.inCar);
        ConnectionHelper.removeSensor(rotateListener.installListener.connectionListener.clickListener.sensorId);
        CacheMemoryHelper.removeSensorLocal(rotateListener.installListener.connectionListener.clickListener.sensorId);
        CacheMemoryHelper.removeSensorRecords(rotateListener.installListener.connectionListener.clickListener.sensorId);
        SensorAlertManager.removeSensor(rotateListener.installListener.connectionListener.clickListener.sensorId);
        Sensor.deleteSensor(rotateListener.installListener.connectionListener.clickListener.sensorId);
        BleUtils.updateSensor(rotateListener.installListener.connectionListener.clickListener.sensorId, false);
        // This step has no counterpart in ReleaseDirectSuccessRunnable. The true flag is passed
        // through as is.
        TimeLog.deleteSensorLog(rotateListener.installListener.connectionListener.clickListener.sensorId, true);

        // The Handler uses the UI thread's looper, since this runs through runOnUiThread. After
        // 1000 ms, the toast runnable closes the dialog.
        new Handler().postDelayed(new ReleaseToastRunnable(ReleaseSuccessRunnable.this), 1000);
    }
}
