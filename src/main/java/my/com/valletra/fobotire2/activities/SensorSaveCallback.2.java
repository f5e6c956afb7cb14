package my.com.valletra.fobotire2.activities;

import android.util.Log;

import java.util.Map;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.b.AlertHelper;
import my.com.valletra.fobotire2.d.BluetoothHelper;
import my.com.valletra.fobotire2.d.DialogHelper;
import my.com.valletra.fobotire2.d.SensorApi;
import my.com.valletra.fobotire2.d.SensorInstaller;
import my.com.valletra.fobotire2.d.SensorStore;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

/**
 * Called once the sensor has been written. Records the sensor on the car, saves the car locally,
 * then sends it to the server.
 */
class SensorSaveCallback implements SensorInstaller.InstallListener {
    final InstallStatusListener statusListener;

    SensorSaveCallback(InstallStatusListener installStatusListener) {
        this.statusListener = installStatusListener;
    }

    @Override
    public void onSensorSaved(String sensorId, int sensorIndex, Sensor sensor) {
        Log.e(SensorActivity.TAG, "onSuccess: ");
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
            car.setVersion(car.getVersion() + 1);
            SensorStore.saveInCar(car);
            SensorApi.updateInCar(car, false, new InstallCallback(this, sensor, car));
        } else {
            DialogHelper.showAlert(statusListener.runnable.clickListener.activity, statusListener.runnable.clickListener.activity.getString(R.string.error_save_server), statusListener.runnable.clickListener.activity.getString(R.string.error_save_server_msg), new FinishOnClick(this));
            AlertHelper.reset();
            statusListener.runnable.clickListener.activity.refreshFragment();
            BluetoothHelper.resumeScanning();
        }
    }
}
