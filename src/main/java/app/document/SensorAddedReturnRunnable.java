/*
 * Runs on the UI thread when saving a P2 sensor document is unauthorized: it resets BleUtils,
 * calls MileageHelper.stopGps, then logs out the current activity, which must be a
 * FoboBaseActivity.
 */
package app.document;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;

class SensorAddedReturnRunnable implements Runnable {

        private final SensorAddListener sensorAddListener;

        SensorAddedReturnRunnable(SensorAddListener sensorAddListener) {
            this.sensorAddListener = sensorAddListener;
        }

        @Override
        public void run() {
            BleUtils.reset();
            MileageHelper.stopGps();
            ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
        }
    }
