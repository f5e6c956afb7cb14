/*
 * After a cancelled lookup, resets BLE state, stops GPS and logs out via the current activity,
 * which must be a FoboBaseActivity or the cast fails.
 */
package app.document;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;

class ResetToActivityRunnable implements Runnable {
    final SensorLookupCallback sensorLookupCallback;

    ResetToActivityRunnable(SensorLookupCallback sensorLookupCallback) {
        this.sensorLookupCallback = sensorLookupCallback;
    }

    @Override
    public void run() {
        BleUtils.reset();
        MileageHelper.stopGps();
        ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
    }
}
