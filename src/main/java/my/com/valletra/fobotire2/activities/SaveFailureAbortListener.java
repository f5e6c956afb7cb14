package my.com.valletra.fobotire2.activities;

import ble.ProgressUtils;

import app.document.BleUtils;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Handles the "Cancel" action in the inCar save failure dialog.
 * Differentiates between FT2 and other inCar types on abort.
 */
class SaveFailureAbortListener implements DialogInterface.OnClickListener {

    /** Reference to the original runnable, used for callback context. */
    final SaveFailureRunnable failureRunnable;

    /**
     * Constructs the abort listener with failure context.
     *
     * @param failureRunnable The runnable holding callback and car info.
     */
    SaveFailureAbortListener(SaveFailureRunnable failureRunnable) {
        this.failureRunnable = failureRunnable;
    }

    /**
     * Executes abort logic based on car type:
     * - other types: starts the automatic inCar release
     * - FT2: resets BLE connection
     *
     * @param dialogInterface The dialog that was dismissed.
     * @param i The button ID that was clicked.
     */
    public void onClick(DialogInterface dialogInterface, int i) {
        // Non-FT2 devices are released through ProgressUtils, matching the type split in
        // SaveSuccessRunnable. FT2 devices only have the BLE connection reset. Either way the
        // wizard closes.
        if (!failureRunnable.saveListener.sensorCallback.car.getIncarType().equals("FT2")) {
            Log.e("InstallIncarActivity", "onError: saveInCarDocument failed, start auto release inCar");

            ProgressUtils.releaseInCar();
            failureRunnable.saveListener.sensorCallback.activity.finish();
        } else {
            Log.e("InstallIncarActivity", "onError: saveInCarDocument failed, aborted");

            BleUtils.reset();
            failureRunnable.saveListener.sensorCallback.activity.finish();
        }
    }
}
