package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Listener for the retry button when no internet connection is available during inCar save.
 *
 * <p>This class attempts to re-perform the save operation by calling
 * the {@code saveNewInCar()} method of the activity with original parameters.</p>
 */
class NoInternetRetryListener implements DialogInterface.OnClickListener {
    final NoInternetSaveRunnable noInternetRunnable;

    /**
     * Constructs a new retry listener tied to the offline runnable.
     *
     * @param noInternetRunnable The runnable that initiated the offline dialog.
     */
    NoInternetRetryListener(NoInternetSaveRunnable noInternetRunnable) {
        this.noInternetRunnable = noInternetRunnable;
    }

    /**
     * Triggered when the user selects "Retry" in the offline dialog.
     *
     * @param dialog The current dialog interface.
     * @param which The button that was clicked.
     */
    public void onClick(DialogInterface dialog, int which) {
        Log.e("InstallIncarActivity", "onNoInternetConnection: saveInCarDocument failed, retry save");

        // Passes the original car, carId as docId, and the unchecked sensor list, so the whole
        // validation and mapping is repeated. Only the car object carries over from the failed
        // attempt, and its sensors are overwritten.
        noInternetRunnable.saveListener.sensorCallback.activity.saveNewInCar(
                noInternetRunnable.saveListener.sensorCallback.car,
                noInternetRunnable.saveListener.sensorCallback.carId,
                noInternetRunnable.saveListener.sensorCallback.sensorList,
                noInternetRunnable.saveListener.sensorCallback.frontSensors,
                noInternetRunnable.saveListener.sensorCallback.rearSensors);
    }
}
