package my.com.valletra.fobotire2.activities;

import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.pager.NewSpareTireFragment;

/**
 * No-connection counterpart of DelayedSensorRunnable with the same steps. The sensor is queued
 * before checkRepostData runs.
 */
class DelayedFailRunnable implements Runnable {
	final PairingListener pairingListener;

	DelayedFailRunnable(PairingListener pairingListener) {
		this.pairingListener = pairingListener;
	}

	@Override
	public void run() {
		// dismiss loading dialog
		DialogManager.dismissLoadingDialog();
		// refresh spare tire list
		NewSpareTireFragment.refreshList();

		// proceed to save into repost
		CacheMemoryHelper.storeSensorRepost(pairingListener.sensor);

		// save repost data
		DocumentHelper.checkRepostData();
	}
}
