/*
 * Forwards scan progress from InstallationHelper to the loading dialog by posting a
 * ProgressRunnable on the sensor activity's UI thread.
 */
package my.com.valletra.fobotire2.activities;

import app.document.InstallationHelper;

class ProgressListener implements InstallationHelper.ProgressListener {
	final SynchronizeClickListener synchronizeClickListener;

	ProgressListener(SynchronizeClickListener synchronizeClickListener) {
		this.synchronizeClickListener = synchronizeClickListener;
	}

	@Override
	public void onProgress(final int progress, final int total) {
		synchronizeClickListener.sensorActivity.runOnUiThread(new ProgressRunnable(this, progress, total));
	}
}
