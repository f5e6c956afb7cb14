/*
 * Saves an edited spare-tire pressure when the dialog's confirm button is pressed. It shows a
 * loading dialog and marks the sensor and its in-car record as changed in the local cache. It then
 * sends the sensor to the server with a PressureSaveListener, which goes on to the in-car update.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import java.util.Map;

import my.com.valletra.fobotire2.R;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.CacheMemoryHelper;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

class PressureSaveClickListener implements DialogInterface.OnClickListener {
    final NewSensorActivity sensorActivity;
    final Map spareTires;
    final int index;

    PressureSaveClickListener(NewSensorActivity sensorActivity, Map spareTires, int index) {
        this.sensorActivity = sensorActivity;
        this.spareTires = spareTires;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogManager.showLoadingDialog(sensorActivity, sensorActivity.getString(R.string.loading), sensorActivity.getString(R.string.please_wait));

        // The map is raw, so the int index is boxed to an Integer key. The cast assumes the value
        // stored under that key is a Sensor.
        final Sensor spareTire = (Sensor) spareTires.get(index);

        spareTire.getBda();
        spareTire.setStatus(1);

        // Moves the last-seen time forward by one before the alert type is recomputed from the
        // updated sensor. For example, 5000 becomes 5001.
        spareTire.setLastSeenTimestamp(spareTire.getLastSeenTimestamp() + 1L);
        spareTire.setAlertType(Sensor.checkAlertType(spareTire));

        // The in-car is reloaded into the activity field because PressureSaveListener later reads
        // that field to decide whether to send the in-car update. When the lookup returns null,
        // nothing is marked pending and the version is not raised.
        sensorActivity.inCar = InCar.getInstance(sensorActivity.inCarId);
        if (sensorActivity.inCar != null) {
            sensorActivity.inCar.setIsPending(true);
            sensorActivity.inCar.setVersion(sensorActivity.inCar.getVersion() + 1);
            CacheMemoryHelper.storeInCar(sensorActivity.inCar);
        }
        CacheMemoryHelper.storeSensor(spareTire);

        DocumentHelper.updateSensor(spareTire, false, new PressureSaveListener(this, spareTire));
    }
}
