/*
 * Holds what a retry sync needs: the activity, sensor map, slot index and label. On a dialog click
 * it starts the chain by posting RetrySyncStartRunnable to the UI thread, and later steps read
 * these fields back through their chain of references.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import java.util.Map;

class SensorRetrySyncClickListener implements DialogInterface.OnClickListener {
    final NewSensorActivity activity;
    final Map map;
    final int index;
    final String label;

    SensorRetrySyncClickListener(NewSensorActivity activity, Map map, int index, String label) {
        this.activity = activity;
        this.map = map;
        this.index = index;
        this.label = label;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.runOnUiThread(new RetrySyncStartRunnable(this));
    }
}
