/*
 * Runs after a sensor has been written: it records the sensor id on the car at the position for
 * its index, saves the car locally and then sends it to the server. The activity, and through it
 * the car id, is reached along statusListener.runnable.clickListener.activity, so that chain has
 * to be filled in before the callback fires. The server save continues in InstallCallback, which
 * receives this callback, the sensor and the car. When the car cannot be found, the user gets an
 * error dialog and the install screen goes back to scanning.
 */
package my.com.valletra.fobotire2.activities;

import android.util.Log;

import java.util.Map;

import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.InstallationHelper;
import app.document.CacheMemoryHelper;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

/**
 * Called once the sensor has been written. Records the sensor on the car, saves the car locally,
 * then sends it to the server.
 */
class SensorInstalledCallback implements InstallationHelper.SensorCallback {
    /**
     * This listener is the only route from the callback back to the activity that started the
     * install.
     */
    final InstallStatusListener statusListener;

    SensorInstalledCallback(InstallStatusListener installStatusListener) {
        this.statusListener = installStatusListener;
    }

    @Override
    public void onSensorFound(String sensorId, int sensorIndex, Sensor sensor) {
        Log.e(NewSensorActivity.TAG, "onSuccess: ");
        InCar car = InCar.getInstance(statusListener.runnable.clickListener.activity.inCarId);
        // Without a local car the install cannot be recorded. The user sees an error, alerts are
        // reset and scanning resumes.
        if (car != null) {
            Map<String, String> sensors = car.getSensors();
            // The key is the position label for the index, so an existing sensor at that position
            // is overwritten.
            sensors.put(Sensor.getLabel(sensorIndex, false), sensorId);
            car.setSensors(sensors);
            // The pending flag and the version bump come before the local save, so the stored copy
            // matches the one that is sent.
            car.setIsPending(true);
            // Example: a car at version 4 is stored and sent as version 5.
            car.setVersion(car.getVersion() + 1);
            CacheMemoryHelper.storeInCar(car);
            DocumentHelper.saveInCarDocument(car, false, new InstallCallback(this, sensor, car));
        } else {
            // FinishOnClick decides what happens when the dialog is closed, and the calls after it
            // reset the alerts and refresh the screen before scanning starts again.
            DialogManager.showInfoWarningDialog(statusListener.runnable.clickListener.activity, statusListener.runnable.clickListener.activity.getString(R.string.error_save_server), statusListener.runnable.clickListener.activity.getString(R.string.error_save_server_msg), new FinishOnClick(this));
            AlertUtils.reset();
            statusListener.runnable.clickListener.activity.refreshFragment();
            BleUtils.startScan();
        }
    }
}
