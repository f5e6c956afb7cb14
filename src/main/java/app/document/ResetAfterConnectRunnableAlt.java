/*
 * Resets BLE state, stops GPS, then logs out through the current activity on the UI thread; that
 * activity must be a FoboBaseActivity for the cast to succeed.
 */
package app.document;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;

class ResetAfterConnectRunnableAlt implements Runnable {
    final SensorAddCallbackAlt sensorAddCallbackAlt;

    ResetAfterConnectRunnableAlt(SensorAddCallbackAlt sensorAddCallbackAlt) {
        this.sensorAddCallbackAlt = sensorAddCallbackAlt;
    }

    @Override
    public void run() {
        BleUtils.reset();
        MileageHelper.stopGps();
        ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
    }
}
