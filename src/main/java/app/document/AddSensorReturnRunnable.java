/*
 * Runs on the UI thread when the tire-path registration check is cancelled: it resets BleUtils,
 * calls MileageHelper.stopGps, then logs out the current activity, which must be a
 * FoboBaseActivity.
 */
package app.document;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;

class AddSensorReturnRunnable implements Runnable {

        private final AddSensorCallback addSensorCallback;

        AddSensorReturnRunnable(AddSensorCallback addSensorCallback) {
            this.addSensorCallback = addSensorCallback;
        }

        @Override
        public void run() {
            BleUtils.reset();
            MileageHelper.stopGps();
            ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
        }
    }
