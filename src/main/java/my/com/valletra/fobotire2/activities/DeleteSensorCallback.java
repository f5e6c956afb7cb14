/*
 * Receives the outcome of saving the car document after a spare sensor's data was deleted. Error,
 * progress and no-connection reports each run a runnable on the listener's activity. onRetry
 * instead uses the application's current activity and does nothing when there is none.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;

import my.com.valletra.fobotire2.FoboApplication;

class DeleteSensorCallback implements DocumentHelper.InCarSaveListener {
    final DeleteSensorDataRunnable deleteSensorDataRunnable;

    DeleteSensorCallback(DeleteSensorDataRunnable deleteSensorDataRunnable) {
        this.deleteSensorDataRunnable = deleteSensorDataRunnable;
    }

    @Override
    public void onError(String error) {
        // ResetAfterFailureRunnable queues a car for repost rather than dropping the change.
        deleteSensorDataRunnable.spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.activity.runOnUiThread(new ResetAfterFailureRunnable(this));
    }

    @Override
    public void onRetry() {
        if (FoboApplication.instance.getCurrentActivity() != null)
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new RefreshMainScreenRunnable(this));
    }

    @Override
    public void onProgress(String error) {
        // The string argument is not used. ShowFailureToastRunnable shows a fixed resource message
        // and, unlike the error path, queues no repost.
        deleteSensorDataRunnable.spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.activity.runOnUiThread(new ShowFailureToastRunnable(this));
    }

    @Override
    public void onNoInternetConnection() {
        deleteSensorDataRunnable.spareTireCleanupCallback.releaseCheckCallback.releaseClickListener.activity.runOnUiThread(new ResetAfterNoInternetRunnable(this));
    }
}
