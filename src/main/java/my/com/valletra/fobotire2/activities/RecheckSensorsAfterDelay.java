/*
 * Runs half a second after a dropped pairing link and picks the next screen from the car's sensor
 * map.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.pager.MainTyresFragment;

import java.util.HashMap;
import java.util.Map;

class RecheckSensorsAfterDelay implements Runnable {
    final HideProgressAndRecheck step;

    RecheckSensorsAfterDelay(HideProgressAndRecheck step) {
        this.step = step;
    }

    @Override
    public void run() {
        // A null map, or one with at least one entry, restarts the scan and refreshes the tyre
        // views. Only an empty map leads to the install-sensor dialog, which is opened with a new
        // empty id map.
        if (step.callback.car.getSensors() == null || step.callback.car.getSensors().size() > 0) {
            BleUtils.startScan();
            MainTyresFragment.refreshSensors(true);
            return;
        }
        Map<String, String> emptySensors = new HashMap<>();
        step.callback.timer.activity.showInstallSensorDialog(1, emptySensors, false, false, null, null, null, null, null, true);
    }
}
