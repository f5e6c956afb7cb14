/*
 * Handles the user's confirmation to disable a sensor. It takes the sensor at the chosen position
 * from the shared map, shows a loading dialog, sets the sensor's status to 0 and moves its
 * timestamp forward. It then marks the activity's car as pending with a higher version, caches
 * both, and sends the sensor update, whose outcome goes to DisableResultCallback. The car is
 * reloaded into the activity's inCar field, which every later step in the chain reads.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.CacheMemoryHelper;

class ConfirmDisableListener implements DialogInterface.OnClickListener {

    final DisableWarningListener disableWarningListener;

    ConfirmDisableListener(DisableWarningListener disableWarningListener) {
        this.disableWarningListener = disableWarningListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Sensor sensor = (Sensor) disableWarningListener.sensors.get(disableWarningListener.position);
        sensor.getBda();

        DialogManager.showLoadingDialog(disableWarningListener.sensorActivity,
                disableWarningListener.sensorActivity.getString(R.string.loading),
                disableWarningListener.sensorActivity.getString(R.string.please_wait));

        sensor.setStatus(0);
        // The last-seen timestamp moves forward by exactly one, e.g. 1000 becomes 1001.
        sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() + 1L);
        // set inCar is Pending
        disableWarningListener.sensorActivity.inCar = InCar.getInstance(disableWarningListener.sensorActivity.inCarId);
        // If no car is found for inCarId, the pending flag and version bump are skipped, but the
        // sensor is still cached and sent.
        if (disableWarningListener.sensorActivity.inCar != null) {
            disableWarningListener.sensorActivity.inCar.setIsPending(true);
            disableWarningListener.sensorActivity.inCar.setVersion(disableWarningListener.sensorActivity.inCar.getVersion() + 1);
            CacheMemoryHelper.storeInCar(disableWarningListener.sensorActivity.inCar);
        }
        // set sensor state
        CacheMemoryHelper.storeSensor(sensor);
        // send state to server
        DocumentHelper.updateSensor(sensor, false, new DisableResultCallback(this, sensor));
    }
}
