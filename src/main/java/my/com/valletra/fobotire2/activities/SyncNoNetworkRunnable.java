package my.com.valletra.fobotire2.activities;

import app.document.CacheMemoryHelper;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.pager.MainTyresFragment;

/**
 * Same steps as SyncFinishedRunnable, used when the car upload finds no connection. The car is
 * queued for repost, but the sensor is not.
 */
class SyncNoNetworkRunnable implements Runnable {
	final SyncResultListener syncResultListener;

	SyncNoNetworkRunnable(SyncResultListener syncResultListener) {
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
