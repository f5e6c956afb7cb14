package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import my.com.valletra.fobotire2.R;

/**
 * Handles inCar save failure scenarios and displays a retry/cancel dialog to the user.
 */
class SaveFailureRunnable implements Runnable {
    /** Callback context reference for save attempt. */
    final SaveInCarListener saveListener;
    /** Optional error message received from the save failure callback. */
    final String message;

    /**
     * Constructs the failure runnable with the relevant callback and a message.
     *
     * @param saveListener The originating listener for the save attempt.
     * @param message The failure message (may be empty).
     */
    SaveFailureRunnable(SaveInCarListener saveListener, String message) {
        this.saveListener = saveListener;
        this.message = message;
    }

    /**
     * Displays a dialog with retry and abort options on save failure.
     * Uses a default message if the callback didn't provide one.
     */
    public void run() {
        // The message must not be null. An empty message is replaced by the generic retry text.
        String displayMessage = this.message;
        if (displayMessage.isEmpty()) {
            displayMessage = saveListener.sensorCallback.activity.getString(
                    R.string.global_failedToConnectServerRetry
            );
        }

        // Retry runs the sensor check and the save again through saveNewInCar. Cancel releases the
        // device or resets the connection, depending on its type, and then closes the wizard.
        DialogManager.showConfirmDialog(
                saveListener.sensorCallback.activity,
                saveListener.sensorCallback.activity.getString(R.string.err_failed_to_save_word),
                displayMessage,
                saveListener.sensorCallback.activity.getString(R.string.retry),
                saveListener.sensorCallback.activity.getString(R.string.cancel),
                new SaveFailureRetryListener(this),
                new SaveFailureAbortListener(this));
    }
}
