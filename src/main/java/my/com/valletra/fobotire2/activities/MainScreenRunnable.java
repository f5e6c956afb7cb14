/*
 * Resets BLE, stops GPS mileage tracking and logs out through the current activity. Unlike the
 * other logout runnables, it neither closes the loading dialog nor stops location updates.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.MileageHelper;

import my.com.valletra.fobotire2.FoboApplication;

class MainScreenRunnable implements Runnable {
	final SpareTireRemovalCallback spareTireRemovalCallback;

	MainScreenRunnable(SpareTireRemovalCallback spareTireRemovalCallback) {
		this.spareTireRemovalCallback = spareTireRemovalCallback;
	}

	@Override
	public void run() {
		// clear ble on exit
		BleUtils.reset();
		// stop gps
		MileageHelper.stopGps();
		// show main activity
		((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
	}
}
