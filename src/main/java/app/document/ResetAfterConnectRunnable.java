/*
 * On the UI thread, resets BLE state, stops GPS and logs out through the current activity, which
 * must be a FoboBaseActivity or the cast throws.
 */
package app.document;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;

class ResetAfterConnectRunnable implements Runnable {
    final SensorAddCallback sensorAddCallback;

    ResetAfterConnectRunnable(SensorAddCallback sensorAddCallback) {
        this.sensorAddCallback = sensorAddCallback;
    }

    @Override
    public void run() {
        BleUtils.reset();
        MileageHelper.stopGps();
        ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
    }
}
