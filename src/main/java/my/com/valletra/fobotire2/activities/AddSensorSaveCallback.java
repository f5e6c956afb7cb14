/*
 * Reacts to the result of uploading a newly added sensor. On success it stores the sensor and the
 * listener's car locally, then chains the car upload with a SyncResultListener built around this
 * callback. On failure or no connection it closes the loading dialog, queues both for repost,
 * starts a repost check, resets BLE and redraws the tyre views from the local sensor.
 */
package my.com.valletra.fobotire2.activities;

import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.BleUtils;
import app.pager.MainTyresFragment;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.Sensor;

/**
 * Outcome of the sensor upload started by AddSensorClickListener. On success it goes on to upload
 * the car. Otherwise it queues the sensor and the car for repost.
 */
class AddSensorSaveCallback implements DocumentHelper.ResultCallback {
	/**
	 * Gives access to the sensor activity, whose inCar field is read when the result arrives, not
	 * at construction.
	 */
	final AddSensorClickListener addSensorClickListener;
	/**
	 * The uploaded sensor, which is stored or queued as it is.
	 */
	final Sensor sensor;

	AddSensorSaveCallback(AddSensorClickListener addSensorClickListener, Sensor sensor) {
		this.addSensorClickListener = addSensorClickListener;
		this.sensor = sensor;
	}

	@Override
	public void onError(String message) {
		// Error and no-connection paths are identical. inCar is the value reloaded in onClick and
		// can be null if reloading found no car.
		DialogManager.dismissLoadingDialog();
		// store sensor for repost
		CacheMemoryHelper.storeSensorRepost(sensor);
		// check repost data
		DocumentHelper.checkRepostData();
		// store in car repost
		CacheMemoryHelper.storeInCarRepost(addSensorClickListener.sensorActivity.inCar);
		// clear ble on error
		BleUtils.reset();
		// just update ui
		MainTyresFragment.refreshSensors(false);
		// Redraws the list with false, then updates this sensor's view from the local object, so
		// it shows even without the server.
		MainTyresFragment.updateSensorViews(sensor);
	}

	@Override
	public void onUnauthorized() {
		// Logout only runs if an activity is current. Otherwise this result has no effect.
		if (FoboApplication.instance.getCurrentActivity() != null) {
			// ShowMainRunnable receives this callback and runs on the UI thread of the current
			// activity.
			FoboApplication.instance.getCurrentActivity().runOnUiThread(new ShowMainRunnable(this));
		}
	}

	@Override
	public void onNoInternetConnection() {
		DialogManager.dismissLoadingDialog();
		// store sensor for repost
		CacheMemoryHelper.storeSensorRepost(sensor);
		// check repost data
		DocumentHelper.checkRepostData();
		// store in car repost
		CacheMemoryHelper.storeInCarRepost(addSensorClickListener.sensorActivity.inCar);
		// clear ble on error
		BleUtils.reset();
		// just update ui
		MainTyresFragment.refreshSensors(false);
		MainTyresFragment.updateSensorViews(sensor);
	}

	/**
	 * The loading dialog is not closed here. The car upload's outcome goes to the
	 * SyncResultListener built around this callback.
	 */
	@Override
	public void onSuccess() {
		// store sensor and car in local memory
		CacheMemoryHelper.storeSensor(sensor);
		// The car is uploaded only after the sensor upload succeeded, and it is stored locally
		// first.
		CacheMemoryHelper.storeInCar(addSensorClickListener.sensorActivity.inCar);
		// save incar
		DocumentHelper.saveInCarDocument(addSensorClickListener.sensorActivity.inCar, false, new SyncResultListener(this));
	}
}
