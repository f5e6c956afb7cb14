/*
 * Turns each outcome of saving the updated car document into UI work. Errors and progress both
 * post the retry-or-finish step on the install activity's UI thread. A missing connection posts
 * the offline completion step. A retry request logs the user out. The stored sensor and car let
 * those later steps update the cache and the tyre views.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

class NewSensorInCarSaveListener implements DocumentHelper.InCarSaveListener {
    final NewSensorInstallListener outer;
    final Sensor sensor;
    final InCar inCar;

    NewSensorInCarSaveListener(NewSensorInstallListener outer, Sensor sensor, InCar inCar) {
        this.outer = outer;
        this.sensor = sensor;
        this.inCar = inCar;
    }

    @Override
    public void onError(String message) {
        // Four hops lead from the install listener to the activity: the version callback, the
        // install runnable, then the click listener.
        outer.outer.outer.outer.activity.runOnUiThread(new NewSensorRetryOrFinishRunnable(this));
    }

    @Override
    public void onRetry() {
        // The logout runs only when some activity is current; if none is, the retry request is
        // dropped.
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new NewSensorLogoutRunnable(this));
        }
    }

    @Override
    public void onProgress(String message) {
        outer.outer.outer.outer.activity.runOnUiThread(new NewSensorRetryOrFinishRunnable(this));
    }

    @Override
    public void onNoInternetConnection() {
        outer.outer.outer.outer.activity.runOnUiThread(new NewSensorOfflineRunnable(this));
    }
}
