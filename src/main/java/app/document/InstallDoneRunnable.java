/*
 * Runs on the UI thread when the P2 registration check is cancelled: it resets BleUtils, calls
 * MileageHelper.stopGps, then logs out the current activity, which must be a FoboBaseActivity.
 */
package app.document;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.activities.FoboBaseActivity;

class InstallDoneRunnable implements Runnable {

        private final FirmwareCheckCallback firmwareCheck;

        InstallDoneRunnable(FirmwareCheckCallback firmwareCheck) {
            this.firmwareCheck = firmwareCheck;
        }

        @Override
        public void run() {
            BleUtils.reset();
            MileageHelper.stopGps();
            ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
        }
    }
