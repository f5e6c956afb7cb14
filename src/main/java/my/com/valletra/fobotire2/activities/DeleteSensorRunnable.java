package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DocumentHelper;
import app.document.AlertUtils;

import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.TimeLog;

/**
 * Deletes the spare sensor everywhere locally, then stores and uploads the car.
 */
class DeleteSensorRunnable implements Runnable {
	final SpareTireRemovalCallback spareTireRemovalCallback;
	final InCar inCar;

	DeleteSensorRunnable(SpareTireRemovalCallback spareTireRemovalCallback, InCar inCar) {
		this.spareTireRemovalCallback = spareTireRemovalCallback;
		this.inCar = inCar;
	}

	@Override
	public void run() {
		// delete spare tire from app permanently
		CacheMemoryHelper.removeSensorLocal(spareTireRemovalCallback.removalFlow.removalHandler.sparePressureHandler.spareSensor);
		// The sensor is also removed from the repost queue, so no queued copy of it remains.
		CacheMemoryHelper.removeSensorRepost(spareTireRemovalCallback.removalFlow.removalHandler.sparePressureHandler.spareSensor);
		AlertUtils.removeNotification(spareTireRemovalCallback.removalFlow.removalHandler.sparePressureHandler.spareSensor);
		Sensor.deleteSensor(spareTireRemovalCallback.removalFlow.removalHandler.sparePressureHandler.spareSensor);
		BleUtils.updateSensor(spareTireRemovalCallback.removalFlow.removalHandler.sparePressureHandler.spareSensor, false);
		// Local deletion is complete before the car upload starts. If the upload fails, the sensor
		// is not restored.
		TimeLog.deleteSensorLog(spareTireRemovalCallback.removalFlow.removalHandler.sparePressureHandler.spareSensor, true);

		// put into car mem
		CacheMemoryHelper.storeInCar(inCar);
		// save inCar
		DocumentHelper.saveInCarDocument(inCar, false, new DeleteResultListener(this));
	}
}
