/*
 * Receives the outcome of saving a retried sensor document and turns each of the four outcomes
 * into a UI-thread runnable: a success dialog, an error dialog, a no-internet warning, or a logout
 * on an unauthorized response.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;

import my.com.valletra.fobotire2.FoboApplication;

class RetrySyncUpdateCallback implements DocumentHelper.ResultCallback {
    final RetrySyncSensorUpdateRunnable sensorUpdateRunnable;

    RetrySyncUpdateCallback(RetrySyncSensorUpdateRunnable sensorUpdateRunnable) {
        this.sensorUpdateRunnable = sensorUpdateRunnable;
    }

    @Override
    public void onSuccess() {
        sensorUpdateRunnable.resultCallback.requestRunnable.startRunnable.clickListener.activity.runOnUiThread(new RetrySyncSuccessDialogRunnable(this));
    }

    @Override
    public void onError(String error) {
        // The error text is dropped; the dialog shows a fixed message.
        sensorUpdateRunnable.resultCallback.requestRunnable.startRunnable.clickListener.activity.runOnUiThread(new RetrySyncErrorDialogRunnable(this));
    }

    @Override
    public void onNoInternetConnection() {
        sensorUpdateRunnable.resultCallback.requestRunnable.startRunnable.clickListener.activity.runOnUiThread(new RetrySyncNoInternetRunnable(this));
    }

    @Override
    public void onUnauthorized() {
        // Unlike the other outcomes, this one posts to the application's current activity rather
        // than the activity that started the retry; when there is no current activity, nothing is
        // posted.
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new RetrySyncRestartRunnable(this));
        }
    }
}
