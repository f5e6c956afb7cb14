/*
 * Handles an error from the settings update save. If the message names a server version, the user
 * can upgrade through VersionUpgradeListener, which retries with that version plus one, or cancel
 * through VersionMismatchDismissListener. Any other message gets the same handling as a
 * no-internet update: success toast, sensor alerts recomputed and cached, car cached for repost
 * and activity finished.
 */
package my.com.valletra.fobotire2.activities;

import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.ToastHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        // The match is case-insensitive, and the number is the run of digits that follows
        // "server version is". For example, "Server version is 7." gives 7.
        Matcher versionMatcher = Pattern.compile("server version is\\s*(\\d+)", Pattern.CASE_INSENSITIVE).matcher(message);
        if (versionMatcher.find()) {
            // The group holds only digits, so parseInt can fail only when the number exceeds the
            // int range.
            int serverVersion = Integer.parseInt(versionMatcher.group(1));
            DialogManager.showConfirmDialog(
                    updateListener.activity,
                    updateListener.activity.getString(R.string.global_versionMismatch),
                    String.format(updateListener.activity.getString(R.string.install_incar_version_mismatch_message), updateListener.car.getName(), updateListener.car.getAirpair()),
                    updateListener.activity.getString(R.string.global_UpgradeVersion),
                    updateListener.activity.getString(R.string.cancel),
                    new VersionUpgradeListener(this, serverVersion),
                    new VersionMismatchDismissListener(this));
        } else {
            // This path shows the update-success prompt even though it started from an error
            // callback.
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
