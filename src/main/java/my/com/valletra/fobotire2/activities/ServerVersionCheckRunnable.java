package my.com.valletra.fobotire2.activities;

import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.ToastHelper;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Sensor;

class ServerVersionCheckRunnable implements Runnable {
    final UpdateInCarListener updateListener;
    final String message;

    ServerVersionCheckRunnable(UpdateInCarListener updateListener, String message) {
        this.updateListener = updateListener;
        this.message = message;
    }

    public void run() {
        DialogManager.dismissLoadingDialog();
        // The match is case-insensitive, but the number is taken 3 characters past the first "is"
        // in the original text. For example, "Server version is 7" gives 7. An earlier "is" or a
        // non-numeric tail makes parseInt throw.
        if (message.toLowerCase().contains("server version is")) {
            int serverVersion = Integer.parseInt(message.substring(message.indexOf("is") + 3));
            DialogManager.showConfirmDialog(
                    updateListener.activity,
                    updateListener.activity.getString(R.string.global_versionMismatch),
                    String.format(updateListener.activity.getString(R.string.install_incar_version_mismatch_message), updateListener.car.getName(), updateListener.car.getAirpair()),
                    updateListener.activity.getString(R.string.global_UpgradeVersion),
                    updateListener.activity.getString(R.string.cancel),
                    new VersionUpgradeListener(this, serverVersion),
                    new VersionMismatchDismissListener(this));
        } else {
            // Any other error is treated like an offline save: a success toast, sensors refreshed
            // and cached, and the car queued through storeInCarRepost before closing.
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
}
