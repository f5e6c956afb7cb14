/*
 * Maps the four outcomes of saving the car document after a sensor removal onto UI-thread
 * runnables. Progress completes the removal with a message; no connection and error both queue the
 * car for repost and refresh the views; retry logs the user out.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;

import my.com.valletra.fobotire2.FoboApplication;

class SensorRemoveSuccessCallback implements DocumentHelper.InCarSaveListener {
    final SensorRemoveResultCallback resultCallback;

    SensorRemoveSuccessCallback(SensorRemoveResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void onProgress(String message) {
        resultCallback.confirmListener.clickListener.activity.runOnUiThread(new SensorRemoveCompleteRunnable(this));
    }

    @Override
    public void onNoInternetConnection() {
        resultCallback.confirmListener.clickListener.activity.runOnUiThread(new SensorRemoveNoInternetRunnable(this));
    }

    @Override
    public void onRetry() {
        // Retry posts to the application's current activity and does nothing when there is none;
        // the other three outcomes post to the activity that began the removal.
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new SensorRemoveLogoutRunnable(this));
        }
    }

    @Override
    public void onError(String message) {
        resultCallback.confirmListener.clickListener.activity.runOnUiThread(new SensorRemoveFinishRunnable(this));
    }
}
