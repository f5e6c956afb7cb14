/*
 * Starts the sensor install through SensorApi2, using the values held by the original click
 * listener plus the activity's inCarKey and a fixed 5. SpareTirePressureCallback receives a
 * completed install, PairSensorProgressCallback receives progress and PairSensorSensorCallback
 * receives failures.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.d.SensorApi2;

class PairSensorRequestRunnable implements Runnable {
    final PairSensorDialogRunnable dialogRunnable;

    PairSensorRequestRunnable(PairSensorDialogRunnable dialogRunnable) {
        this.dialogRunnable = dialogRunnable;
    }

    @Override
    public void run() {
        // Each callback gets this runnable so it can walk back to the click listener's data.
        SensorApi2.installSensor(
                FoboApplication.instance.getCurrentActivity(),
                dialogRunnable.dialogListener.inCarId,
                dialogRunnable.dialogListener.sensorId,
                5,
                dialogRunnable.dialogListener.tireName,
                dialogRunnable.dialogListener.activity.inCarKey,
                dialogRunnable.dialogListener.payload,
                new SpareTirePressureCallback(PairSensorRequestRunnable.this),
                new PairSensorProgressCallback(PairSensorRequestRunnable.this),
                new PairSensorSensorCallback(PairSensorRequestRunnable.this)
        );
    }
}
