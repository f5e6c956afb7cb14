/*
 * Runs on the UI thread when the settings update finds no internet. It closes the loading dialog,
 * shows the same success toast as an online update, recomputes each sensor's alert type, creates
 * its notification and caches it, then caches the car for repost and closes the activity.
 */
package my.com.valletra.fobotire2.activities;

import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.ToastHelper;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Sensor;

class OfflineUpdateRunnable implements Runnable {
    final UpdateInCarListener updateListener;

    OfflineUpdateRunnable(UpdateInCarListener updateListener) {
        this.updateListener = updateListener;
    }

    public void run() {
        DialogManager.dismissLoadingDialog();
        ToastHelper.showToast(updateListener.activity, updateListener.activity.getString(R.string.settings_vehiclesetting_update_success_prompt), false);

        for (String bda : updateListener.car.getSensors().values()) {
            Sensor sensor = Sensor.getInstance(bda);
            sensor.setAlertType(Sensor.checkAlertType(sensor));
            Sensor.createNotification(sensor);  // Create notification for sensor

            CacheMemoryHelper.storeSensor(sensor);
        }
        CacheMemoryHelper.storeInCarRepost(updateListener.car);

        updateListener.activity.finish();
    }
}
