package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.LocationHelper;
import app.document.MileageHelper;

import my.com.valletra.fobotire2.FoboApplication;

/**
 * Retry on the car upload after spare removal ends the session. The current activity must be a
 * FoboBaseActivity.
 */
class MainRefreshRunnable implements Runnable {
	final DeleteResultListener deleteResultListener;

	MainRefreshRunnable(DeleteResultListener deleteResultListener) {
		this.deleteResultListener = deleteResultListener;
	}

	@Override
	public void run() {
		// dismiss loading dialog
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
