/*
 * Closes the loading dialog, resets BLE and shows an alert dialog warning that data will be lost.
 * Its Context is the activity reached back through the callback chain of a spare tire removal.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;

import android.content.Context;

import my.com.valletra.fobotire2.R;

class AlertRunnable implements Runnable {
	final SpareTireRemovalCallback spareTireRemovalCallback;

	AlertRunnable(SpareTireRemovalCallback spareTireRemovalCallback) {
		this.spareTireRemovalCallback = spareTireRemovalCallback;
	}

	@Override
	public void run() {
		// dismiss loading panel
		DialogManager.dismissLoadingDialog();
		// clear ble on exit
		BleUtils.reset();
		// show warning dialog
		Context context = spareTireRemovalCallback.clearSensorCallback.releaseCheckCallback.releaseClickListener.activity;
		String message = spareTireRemovalCallback.clearSensorCallback.releaseCheckCallback.releaseClickListener.activity.getString(R.string.message_data_will_be_lost);
		DialogManager.showInfoWarningDialog(context, context.getString(R.string.dialog_title_alert), message, null);
	}
}
