/*
 * Runs on the UI thread through InstallCallback. It dismisses the loading dialog, restores the
 * callback's car from the cache, calls BleUtils.updateSensor for the sensor's address, resets
 * alerts and refreshes the fragment. The next step depends on the SensorClickListener reached
 * through the chain. A replacement shows the replaced dialog. A multi-tire install below position
 * 4 stores the sensor and opens the dialog for the next position. Every other case shows the
 * install-complete dialog.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.CacheMemoryHelper;

class InstallFailedRunnable implements Runnable {

    final InstallCallback installCallback;

    InstallFailedRunnable(InstallCallback installCallback) {
        this.installCallback = installCallback;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        CacheMemoryHelper.restoreInCar(installCallback.car);
        BleUtils.updateSensor(installCallback.sensor.getBda(), true);
        AlertUtils.reset();
        installCallback.installOwner.installStatusListener.clickListener.sensorClickListener.sensorActivity.refreshFragment();
        // The replacing flag is checked first, so a replacement never enters the multi-tire
        // branch.
        if (installCallback.installOwner.installStatusListener.clickListener.sensorClickListener.replacing) {
            DialogManager.showInfoWarningDialog(installCallback.installOwner.installStatusListener.clickListener.sensorClickListener.sensorActivity,
                    installCallback.installOwner.installStatusListener.clickListener.sensorClickListener.sensorActivity.getString(R.string.replaced),
                    installCallback.installOwner.installStatusListener.clickListener.sensorClickListener.sensorActivity.getString(R.string.replaced_msg),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Scanning restarts only when the user presses the dialog button, not
                            // when the dialog appears.
                            BleUtils.startScan();
                        }
                    });
        } else {
            // Multi-tire installs advance one position at a time. Any position below 4 stores the
            // sensor and opens the next position, e.g. position 2 opens position 3. Position 4 or
            // higher falls through to the completion dialog.
            if (installCallback.installOwner.installStatusListener.clickListener.sensorClickListener.multiTire &&
                    installCallback.installOwner.installStatusListener.clickListener.sensorClickListener.position < 4) {
                // The int position is autoboxed to an Integer key in the raw map. The same map is
                // passed on, so later positions see the sensors stored at earlier ones.
                installCallback.installOwner.installStatusListener.clickListener.sensorClickListener.sensors.put(installCallback.installOwner.installStatusListener.clickListener.sensorClickListener.position, installCallback.sensor);
                // The multi-tire flag is passed through unchanged, so the next position's install
                // follows this same branch.
                installCallback.installOwner.installStatusListener.clickListener.sensorClickListener.sensorActivity.showInstallSensorDialog(installCallback.installOwner.installStatusListener.clickListener.sensorClickListener.position + 1,
                        installCallback.installOwner.installStatusListener.clickListener.sensorClickListener.sensors, false, false, null, null, null, null, null, installCallback.installOwner.installStatusListener.clickListener.sensorClickListener.multiTire);
            } else {
                // Reached by single-tire installs, and by multi-tire installs at position 4 or
                // above.
                DialogManager.showInfoWarningDialog(installCallback.installOwner.installStatusListener.clickListener.sensorClickListener.sensorActivity,
                        installCallback.installOwner.installStatusListener.clickListener.sensorClickListener.sensorActivity.getString(R.string.install_complete),
                        installCallback.installOwner.installStatusListener.clickListener.sensorClickListener.sensorActivity.getString(R.string.install_complete_msg),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                BleUtils.startScan();

                            }
                        });
            }
        }

    }
}
