package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.ToastHelper;
import app.pager.NewSpareTireFragment;

import android.content.Context;

import my.com.valletra.fobotire2.R;

/**
 * No-connection counterpart of ErrorDialogRunnable with the same steps. The car is queued for
 * repost before checkRepostData runs.
 */
class ToastErrorRunnable implements Runnable {
	final DeleteResultListener deleteResultListener;

	ToastErrorRunnable(DeleteResultListener deleteResultListener) {
		this.deleteResultListener = deleteResultListener;
	}

	@Override
	public void run() {
		// dismiss loading panel
		DialogManager.dismissLoadingDialog();

		// clear ble on exit
		BleUtils.reset();

		// store in car into repost
		CacheMemoryHelper.storeInCarRepost(deleteResultListener.deleteSensorRunnable.spareTireRemovalCallback.clearSensorCallback.releaseCheckCallback.releaseClickListener.activity.inCar);

		// save repost
		DocumentHelper.checkRepostData();

		// reload new spare tire list
		NewSpareTireFragment.refreshList();

		// show failed to save message
		Context context = deleteResultListener.deleteSensorRunnable.spareTireRemovalCallback.clearSensorCallback.releaseCheckCallback.releaseClickListener.activity;
		ToastHelper.showToast(context, context.getString(R.string.message_error_deleting_spare_tire), false);
	}
}
