package my.com.valletra.fobotire2.activities;

import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.pager.NewSpareTireFragment;

/**
 * Runs three seconds after an upload error. The sensor is queued for repost before checkRepostData
 * runs.
 */
class DelayedSensorRunnable implements Runnable {
	final PairingListener pairingListener;

	DelayedSensorRunnable(PairingListener pairingListener) {
		this.pairingListener = pairingListener;
	}

	@Override
	public void run() {
		// dismiss loading panel
		DialogManager.dismissLoadingDialog();

		// refresh spare tire list
		NewSpareTireFragment.refreshList();

		// proceed to save into repost
		CacheMemoryHelper.storeSensorRepost(pairingListener.sensor);

		// save repost data
		DocumentHelper.checkRepostData();
	}
}
