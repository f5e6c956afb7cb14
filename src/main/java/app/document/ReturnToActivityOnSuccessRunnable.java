/*
 * Created by SensorReplaceCallback; on the UI thread it calls BleUtils.reset and
 * MileageHelper.stopGps, then logs out through the current activity, which must be a
 * FoboBaseActivity or the cast throws.
 */
package app.document;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;

class ReturnToActivityOnSuccessRunnable implements Runnable {
    final SensorReplaceCallback outer;

    ReturnToActivityOnSuccessRunnable(SensorReplaceCallback outer) {
        this.outer = outer;
    }

    @Override // java.lang.Runnable
    public void run() {
        BleUtils.reset();
        MileageHelper.stopGps();
        ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
    }
}
