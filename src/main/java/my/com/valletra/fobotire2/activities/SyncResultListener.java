/*
 * Receives the outcome of saving the car after a sensor activation and runs a Runnable for it on
 * the UI thread. Error and no connection both close the dialog, check repost data and queue the
 * car for repost. They then reset BLE and refresh the tyre views for the activated sensor. A retry
 * request logs out.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;

import my.com.valletra.fobotire2.FoboApplication;

class SyncResultListener implements DocumentHelper.InCarSaveListener {
	final AddSensorSaveCallback sensorSyncCallback;

	SyncResultListener(AddSensorSaveCallback sensorSyncCallback) {
		this.sensorSyncCallback = sensorSyncCallback;
	}

	@Override
	public void onError(String message) {
		sensorSyncCallback.addSensorClickListener.sensorActivity.runOnUiThread(new SyncFinishedRunnable(this));
	}

	@Override
	public void onRetry() {
		// Retry is posted on whichever activity is current, not the sensor activity, and is
		// skipped if none is current.
		if (FoboApplication.instance.getCurrentActivity() != null) {
			FoboApplication.instance.getCurrentActivity().runOnUiThread(new RefreshMainRunnable(this));
		}
	}

	@Override
	public void onProgress(final String message) {
		// The progress message is not passed on; the runnable only receives this listener.
		sensorSyncCallback.addSensorClickListener.sensorActivity.runOnUiThread(new SensorLabelDisplayRunnable(this));
	}

	@Override
	public void onNoInternetConnection() {
		sensorSyncCallback.addSensorClickListener.sensorActivity.runOnUiThread(new SyncNoNetworkRunnable(this));
	}
}
