/*
 * Completes a successful install or replacement on the UI side. It saves the car for reposting,
 * updates the sensor's BDA in the BLE layer, resets alerts and refreshes the fragment. It then
 * ends in one of three ways, chosen from the SensorClickListener reached through
 * installCallback.saveCallback.statusListener.runnable: a replaced dialog, the next step of a
 * sequential install, or an install-complete dialog. Both dialogs restart BLE scanning only from
 * their button handlers.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.CacheMemoryHelper;

class InstallCompleteRunnable implements Runnable {
    final InstallCallback installCallback;

    InstallCompleteRunnable(InstallCallback installCallback) {
        this.installCallback = installCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        CacheMemoryHelper.storeInCarRepost(installCallback.car);
        BleUtils.updateSensor(installCallback.sensor.getBda(), true);
        AlertUtils.reset();
        installCallback.saveCallback.statusListener.runnable.clickListener.activity.refreshFragment();
        // Replacement is tested first, so a replaced sensor never advances a sequence even when
        // sequential is set.
        if (installCallback.saveCallback.statusListener.runnable.clickListener.replacing) {
            DialogManager.showInfoWarningDialog(installCallback.saveCallback.statusListener.runnable.clickListener.activity, installCallback.saveCallback.statusListener.runnable.clickListener.activity.getString(R.string.replaced), installCallback.saveCallback.statusListener.runnable.clickListener.activity.getString(R.string.replaced_msg), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BleUtils.startScan();
                }
            });
        } else if (installCallback.saveCallback.statusListener.runnable.clickListener.sequential && installCallback.saveCallback.statusListener.runnable.clickListener.sensorIndex < 4) {
            // sequential installation: continue with the next wheel
            installCallback.saveCallback.statusListener.runnable.clickListener.sensors.put(installCallback.saveCallback.statusListener.runnable.clickListener.sensorIndex, installCallback.sensor);
            // The sensor is stored in the shared sensors map under its wheel index before the next
            // dialog opens, so that dialog gets the wheels installed so far. Example: index 2
            // stores under key 2 and opens the dialog for 3; index 4 fails the less-than-4 test
            // and ends in the completion dialog.
            installCallback.saveCallback.statusListener.runnable.clickListener.activity.showInstallSensorDialog(installCallback.saveCallback.statusListener.runnable.clickListener.sensorIndex + 1, installCallback.saveCallback.statusListener.runnable.clickListener.sensors, false, false, null, null, null, null, null, installCallback.saveCallback.statusListener.runnable.clickListener.sequential);
        } else {
            // Reached for a non-sequential install, or for index 4 and above in a sequence.
            DialogManager.showInfoWarningDialog(installCallback.saveCallback.statusListener.runnable.clickListener.activity, installCallback.saveCallback.statusListener.runnable.clickListener.activity.getString(R.string.install_complete), installCallback.saveCallback.statusListener.runnable.clickListener.activity.getString(R.string.install_complete_msg), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BleUtils.startScan();
                }
            });
        }
    }
}
