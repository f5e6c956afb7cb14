/*
 * Receives the result of saving a newly paired spare tire sensor. Success, error and no connection
 * each close the loading dialog, reset BLE and post a Runnable to run three seconds later. Each
 * such Runnable refreshes the spare tire list and checks repost data, and on error or no
 * connection it first queues the sensor for repost. An unauthorized result instead logs out on the
 * current activity's UI thread.
 */
package my.com.valletra.fobotire2.activities;

import android.os.Handler;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.DocumentHelper;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.Sensor;

class PairingListener implements DocumentHelper.ResultCallback {
	final ScanResultListener scanResultListener;
	/**
	 * The saved sensor, read by the delayed runnables when queuing it for repost.
	 */
	final Sensor sensor;

	PairingListener(ScanResultListener scanResultListener, Sensor sensor) {
		this.scanResultListener = scanResultListener;
		this.sensor = sensor;
	}

	@Override
	public void onError(String message) {
		// dismiss loading dialog
		DialogManager.dismissLoadingDialog();
		// disconnect ble connection
		BleUtils.reset();
		// delay exit activity
		Handler h = new Handler();
		// new Handler() binds to the calling thread's Looper, so this callback must arrive on a
		// thread that has one.
		h.postDelayed(new DelayedSensorRunnable(this), 3000);
	}

	@Override
	public void onUnauthorized() {
		if (FoboApplication.instance.getCurrentActivity() != null) {
			// Nothing runs when no activity is current.
			FoboApplication.instance.getCurrentActivity().runOnUiThread(new DelayedMainRunnable(this));
		}
	}
	
	@Override
	public void onNoInternetConnection() {
		// dismiss loading dialog
		DialogManager.dismissLoadingDialog();
		// disconnect ble connection
		BleUtils.reset();
		// delay exit activity
		Handler h = new Handler();
		h.postDelayed(new DelayedFailRunnable(this), 3000);
	}

	@Override
	public void onSuccess() {
		// dismiss loading dialog
		DialogManager.dismissLoadingDialog();
		// disconnect ble connection
		BleUtils.reset();
		// delay exit activity
		Handler h = new Handler();
		h.postDelayed(new DelayedDismissRunnable(this), 3000);
	}
}
