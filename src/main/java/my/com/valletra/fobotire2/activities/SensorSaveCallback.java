/*
 * Receives the server's result of saving a replaced sensor and its car. Message, error and
 * no-connection outcomes each post a runnable onto the sensor activity's UI thread. Those
 * runnables read the sensor, the car and the activity chain from this object. Completion instead
 * refreshes the activity currently on screen.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import app.document.BleUtils;
import my.com.valletra.fobotire2.utils.ListRefreshHelper;
import app.document.DocumentHelper;

/**
 * Run when callback from Server
 */
class SensorSaveCallback implements DocumentHelper.ConnectionListener {

    final SensorInstallCallback sensorInstallCallback;
    final Sensor sensor;
    /**
     * The car as it was when this callback was built; the error and no-connection runnables pass
     * it to restoreInCar.
     */
    final InCar car;

    SensorSaveCallback(SensorInstallCallback sensorInstallCallback, Sensor sensor, InCar inCar) {
        this.sensorInstallCallback = sensorInstallCallback;
        this.sensor = sensor;
        this.car = inCar;
    }

    @Override
    public void onMessage(String title) {
        // A server message is handled by ReplaceSuccessRunnable; the title is not used.
        sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity.runOnUiThread(new ReplaceSuccessRunnable(this));
    }

    @Override
    public void onError(String title) {
        sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity.runOnUiThread(new ReplaceErrorRunnable(this));
    }

    @Override
    public void onNoInternetConnection() {
        sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity.runOnUiThread(new ReplaceNoConnectionRunnable(this));

    }

    @Override
    public void onComplete() {
        // Skipped when no activity is tracked. Unlike the disable callbacks, this completion does
        // not dismiss the loading dialog; the replace runnables do that.
        if (FoboApplication.activityTracker.getCurrentActivity() != null) { // only run DialogHelper when current onscreen
            FoboApplication.activityTracker.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    BleUtils.reset();
                    ListRefreshHelper.refresh();
                    ((FoboBaseActivity) FoboApplication.activityTracker.getCurrentActivity()).refreshViews();
                }
            });
        }
    }
}
