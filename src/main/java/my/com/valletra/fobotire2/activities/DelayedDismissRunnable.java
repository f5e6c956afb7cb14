package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;
import app.document.DocumentHelper;
import app.pager.NewSpareTireFragment;

/**
 * Runs three seconds after a successful upload. It refreshes the spare list and then calls
 * checkRepostData.
 */
class DelayedDismissRunnable implements Runnable {
	final PairingListener pairingListener;

	DelayedDismissRunnable(PairingListener pairingListener) {
		this.pairingListener = pairingListener;
	}

	@Override
	public void run() {
		// dismiss loading dialog
		DialogManager.dismissLoadingDialog();
		// reload new spare tire list
		NewSpareTireFragment.refreshList();
		// save repost data
		DocumentHelper.checkRepostData();
	}
}
