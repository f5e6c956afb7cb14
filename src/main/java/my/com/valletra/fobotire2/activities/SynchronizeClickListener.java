/*
 * Handles the confirm button of the sensor synchronize dialog. It closes the confirm dialog, shows
 * a loading dialog, resets BLE and looks up the sensor's spare tire pressure limits by its Bda. If
 * limits exist, it packs them and starts a scan: a found sensor goes to ScanResultListener,
 * progress to ProgressListener and errors to ErrorListener. Otherwise it reopens the toggle
 * confirmation with a not-registered error.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.InstallationHelper;

import android.content.DialogInterface;

import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Sensor;

class SynchronizeClickListener implements DialogInterface.OnClickListener {
	final NewSensorActivity sensorActivity;
	final String sensorId;
	/**
	 * The title is shown again on both failure paths. The message is reused only when the sensor
	 * is not registered, since ErrorListener passes the scan's own message.
	 */
	final String title;
	final String message;

	SynchronizeClickListener(NewSensorActivity sensorActivity, String sensorId, String title, String message) {
		this.sensorActivity = sensorActivity;
		this.sensorId = sensorId;
		this.title = title;
		this.message = message;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// dismiss popup
		DialogManager.dismissConfirmDialog();

		// show synchronizing dialog
		String pleaseWait = sensorActivity.getString(R.string.dialog_message_please_wait);
		// The loading dialog attaches to the current activity rather than sensorActivity, and its
		// title is a fixed string.
		DialogManager.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), "Synchronize", pleaseWait);

		// disconnect ble
		BleUtils.reset();

		// init activation process
		final Sensor sensor = Sensor.getInstance(sensorId);
		// read the spare tire pressure limits of this sensor
		Map inCarPressure = (Map) sensorActivity.inCar.getPressureSettings().get("spareTires");
		// The spare tire settings map is keyed by sensor Bda, and each entry maps limit names to
		// values.
		Map pressure = (Map) inCarPressure.get(sensor.getBda());

		if (pressure != null) {
			// Each limit is parsed from its string form, so a stored 30 or "30" both give 30. A
			// missing key gives "null", which parseLong rejects with NumberFormatException.
			long min = Long.parseLong(String.valueOf(pressure.get("min")));
			long max = Long.parseLong(String.valueOf(pressure.get("max")));
			long minL2 = Long.parseLong(String.valueOf(pressure.get("minL2")));
			long maxL2 = Long.parseLong(String.valueOf(pressure.get("maxL2")));
			long minL3 = Long.parseLong(String.valueOf(pressure.get("minL3")));
			long maxL3 = Long.parseLong(String.valueOf(pressure.get("maxL3")));
			// The six limits are packed into one long in the order min, max, minL2, maxL2, minL3,
			// maxL3.
			long pressureLimitDefault = BleUtils.packPressureLimits(new long[]{min, max, minL2, maxL2, minL3, maxL3});

			// Each of the three listeners holds this object for the activity, sensor id and title.
			InstallationHelper.scanSensorWithData(
				FoboApplication.instance.getCurrentActivity(),
				sensor.getIncarId(),
				sensor.getBda(),
				sensor.getSecretKey(),
				sensor.getType(),
				pressureLimitDefault,
				sensor,
				new ScanResultListener(this),
				new ProgressListener(this),
				new ErrorListener(this));
		} else {
			// No limits for this Bda means no scan; the confirmation reopens with the
			// not-registered text as its error.
			sensorActivity.showSensorToggleConfirm(true, title, sensorId, sensorActivity.getString(R.string.message_error_not_registered), null, null, message, null);
		}
	}
}
