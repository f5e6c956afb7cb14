package my.com.valletra.fobotire2.activities;

import ble.ProgressUtils;

import app.document.BleUtils;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Handles the abort action when no internet connection is available during an inCar save.
 *
 * <p>The behavior depends on the inCar type:
 * - For non-FT2 cars, it starts the automatic inCar release.
 * - For FT2 cars, it resets the BLE connection manually.</p>
 */
class NoInternetAbortListener implements DialogInterface.OnClickListener {
    final NoInternetSaveRunnable noInternetRunnable;

    /**
     * Constructs the listener with a reference to the save callback runnable.
     *
     * @param noInternetRunnable The runnable handling the no internet scenario.
     */
    NoInternetAbortListener(NoInternetSaveRunnable noInternetRunnable) {
        this.noInternetRunnable = noInternetRunnable;
    }

    /**
     * Called when the user clicks "Abort" in the dialog.
     *
     * @param dialog The current dialog interface.
     * @param which The button that was clicked.
     */
    public void onClick(DialogInterface dialog, int which) {
        // The type check matches SaveFailureAbortListener. Any type other than FT2 is released
        // through ProgressUtils, and FT2 only resets the BLE connection. The activity closes in
        // both cases.
        if (!noInternetRunnable.saveListener.sensorCallback.car.getIncarType().equals("FT2")) {
            Log.e("InstallIncarActivity", "onNoInternetConnection: saveInCarDocument failed, start auto release inCar");

            ProgressUtils.releaseInCar();
            noInternetRunnable.saveListener.sensorCallback.activity.finish();
        } else {
            Log.e("InstallIncarActivity", "onNoInternetConnection: saveInCarDocument failed, aborted");

            BleUtils.reset();
            noInternetRunnable.saveListener.sensorCallback.activity.finish();
        }
    }
}
