/*
 * Dialog button handler that closes the NewSensorActivity reached through the callback's
 * statusListener, runnable and clickListener fields.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

class FinishOnClick implements DialogInterface.OnClickListener {
    final SensorInstalledCallback saveCallback;

    FinishOnClick(SensorInstalledCallback sensorSaveCallback) {
        this.saveCallback = sensorSaveCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        saveCallback.statusListener.runnable.clickListener.activity.finish();
    }
}
