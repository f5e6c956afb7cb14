/*
 * Ends the session when the sensor save comes back unauthorized: clears BLE state, stops GPS
 * tracking, then logs out through the current activity on the UI thread.
 */
package app.document;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;

class FinishInstallRunnable implements Runnable{
    final InstallSensorCallback installSensorCallback;

    FinishInstallRunnable(InstallSensorCallback installSensorCallback) {
        this.installSensorCallback = installSensorCallback;
    }

    @Override
    public void run() {
        BleUtils.reset();
        MileageHelper.stopGps();
        ((FoboBaseActivity)FoboApplication.instance.getCurrentActivity()).logout();
    }
}
