/*
 * Records a found sensor in the car and saves it. It reloads the car by inCarId, stores the sensor
 * id under the location label for sensorPosition, and marks the car pending with its version
 * raised by one. It then caches the car and saves the document, with InstallCallback handling the
 * result. When the car no longer exists it shows an error dialog whose button finishes the
 * activity, refreshes the tyre views and stops scanning.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.InstallationHelper;
import app.pager.MainTyresFragment;

import android.util.Log;

import java.util.Map;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

class SensorInstallCallback implements InstallationHelper.SensorCallback {
  final NewSensorVersionCallback sensorScanCallback;

  SensorInstallCallback(NewSensorVersionCallback sensorScanCallback) {
    this.sensorScanCallback = sensorScanCallback;
  }

  @Override
  public void onSensorFound(String sensorId, int sensorPosition, Sensor sensor) {
    Log.e("SensorActivity", "onSuccess: ");
    final InCar inCar =
        InCar.getInstance(sensorScanCallback.outer.outer.activity.inCarId);
    if (inCar != null) {
      final Map<String, String> sensors = inCar.getSensors();
      // Sensor.getLabel with false gives the map key; an id already stored under that key is
      // replaced by the put below.
      final String sensorLocation = Sensor.getLabel(sensorPosition, false);
      sensors.put(sensorLocation, sensorId);
      inCar.setSensors(sensors);
      inCar.setIsPending(true);
      // Example: version 5 becomes 6. The car is cached before the save, so the local copy holds
      // the change even if the save fails.
      inCar.setVersion(inCar.getVersion() + 1);
      CacheMemoryHelper.storeInCar(inCar);
      DocumentHelper.saveInCarDocument(inCar, false,
          new InstallCallback(this, sensor, inCar));
    }
    else {
      // The dialog appears first and the views refresh and scanning stops at once; the activity
      // finishes only when the button is pressed.
      DialogManager.showInfoWarningDialog(sensorScanCallback.outer.outer.activity,
          sensorScanCallback.outer.outer.activity.getString(R.string.title_error),
          sensorScanCallback.outer.outer.activity.getString(
              R.string.message_car_not_exists), new FinishActivityListener(this));
      MainTyresFragment.refreshSensors(false);
      MainTyresFragment.updateSensorViews(sensor);
      BleUtils.stopScan();
    }
  }
}
