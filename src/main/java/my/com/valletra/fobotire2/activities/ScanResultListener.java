package my.com.valletra.fobotire2.activities;

import app.document.CacheMemoryHelper;
import app.document.DocumentHelper;
import app.document.InstallationHelper;

import my.com.valletra.fobotire2.models.Sensor;

/**
 * Called when the scan finds the sensor. It resets the sensor to fixed values and uploads it.
 */
class ScanResultListener implements InstallationHelper.SensorCallback {
	final SynchronizeClickListener synchronizeClickListener;

	ScanResultListener(SynchronizeClickListener synchronizeClickListener) {
		this.synchronizeClickListener = synchronizeClickListener;
	}

	@Override
	public void onSensorFound(String sensorId, int rssi, Sensor sensor) {
		// set default status, tire id and tire position
		sensor.setStatus(1);
		// Tire id and position are always overwritten with 0 and 5, whatever they were before.
		sensor.setTireId(0);
		sensor.setTirePosition(5);
		// bump last seen timestamp
		sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() + 1);
		// store into alert type
		sensor.setAlertType(Sensor.checkAlertType(sensor));
		// store sensor in cache
		CacheMemoryHelper.storeSensor(sensor);
		// save sensor in server
		DocumentHelper.saveSensorDocument(sensor, false, new PairingListener(this, sensor));
	}
}
