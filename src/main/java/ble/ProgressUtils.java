/*
 * Keeps a busy flag and undoes an in-car pairing made by the install flow. releaseInCar works out
 * which car object belongs to the last scanned unit. It then connects to that unit through
 * BleUtils with the final argument true. The BLE state is reset whatever the connection outcome.
 */
package ble;

import android.util.Log;

import java.util.HashMap;

import app.document.BleUtils;
import app.document.InstallationHelper;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.InCar;

/**
 * State of the in-car unit that the install wizard has just paired: busy once its car is saved,
 * and releaseInCar to undo the pairing when the car could not be saved.
 */
public abstract class ProgressUtils {

    /**
     * Set false at the start of every release; setBusy is the only other writer.
     */
    private static boolean busy = false;

    public static void setBusy(boolean isBusy) {
        busy = isBusy;
    }

    /**
     * Releases the unit found by the last install scan from this user (as the car that the install
     * built for it, which knows the unit's type), then resets the BLE connection.
     */
    public static void releaseInCar() {
        // Cleared first, so the flag is false even when there is no scan to release.
        busy = false;
        // With no scanned device there is nothing to connect to, so only the BLE state is reset.
        if (InstallationHelper.bestScan == null) {
            BleUtils.reset();
            return;
        }
        // The address loses its colons, e.g. AA:BB:CC:11:22:33 becomes AABBCC112233, the form used
        // as the key in the in-car list.
        String bda = InstallationHelper.bestScan.getDevice().getAddress().replace(":", "");
        InCar car = InCar.getIncarList().get(bda);
        // Lookup order: the stored car list, then the car the install just built if its BDA
        // matches, else a bare InCar carrying only the airpair.
        if (car == null && InstallationHelper.installedInCar != null && bda.equals(InstallationHelper.installedInCar.getBda())) {
            car = InstallationHelper.installedInCar;
        } else if (car == null) {
            car = new InCar();
            car.setAirpair(bda);
        }
        // Passes an empty sensor map. Only onResult and onFailed act, and both end in a BLE reset.
        BleUtils.connectInCarSensors(FoboApplication.instance, InstallationHelper.bestScan.getDevice(), car, new HashMap<>(), true, new BleUtils.ConnectionCallback() {
            @Override
            public void onResult(boolean failed, String message, String tireData) {
                Log.e("ProgressUtils", "releaseInCar: failed = " + failed + ", " + message);
                BleUtils.reset();
            }

            @Override
            public void onFinalizing() {
            }

            @Override
            public void onDiscovered() {
            }

            @Override
            public void onConnected() {
            }

            @Override
            public void onAuthenticated() {
            }

            @Override
            public void onFailed() {
                BleUtils.reset();
            }
        });
    }
}
