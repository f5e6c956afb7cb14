package my.com.valletra.fobotire2.activities;

import ble.ProgressUtils;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.MileageHelper;
import app.document.ToastHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;

/**
 * Executes UI and system updates after successfully installing and binding an inCar device.
 *
 * <p>This runnable handles post-installation cleanup (e.g., progress dialog dismissal),
 * connection resets and triggers UI transitions. Also handles
 * feature-specific actions such as mileage tracking and P2 migration flags.</p>
 */
class SaveSuccessRunnable implements Runnable {
    final SaveInCarListener saveListener;

    /**
     * Constructs the runnable with the success listener reference.
     *
     * @param saveListener The listener containing success context.
     */
    SaveSuccessRunnable(SaveInCarListener saveListener) {
        this.saveListener = saveListener;
    }

    /**
     * Finalizes installation UI and logic.
     *
     * <p>Updates the dialog, stores flags, resets the connection and moves to the next step.</p>
     */
    public void run() {
        // The bar is filled to 100 of 100 and the completed text is set just before the dialog is
        // dismissed.
        DialogManager.updateLoadingProgress(100, 100);
        DialogManager.updateLoadingMessage(FoboApplication.instance.getString(R.string.global_completed_word));
        DialogManager.dismissLoadingDialog();

        ToastHelper.showToast(saveListener.sensorCallback.activity.getApplicationContext(), saveListener.sensorCallback.activity.getString(R.string.install_incar_successfully_added_message), false);

        // Save device bonding status
        BleUtils.updateInCar(saveListener.sensorCallback.car.getBda(), true);

        // Only non-FT2 types set ProgressUtils busy. The abort listeners follow the same split and
        // call releaseInCar only for non-FT2 types.
        if (!saveListener.sensorCallback.car.getIncarType().equals("FT2")) {
            ProgressUtils.setBusy(true);
        }

        // The key comes from the cached instance for carId, not from the saved car. From here on,
        // the activity's carId, inCarKey and incarType are set, and the photo keys and pressure
        // dialog depend on them.
        InCar inCar = InCar.getInstance(saveListener.sensorCallback.carId);
        saveListener.sensorCallback.activity.inCarKey = inCar.getKey();
        saveListener.sensorCallback.activity.incarType = saveListener.sensorCallback.car.getIncarType();
        saveListener.sensorCallback.activity.carId = saveListener.sensorCallback.carId;
        saveListener.sensorCallback.activity.carNameText.setText(saveListener.sensorCallback.activity.carId);

        // Flag post-scan sync as pending
        SharedPreferences post = saveListener.sensorCallback.activity.getSharedPreferences("post" + saveListener.sensorCallback.activity.carId, Context.MODE_PRIVATE);
        // UpdateSuccessRunnable later stores the recommended pressures in this same "post"+carId
        // file.
        post.edit().putBoolean("pending", true).apply();

        SharedPreferences check = saveListener.sensorCallback.activity.getSharedPreferences("check" + saveListener.sensorCallback.activity.carId, Context.MODE_PRIVATE);
        check.edit().putBoolean("isNew", true).apply();

        // Start mileage tracking if enabled
        if (FoboApplication.instance.getBooleanPreference("MILEAGE_CHECKING", false)) {
            MileageHelper.startGps(FoboApplication.instance);
        }

        // Mark P2 migration flag if needed
        if (saveListener.sensorCallback.car.getIncarType().equals("P2")) {
            // The P2 flag is kept separately for each carId.
            FoboApplication.instance.putBooleanPreference("FIRST_SYNC_MIGRATION_P2" + saveListener.sensorCallback.carId, true);
        }

        // Reset BLE connection
        BleUtils.reset();

        // After these logs Next is clicked. currentStep is 1, so it becomes 2 and the photo step
        // shows.
        Log.e("Installed", saveListener.sensorCallback.car.getAirpair());
        Log.e("Installed", saveListener.sensorCallback.car.getSensors().toString());

        // Proceed to next step
        saveListener.sensorCallback.activity.nextButton.callOnClick();
    }
}
