/*
 * Closes the loading dialog, resets BLE and stops GPS mileage tracking and location updates. It
 * then logs out through the current activity, which must be a FoboBaseActivity for the cast to
 * succeed.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.LocationHelper;
import app.document.MileageHelper;

import my.com.valletra.fobotire2.FoboApplication;

class ShowMainRunnable implements Runnable {
	final AddSensorSaveCallback sensorSyncCallback;

	ShowMainRunnable(AddSensorSaveCallback sensorSyncCallback) {
		this.sensorSyncCallback = sensorSyncCallback;
	}

	@Override
	public void run() {
		DialogManager.dismissLoadingDialog();
		// clear ble on exit
		BleUtils.reset();
		// stop gps
		MileageHelper.stopGps();
		// stop location update
		LocationHelper.stopLocationUpdates();
		// show main activity
		((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
	}
}
