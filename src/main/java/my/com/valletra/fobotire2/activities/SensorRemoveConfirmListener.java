/*
 * Performs a confirmed sensor removal. It shows a loading dialog, sets the sensor's status to 0,
 * bumps its last-seen timestamp by one, marks the car pending with a raised version, caches both,
 * and saves the sensor document; SensorRemoveResultCallback handles the outcome.
 */
package my.com.valletra.fobotire2.activities;

import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

class SensorRemoveConfirmListener implements DialogInterface.OnClickListener {
    final SensorRemoveClickListener clickListener;

    SensorRemoveConfirmListener(SensorRemoveClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final Sensor sensor = (Sensor) clickListener.map.get(clickListener.index);
        DialogManager.showLoadingDialog(clickListener.activity, clickListener.activity.getString(R.string.dialog_removal_title), clickListener.activity.getString(R.string.dialog_loading_message));
        sensor.setStatus(0);
        sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() + 1);
        // The car is reloaded by id and stored on the activity, where every later removal callback
        // reads it. It may be null, in which case only the sensor is changed and cached.
        clickListener.activity.inCar = InCar.getInstance(clickListener.activity.inCarId);
        if (clickListener.activity.inCar != null) {
            clickListener.activity.inCar.setIsPending(true);
            // For example, version 4 becomes 5.
            clickListener.activity.inCar.setVersion(clickListener.activity.inCar.getVersion() + 1);
            CacheMemoryHelper.storeInCar(clickListener.activity.inCar);
        }
        CacheMemoryHelper.storeSensor(sensor);
        DocumentHelper.saveSensorDocument(sensor, false, new SensorRemoveResultCallback(this, sensor));
    }
}
