/*
 * Runs when the car list reload started by DelayedToastRunnable is done. It closes the loading
 * dialog, resets BLE, refreshes the spare tire list and shows the error toast for a failed spare
 * tire deletion.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.ToastHelper;
import app.pager.NewSpareTireFragment;

import android.content.Context;

import my.com.valletra.fobotire2.R;

class ErrorToastCallback implements DocumentHelper.DoneCallback {
	final DelayedToastRunnable delayedToastRunnable;

	ErrorToastCallback(DelayedToastRunnable delayedToastRunnable) {
		this.delayedToastRunnable = delayedToastRunnable;
	}

	@Override
	public void onDone() {
		// dismiss loading panel
		DialogManager.dismissLoadingDialog();
		// clear ble on exit
		BleUtils.reset();
		// reload new spare tire list
		NewSpareTireFragment.refreshList();
		// show failed to save message
		Context context = delayedToastRunnable.deleteResultListener.deleteSensorRunnable.spareTireRemovalCallback.clearSensorCallback.releaseCheckCallback.releaseClickListener.activity;
		// The toast's Context is the activity reached by walking back through every callback of
		// the removal chain.
		ToastHelper.showToast(context, context.getString(R.string.message_error_deleting_spare_tire), false);
	}
}
