/*
 * Called by SensorApi2 when the sensor sync completes. It ignores the bda and intent arguments and
 * posts EnableSignalPlusUpdateRunnable on the UI thread with the Sensor object the sync passes
 * back, not the one read from the map.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.helpers.SensorApi2;
import my.com.valletra.fobotire2.models.Sensor;

class EnableSignalPlusSyncCallback implements SensorApi2.InstallListener {

    final EnableSignalPlusSensorRunnable sensorRunnable;


    EnableSignalPlusSyncCallback(EnableSignalPlusSensorRunnable sensorRunnable) {
        this.sensorRunnable = sensorRunnable;
    }

    @Override
    public void onInstalled(String bda, int intent, Sensor sensor) {
        sensorRunnable.scanRunnable.clickListener.activity.runOnUiThread(new EnableSignalPlusUpdateRunnable(this, sensor));
    }
}
