/*
 * Runs after the settings update is saved. It closes the loading dialog, shows the success toast,
 * stores the recommended FT and RT values, creates a notification for each mapped sensor, resets
 * BLE and closes the activity.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.ToastHelper;

import android.content.Context;
import android.content.SharedPreferences;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Sensor;

class UpdateSuccessRunnable implements Runnable {
    final UpdateInCarListener updateListener;

    UpdateSuccessRunnable(UpdateInCarListener updateListener) {
        this.updateListener = updateListener;
    }

    public void run() {
        DialogManager.dismissLoadingDialog();
        ToastHelper.showToast(updateListener.activity, updateListener.activity.getString(R.string.settings_vehiclesetting_update_success_prompt), false);

        // This is the same post preference file that SaveSuccessRunnable marked pending; with the
        // defaults it receives 200 for FT and 200 for RT.
        SharedPreferences pref = updateListener.activity.getSharedPreferences("post" + updateListener.activity.carId, Context.MODE_PRIVATE);
        pref.edit().putInt("FT", updateListener.activity.ftRec).apply();
        pref.edit().putInt("RT", updateListener.activity.rtRec).apply();

        for (String bda : updateListener.car.getSensors().values()) {
            Sensor sensor = Sensor.getInstance(bda);
            Sensor.checkAlertType(sensor);
            Sensor.createNotification(sensor);  // Create notification for sensor
        }

        BleUtils.reset();

        updateListener.activity.finish();
    }
}
