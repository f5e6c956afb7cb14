/*
 * Removes a spare tire sensor from the app, then saves the changed car. The sensor id comes from
 * the click listener at the root of the callback chain. Local removal covers the cache, the repost
 * queue, notifications, the sensor store, BLE tracking and the time log. The car is then cached
 * and its document saved, with DeleteResultListener taking the result.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DocumentHelper;
import app.document.AlertUtils;

import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.TimeLog;

class DeleteSensorRunnable implements Runnable {
	final SpareTireRemovalCallback spareTireRemovalCallback;
	/**
	 * The car to store and save, used as given with no change made here.
	 */
	final InCar inCar;

	DeleteSensorRunnable(SpareTireRemovalCallback spareTireRemovalCallback, InCar inCar) {
		this.spareTireRemovalCallback = spareTireRemovalCallback;
		this.inCar = inCar;
	}

	@Override
	public void run() {
		// delete spare tire from app permanently
		CacheMemoryHelper.removeSensorLocal(spareTireRemovalCallback.clearSensorCallback.releaseCheckCallback.releaseClickListener.sensorId);
		// Every local removal runs before the car save starts, so the sensor is already gone
		// locally whatever the save returns.
		CacheMemoryHelper.removeSensorRepost(spareTireRemovalCallback.clearSensorCallback.releaseCheckCallback.releaseClickListener.sensorId);
		AlertUtils.removeNotification(spareTireRemovalCallback.clearSensorCallback.releaseCheckCallback.releaseClickListener.sensorId);
		Sensor.deleteSensor(spareTireRemovalCallback.clearSensorCallback.releaseCheckCallback.releaseClickListener.sensorId);
		// BleUtils is told about the removed id with false, and the time log deletion is called
		// with true.
		BleUtils.updateSensor(spareTireRemovalCallback.clearSensorCallback.releaseCheckCallback.releaseClickListener.sensorId, false);
		TimeLog.deleteSensorLog(spareTireRemovalCallback.clearSensorCallback.releaseCheckCallback.releaseClickListener.sensorId, true);

		// put into car mem
		CacheMemoryHelper.storeInCar(inCar);
		// save inCar
		DocumentHelper.saveInCarDocument(inCar, false, new DeleteResultListener(this));
	}
}
