/*
 * Dialog button handler that starts an install or replacement for one wheel, handing work to an
 * InstallRunnable on the UI thread. Its fields are the state every later step reads. The sensors
 * map is shared, and InstallCompleteRunnable writes to it during sequential installs.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import java.util.Map;

class SensorClickListener implements DialogInterface.OnClickListener {
    final NewSensorActivity activity;
    final boolean replacing;
    final int sensorIndex;
    final Map sensors;
    final boolean sequential;

    SensorClickListener(NewSensorActivity sensorActivity, boolean replacing, int sensorIndex, Map sensors, boolean sequential) {
        this.activity = sensorActivity;
        this.replacing = replacing;
        this.sensorIndex = sensorIndex;
        this.sensors = sensors;
        this.sequential = sequential;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.runOnUiThread(new InstallRunnable(this));
    }
}
