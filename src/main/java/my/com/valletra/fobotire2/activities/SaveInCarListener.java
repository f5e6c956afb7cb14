package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;

/**
 * Callback for handling responses from saving the new inCar document on the server.
 */
class SaveInCarListener  implements DocumentHelper.InCarSaveListener {
    // The sensor callback holding the activity and car data
    final SensorMappingCallback sensorCallback;

    /**
     * Constructs a new listener for handling inCar save callbacks.
     *
     * @param sensorCallback the parent callback containing activity context and car data
     */
    SaveInCarListener(SensorMappingCallback sensorCallback) {
        // Keeps the callback so the runnables can reach the activity, the car and the original
        // scan values for a retry.
        this.sensorCallback = sensorCallback;
    }

    /**
     * Called when an error occurs while saving the inCar.
     *
     * @param errorMessage the error message to handle in UI context
     */
    public void onError(String errorMessage) {
        sensorCallback.activity.runOnUiThread(
                new SaveFailureRunnable(this, errorMessage)
        );
    }  // post to main thread for showing error

    /**
     * Not used here.
     */
    public void onRetry() {
    }

    /**
     * Called when the inCar is saved successfully.
     *
     * @param successMessage the success message received from the server
     */
    public void onProgress(String successMessage) {
        // Each call posts a SaveSuccessRunnable, which clicks Next. A second call would move the
        // wizard on again.
        sensorCallback.activity.runOnUiThread(
                new SaveSuccessRunnable(this)
        );
    }  // post to main thread after saving the inCar

    /**
     * Called when the device has no internet connection during the save.
     */
    public void onNoInternetConnection() {
        // Offline and server errors get separate dialogs. Both retry through saveNewInCar and
        // abort the same way.
        sensorCallback.activity.runOnUiThread(new NoInternetSaveRunnable(this));
    }  // post to main thread if no internet connection
}
