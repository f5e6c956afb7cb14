/*
 * Handles a sensor found during a multi-sensor install. It writes the sensor id into the car's
 * sensor map, caches the car and saves it to the server through NewSensorInCarSaveListener. If no
 * car record exists for the activity's car id, it warns instead and still refreshes the tyre views
 * and scanning.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.InstallationHelper;

import app.pager.MainTyresFragment;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

class NewSensorInstallListener implements InstallationHelper.SensorCallback {
    final NewSensorVersionCallback outer;

    NewSensorInstallListener(NewSensorVersionCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onSensorFound(String sensorId, int position, Sensor sensor) {
        Log.e("SensorActivity", "onSuccess: ");
        // The car id is read from the activity three hops up: the version callback, the install
        // runnable, then the click listener.
        InCar inCar = InCar.getInstance(outer.outer.outer.activity.inCarId);
        if (inCar != null) {
            Map<String, String> sensors = inCar.getSensors();
            // Stores the id under the label for this tyre position, replacing any id already held
            // for that label.
            sensors.put(Sensor.getLabel(position, false), sensorId);
            inCar.setSensors(sensors);
            // The pending flag and version bump are set before caching and saving, so the cached
            // copy and the saved copy agree.
            inCar.setIsPending(true);
            inCar.setVersion(inCar.getVersion() + 1);
            CacheMemoryHelper.storeInCar(inCar);
            DocumentHelper.saveInCarDocument(inCar, false, new NewSensorInCarSaveListener(this, sensor, inCar));
        } else {
            // No car record exists for this id. Dismissing the warning closes the activity, and
            // the views and the Bluetooth scan are refreshed anyway.
            Context context = outer.outer.outer.activity;
            DialogManager.showInfoWarningDialog(context, context.getString(R.string.error_save_server), outer.outer.outer.activity.getString(R.string.error_save_server_msg),
                    new NewSensorMissingCarClickListener(this));
            MainTyresFragment.refreshSensors(false);
            MainTyresFragment.updateSensorViews(sensor);
            BleUtils.startScan();
        }
    }
}
