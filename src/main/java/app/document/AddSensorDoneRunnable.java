/*
 * Runs on the UI thread when saving a tire-path sensor document is unauthorized: it resets
 * BleUtils, calls MileageHelper.stopGps, then logs out the current activity, which must be a
 * FoboBaseActivity.
 */
package app.document;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;

class AddSensorDoneRunnable implements Runnable {

        private final AddSensorListener addSensorListener;

        AddSensorDoneRunnable(AddSensorListener addSensorListener) {
            this.addSensorListener = addSensorListener;
        }

        @Override
        public void run() {
            BleUtils.reset();
            MileageHelper.stopGps();
            ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
        }
    }
