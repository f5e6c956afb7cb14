/*
 * Stores the activity, sensor map, slot index and label for a normal sync. On a dialog click it
 * posts SyncStartRunnable to the UI thread, and the sync chain reads these fields back through its
 * references.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import java.util.Map;

class SensorSyncClickListener implements DialogInterface.OnClickListener {
    final NewSensorActivity activity;
    final Map map;
    final int index;
    final String label;

    SensorSyncClickListener(NewSensorActivity activity, Map map, int index, String label) {
        this.activity = activity;
        this.map = map;
        this.index = index;
        this.label = label;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.runOnUiThread(new SyncStartRunnable(this));
    }
}
