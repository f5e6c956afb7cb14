/*
 * Logs the user out when the car save asks for a retry. It first stops Bluetooth scanning and GPS
 * tracking so that neither keeps running afterwards.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.MileageHelper;

import my.com.valletra.fobotire2.FoboApplication;

class NewSensorLogoutRunnable implements Runnable {
    final NewSensorInCarSaveListener outer;

    NewSensorLogoutRunnable(NewSensorInCarSaveListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        BleUtils.stopScan();
        MileageHelper.stopGps();
        ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
    }
}
