/*
 * Starts the device sync for the chosen sensor. It reads the sensor from the map again, takes its
 * bda, and calls SensorApi2.syncSensor with the flag false and three callbacks. Each callback
 * holds this runnable as its route back to the click listener's state.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.helpers.SensorApi2;
import my.com.valletra.fobotire2.models.Sensor;

class DisableSignalPlusSensorRunnable implements Runnable {

    final DisableSignalPlusScanRunnable scanRunnable;

    DisableSignalPlusSensorRunnable(DisableSignalPlusScanRunnable scanRunnable) {
        this.scanRunnable = scanRunnable;
    }

    @Override
    public void run() {
        Sensor sensor = (Sensor) scanRunnable.clickListener.sensors.get(scanRunnable.clickListener.position);
        final String bda = sensor.getBda();

        SensorApi2.syncSensor(scanRunnable.clickListener.activity, bda, scanRunnable.clickListener.position, sensor, false, new DisableSignalPlusSyncCallback(this), new DisableSignalPlusProgressCallback(this), new DisableSignalPlusErrorCallback(this));
    }
}
