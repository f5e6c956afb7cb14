/*
 * First step of removing a sensor from a slot. When its dialog button is clicked, it shows a
 * second warning dialog asking for confirmation; SensorRemoveConfirmListener then performs the
 * removal using the activity, map and index kept here.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DialogManager;

import android.content.DialogInterface;

import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

class SensorRemoveClickListener implements DialogInterface.OnClickListener {
    final NewSensorActivity activity;
    final Map map;
    final int index;

    SensorRemoveClickListener(NewSensorActivity activity, Map map, int index) {
        this.activity = activity;
        this.map = map;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is attached to the application's current activity, while its strings come
        // from the stored activity.
        DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(),
                activity.getString(R.string.new_sensor_dialog_remove_sensor_title),
                activity.getString(R.string.new_sensor_dialog_remove_sensor_message),
                new SensorRemoveConfirmListener(this));
    }
}
