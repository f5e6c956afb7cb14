/*
 * Logs out when the car save after a sensor activation asks for a retry.
 * SyncResultListener.onRetry posts it on the current activity. It closes the loading dialog,
 * resets BLE, stops GPS mileage and location updates, then calls logout.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.LocationHelper;
import app.document.MileageHelper;

import my.com.valletra.fobotire2.FoboApplication;

class RefreshMainRunnable implements Runnable {

	final SyncResultListener syncResultListener;

	RefreshMainRunnable(SyncResultListener syncResultListener) {
		this.syncResultListener = syncResultListener;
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
