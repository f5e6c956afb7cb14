package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Listener for the "Retry" button in the inCar save failure dialog.
 * Re-triggers the save process with the current state of the car object.
 */
class SaveFailureRetryListener implements DialogInterface.OnClickListener {
    /** Reference to the failure runnable, used to access callback context. */
    final SaveFailureRunnable failureRunnable;

    /**
     * Constructs the retry listener with the associated runnable context.
     *
     * @param failureRunnable The runnable containing save callback info.
     */
    SaveFailureRetryListener(SaveFailureRunnable failureRunnable) {
        this.failureRunnable = failureRunnable;
    }

    /**
     * Retries the inCar save operation by re-calling saveNewInCar.
     *
     * @param dialogInterface The dialog that was dismissed.
     * @param i The button ID that was clicked.
     */
    public void onClick(DialogInterface dialogInterface, int i) {
        Log.e("InstallIncarActivity", "onError: saveInCarDocument failed, retry save");

        // The same car object and the original unchecked sensor list are passed back, with carId
        // in the docId position. checkValidSensors therefore runs again, and SensorMappingCallback
        // rewrites the sensors and the version from scratch.
        failureRunnable.saveListener.sensorCallback.activity.saveNewInCar(
                failureRunnable.saveListener.sensorCallback.car,
                failureRunnable.saveListener.sensorCallback.carId,
                failureRunnable.saveListener.sensorCallback.sensorList,
                failureRunnable.saveListener.sensorCallback.frontSensors,
                failureRunnable.saveListener.sensorCallback.rearSensors);
    }
}
