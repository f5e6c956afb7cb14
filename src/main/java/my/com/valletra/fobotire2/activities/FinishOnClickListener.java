/*
 * Closes the sensor activity when its dialog button is clicked, reaching it through the
 * SensorInstallCallback chain; the button pressed does not matter.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {

    final SensorInstallCallback sensorInstallCallback;

    FinishOnClickListener(SensorInstallCallback sensorInstallCallback) {
        this.sensorInstallCallback = sensorInstallCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        sensorInstallCallback.installStatusListener.clickListener.sensorClickListener.sensorActivity.finish();
    }
}
