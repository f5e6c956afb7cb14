package my.com.valletra.fobotire2.activities;

import app.document.CacheMemoryHelper;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.pager.MainTyresFragment;

/**
 * Runs when the car upload fails. It queues the car for repost and refreshes the views. The sensor
 * is not queued because its upload already succeeded.
 */
class SyncFinishedRunnable implements Runnable {
	final SyncResultListener syncResultListener;

	SyncFinishedRunnable(SyncResultListener syncResultListener) {
		this.syncResultListener = syncResultListener;
	}

	@Override
	public void run() {
		// dismiss loading dialog
		DialogManager.dismissLoadingDialog();
		// save repost data
		DocumentHelper.checkRepostData();
		// store in car into repost
		CacheMemoryHelper.storeInCarRepost(syncResultListener.sensorSyncCallback.addSensorClickListener.sensorActivity.inCar);
		// clear ble on error
		BleUtils.reset();
		// just update ui
		MainTyresFragment.refreshSensors(false);
		MainTyresFragment.updateSensorViews(syncResultListener.sensorSyncCallback.sensor);
	}
}
