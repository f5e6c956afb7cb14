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
 * Car upload after spare removal failed. The car is queued for repost, the list is refreshed and
 * an error toast is shown. The sensor deleted locally in DeleteSensorRunnable is not restored
 * here.
 */
class ErrorDialogRunnable implements Runnable {
	final DeleteResultListener deleteResultListener;

	ErrorDialogRunnable(DeleteResultListener deleteResultListener) {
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
		// The context is the sensorActivity reached through the chain of removal callbacks.
		ToastHelper.showToast(context, context.getString(R.string.message_error_deleting_spare_tire), false);
	}
}
