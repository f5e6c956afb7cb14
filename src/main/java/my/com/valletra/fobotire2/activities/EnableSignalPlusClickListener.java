/*
 * Starts the signal-plus enable flow when a dialog button is pressed. The press only passes this
 * listener to EnableSignalPlusScanRunnable on the UI thread, and every later stage reaches these
 * four fields through a chain of back-references.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import java.util.Map;

class EnableSignalPlusClickListener implements DialogInterface.OnClickListener {

    final NewSensorActivity activity;

    /**
     * Raw map read with the boxed position as key; each stage casts the value to Sensor.
     */
    final Map sensors;

    final int position;

    final String sensorName;

    EnableSignalPlusClickListener(NewSensorActivity activity, Map sensors, int position, String sensorName) {
        this.activity = activity;
        this.sensors = sensors;
        this.position = position;
        this.sensorName = sensorName;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.runOnUiThread(new EnableSignalPlusScanRunnable(this));
    }
}
