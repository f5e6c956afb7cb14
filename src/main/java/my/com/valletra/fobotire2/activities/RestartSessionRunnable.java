/*
 * Runs when the settings save asks for a retry: it stops the BLE scan and GPS, then logs out
 * through the current activity, which must be a FoboBaseActivity for the cast to succeed.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.MileageHelper;

import my.com.valletra.fobotire2.FoboApplication;

class RestartSessionRunnable implements Runnable {
    final UpdateInCarListener updateListener;

    RestartSessionRunnable(UpdateInCarListener updateListener) {
        this.updateListener = updateListener;
    }

    public void run() {
        BleUtils.stopScan();
        MileageHelper.stopGps();
        ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
    }
}
