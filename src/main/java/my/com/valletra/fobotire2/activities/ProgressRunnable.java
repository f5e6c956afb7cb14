/*
 * Carries one progress count and its total to the UI thread for the loading dialog, e.g. progress
 * 3 with total 10 for the third of ten steps.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

class ProgressRunnable implements Runnable {
	final ProgressListener progressListener;
	final int progress;
	final int total;

	ProgressRunnable(ProgressListener progressListener, int progress, int total) {
		this.progressListener = progressListener;
		this.progress = progress;
		this.total = total;
	}

	@Override
	public void run() {
		DialogManager.updateLoadingProgress(progress, total);
	}
}
