/*
 * Handles the confirm button of a dialog that activates a sensor. It shows a saving dialog, marks
 * the sensor held in the map as active, marks the parent car pending and bumps its version, and
 * caches both locally. It then saves the sensor document, handing the outcome to
 * AddSensorSaveCallback, which reaches back through this listener for the activity and its car.
 */
package my.com.valletra.fobotire2.activities;

import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;

import android.content.DialogInterface;

import java.util.Map;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

class AddSensorClickListener implements DialogInterface.OnClickListener {
	final NewSensorActivity sensorActivity;
	final Map sensorMap;
	final int sensorIndex;

	AddSensorClickListener(NewSensorActivity sensorActivity, Map sensorMap, int sensorIndex) {
		this.sensorActivity = sensorActivity;
		this.sensorMap = sensorMap;
		this.sensorIndex = sensorIndex;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// show loading dialog
		String title = sensorActivity.getString(R.string.dialog_title_saving);
		String message = sensorActivity.getString(R.string.dialog_message_saving_please_wait);
		DialogManager.showLoadingDialog(sensorActivity, title, message);
		// The map is looked up with the boxed index as key, so it must be keyed by Integer values.
		Sensor sensor = (Sensor) sensorMap.get(sensorIndex);

		// mark sensor as active
		sensor.setStatus(1);
		// The last-seen timestamp is advanced by one rather than set to a clock value, e.g. 1000
		// becomes 1001.
		sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() + 1);
		sensor.setAlertType(Sensor.checkAlertType(sensor));

		// reload the car and bump its version
		sensorActivity.inCar = InCar.getInstance(sensorActivity.inCarId);

		// When no car exists for inCarId the car is neither versioned nor cached, but the sensor
		// is still stored and saved below.
		if (sensorActivity.inCar != null) {
			sensorActivity.inCar.setIsPending(true);
			// The version rises by one per activation, e.g. 4 becomes 5, and the car is cached
			// before the server save starts.
			sensorActivity.inCar.setVersion(sensorActivity.inCar.getVersion() + 1);

			CacheMemoryHelper.storeInCar(sensorActivity.inCar);
		}

		// store sensor in local document
		CacheMemoryHelper.storeSensor(sensor);

		// activate sensor in server
		DocumentHelper.saveSensorDocument(sensor, false, new AddSensorSaveCallback(this, sensor));
	}
}
