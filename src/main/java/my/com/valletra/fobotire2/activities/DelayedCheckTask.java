/*
 * Chooses what follows a sensor sync, reaching the car and the activity through the
 * DelayedCheckRunnable's SensorSyncListener.
 */
package my.com.valletra.fobotire2.activities;

import java.util.HashMap;
import java.util.Map;

import app.document.BleUtils;

class DelayedCheckTask implements Runnable {
    final DelayedCheckRunnable delayedCheckRunnable;

    DelayedCheckTask(DelayedCheckRunnable delayedCheckRunnable) {
        this.delayedCheckRunnable = delayedCheckRunnable;
    }

    @Override
    public void run() {
        // Only a non-null, empty sensor collection opens the install dialog, at index 1 with an
        // empty map and sequential set to true; a null collection goes to the else branch and
        // resumes scanning.
        if (delayedCheckRunnable.sensorSyncListener.inCar.getSensors() != null && delayedCheckRunnable.sensorSyncListener.inCar.getSensors().size() <= 0) {
            Map sensors = new HashMap();
            delayedCheckRunnable.sensorSyncListener.owner.activity.showInstallSensorDialog(1, sensors, false, false, null, null, null, null, null, true);
        } else {
            BleUtils.startScan();
            delayedCheckRunnable.sensorSyncListener.owner.activity.refreshFragment();
        }
    }
}
