/*
 * Starts the disable flow. A click shows a warning dialog whose confirmation goes to
 * ConfirmDisableListener. It holds the activity, sensor map and position, which every later step
 * in the disable chain reads through this object.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import app.document.DialogManager;

class DisableWarningListener implements DialogInterface.OnClickListener {

    final NewSensorActivity sensorActivity;
    /**
     * A raw map keyed by position; ConfirmDisableListener casts the entry at position to Sensor.
     */
    final Map sensors;
    final int position;

    DisableWarningListener(NewSensorActivity sensorActivity, Map sensors, int position) {
        this.sensorActivity = sensorActivity;
        this.sensors = sensors;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is attached to the currently tracked activity, while its texts come from
        // sensorActivity's resources.
        DialogManager.showInfoWarningDialog(FoboApplication.activityTracker.getCurrentActivity(),
                sensorActivity.getString(R.string.dialog_warning),
                sensorActivity.getString(R.string.disable_warning),
                new ConfirmDisableListener(this));
    }
}
