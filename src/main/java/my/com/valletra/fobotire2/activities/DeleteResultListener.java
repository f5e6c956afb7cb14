/*
 * Receives the outcome of saving a car after one of its spare tire sensors was removed. It moves
 * each outcome onto the UI thread as a Runnable. An error or no connection queues the activity's
 * car for repost and shows an error toast. Progress reloads the car list first, and a retry
 * request logs the user out.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;

import my.com.valletra.fobotire2.FoboApplication;

class DeleteResultListener implements DocumentHelper.InCarSaveListener {
	final DeleteSensorRunnable deleteSensorRunnable;

	DeleteResultListener(DeleteSensorRunnable deleteSensorRunnable) {
		this.deleteSensorRunnable = deleteSensorRunnable;
	}

	@Override
	public void onError(String message) {
		deleteSensorRunnable.spareTireRemovalCallback.clearSensorCallback.releaseCheckCallback.releaseClickListener.activity.runOnUiThread(new ErrorDialogRunnable(this));
	}

	@Override
	public void onRetry() {
		// Retry is posted on whichever activity is current rather than the removal activity, and
		// is skipped if none is current.
		if (FoboApplication.instance.getCurrentActivity() != null) {
			FoboApplication.instance.getCurrentActivity().runOnUiThread(new MainRefreshRunnable(this));
		}
	}

	@Override
	public void onProgress(final String message) {
		// The progress message is ignored; the runnable only reloads the car list.
		deleteSensorRunnable.spareTireRemovalCallback.clearSensorCallback.releaseCheckCallback.releaseClickListener.activity.runOnUiThread(new DelayedToastRunnable(this));
	}

	@Override
	public void onNoInternetConnection() {
		// No connection gets its own runnable, whose steps match the error path.
		deleteSensorRunnable.spareTireRemovalCallback.clearSensorCallback.releaseCheckCallback.releaseClickListener.activity.runOnUiThread(new ToastErrorRunnable(this));
	}
}
