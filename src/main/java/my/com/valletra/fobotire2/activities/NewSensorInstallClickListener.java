/*
 * Starts a sensor install or replacement when a dialog button is tapped. It carries the activity,
 * step, sensor map and mode flags that each later callback reads back through its outer
 * references.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import java.util.Map;

class NewSensorInstallClickListener implements DialogInterface.OnClickListener {
    final NewSensorActivity activity;
    final boolean isNew;
    final int step;
    /**
     * Keyed by the boxed step number, with Sensor values, as the later lookups and puts expect.
     */
    final Map sensors;
    final boolean isSequence;

    NewSensorInstallClickListener(NewSensorActivity activity, boolean isNew, int step, Map sensors, boolean isSequence) {
        this.activity = activity;
        this.isNew = isNew;
        this.step = step;
        this.sensors = sensors;
        this.isSequence = isSequence;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.runOnUiThread(new NewSensorInstallRunnable(this));
    }
}
