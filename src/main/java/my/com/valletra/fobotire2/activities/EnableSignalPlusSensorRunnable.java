/*
 * Starts the device sync for the chosen sensor. It reads the sensor from the map again, takes its
 * bda, and calls SensorApi2.syncSensor with the flag true and three callbacks. Each callback holds
 * this runnable as its route back to the click listener's state.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.helpers.SensorApi2;
import my.com.valletra.fobotire2.models.Sensor;

class EnableSignalPlusSensorRunnable implements Runnable {

    final EnableSignalPlusScanRunnable scanRunnable;

    EnableSignalPlusSensorRunnable(EnableSignalPlusScanRunnable scanRunnable) {
        this.scanRunnable = scanRunnable;
    }

    @Override
    public void run() {
        Sensor sensor = (Sensor) scanRunnable.clickListener.sensors.get(scanRunnable.clickListener.position);
        final String bda = sensor.getBda();

        SensorApi2.syncSensor(scanRunnable.clickListener.activity, bda, scanRunnable.clickListener.position, sensor, true, new EnableSignalPlusSyncCallback(this), new EnableSignalPlusProgressCallback(this), new EnableSignalPlusErrorCallback(this));
    }
}
