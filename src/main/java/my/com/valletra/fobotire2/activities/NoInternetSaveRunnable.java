package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import my.com.valletra.fobotire2.R;

/**
 * Executes when there is no network connection during inCar save operation.
 *
 * <p>This runnable displays an offline warning dialog to the user, allowing them
 * to retry the save operation or cancel based on the vehicle type (FT2 or not).</p>
 */
class NoInternetSaveRunnable implements Runnable {
    final SaveInCarListener saveListener;

    /**
     * Constructs a new dialog runner with the reference to the save listener.
     *
     * @param saveListener The listener that manages the original save callback.
     */
    NoInternetSaveRunnable(SaveInCarListener saveListener) {
        this.saveListener = saveListener;
    }

    /**
     * Shows the offline warning dialog with retry and abort options.
     */
    public void run() {
        // Unlike SaveFailureRunnable, this dialog always shows the generic retry text. Its Retry
        // and Cancel handlers behave like those in the failure dialog: retry through saveNewInCar,
        // abort by type.
        DialogManager.showConfirmDialog(
                saveListener.sensorCallback.activity,
                saveListener.sensorCallback.activity.getString(R.string.err_failed_to_save_word),
                saveListener.sensorCallback.activity.getString(R.string.global_failedToConnectServerRetry),
                saveListener.sensorCallback.activity.getString(R.string.retry),
                saveListener.sensorCallback.activity.getString(R.string.cancel),
                new NoInternetRetryListener(this),
                new NoInternetAbortListener(this)
        );
    }
}
