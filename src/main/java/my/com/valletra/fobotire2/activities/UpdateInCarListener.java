package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.InCar;

/**
 * Handles the server reply to persistInCar. Success and offline close the wizard. An error may
 * offer a version upgrade instead.
 */
class UpdateInCarListener implements DocumentHelper.InCarSaveListener {
    final InstallIncarActivity activity;
    final InCar car;

    UpdateInCarListener(InstallIncarActivity activity, InCar car) {
        this.activity = activity;
        this.car = car;
    }

    public void onError(String message) {
        activity.runOnUiThread(new ServerVersionCheckRunnable(this, message));
    }  // post to main thread when server version checked and pass data that needed for error

    public void onRetry() {
        // Uses the foreground activity, which may not be this one, and does nothing if there is
        // none.
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new RestartSessionRunnable(this));
        }
    }  // Stop services and log out on the current screen

    public void onProgress(String message) {
        activity.runOnUiThread(new UpdateSuccessRunnable(this));
    }  // post to main thread after saveInCar

    public void onNoInternetConnection() {
        activity.runOnUiThread(new OfflineUpdateRunnable(this));
    }  // post to main thread if no internet connection
}
