/*
 * Builds a Sensor record from a finished installation and submits it to replace the sensor held by
 * the install timer. Readings come from the shared best scan record, identity and type come from
 * the install chain, and the airpair comes from the scan text. After reporting 100 of 100
 * progress, it calls DocumentHelper.replaceSensor, which reports to a SensorAddCallback holding
 * this runnable and the new sensor.
 */
package app.document;

import android.util.Log;

import java.util.Arrays;

import my.com.valletra.fobotire2.models.Sensor;

class InstallationDoneRunnable implements Runnable {
    final String firmware;
    final InstallationProgressListener installationProgressListener;
    final String hardware;
    final String secretKey;
    final int signalStrength;

    InstallationDoneRunnable(InstallationProgressListener installationProgressListener, String firmware, String hardware, String secretKey, int signalStrength) {
        this.installationProgressListener = installationProgressListener;
        this.firmware = firmware;
        this.hardware = hardware;
        this.secretKey = secretKey;
        this.signalStrength = signalStrength;
    }

    @Override
    public void run() {
        Log.e("InstallationHelper", "run: onInstallationDone firmware = " + this.firmware + ", hardware = " + this.hardware);
        // Scan record bytes 17..20 carry temperature, battery and pressure
        byte[] readingBytes = new byte[4];
        // bestScan is static shared state and must still hold this device's scan; the record needs
        // at least 21 bytes or arraycopy throws.
        System.arraycopy(InstallationHelper.bestScan.getScanRecord().getBytes(), 17, readingBytes, 0, 4);
        int rawTemperature = 255 & readingBytes[1];
        // Example: byte 18 = 75 gives temperature 25. Bytes 19,20 = 12,64 give word 3136, so
        // pressure is 64 (low 10 bits) and battery is 300 (top 6 bits times 100).
        int word = (readingBytes[2] & 255) * 256 + (readingBytes[3] & 255);
        int temperature = rawTemperature - 50;
        int pressure = word & 1023;
        // Temperature therefore spans -50 to 205, and battery is a multiple of 100 from 0 to 6300.
        int battery = (word >> 10) * 100;
        Log.e("InstallationHelper", "getInfo: temperature = " + temperature + ", battery = " + battery + ", pressure = " + pressure);
        Sensor sensor = InstallationHelper.createSensor(this.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.inCarId, this.installationProgressListener.sensorLookupCallback.permissionResultCallback.bda, this.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.tirePosition, false);
        sensor.setType(this.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.sensorType);
        sensor.setKey(this.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.key);
        String airpair = "";
        if (this.installationProgressListener.sensorLookupCallback.scanData.contains("E0FB")) {
            // The marker's character index plus four, halved, is used as a byte offset, which
            // holds when scanData has two characters per record byte; a marker at index 10 gives
            // bytes 7 to 22.
            int position = this.installationProgressListener.sensorLookupCallback.scanData.indexOf("E0FB") + 4;
            airpair = new String(Arrays.copyOfRange(InstallationHelper.bestScan.getScanRecord().getBytes(), position / 2, (position / 2) + 16));
        }
        sensor.setAirpair(airpair);
        sensor.setTemperature(temperature);
        // Readings of 0 to 30 or 701 upward become 0: 25 and 800 both drop to 0, while 64 stays.
        if (pressure >= 701 || (pressure <= 30 && pressure >= 0)) {
            pressure = 0;
        }
        sensor.setPressure(pressure);
        sensor.setBattery(battery);
        sensor.setIsRotating(0);
        // Runs after every reading is set, so the sensor it gets already has the clamped pressure.
        sensor.setAlertType(Sensor.checkAlertType(sensor));
        sensor.setFirmware(this.firmware);
        sensor.setHardware(this.hardware);
        sensor.setSecretKey(this.secretKey);
        if (this.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.sensorType.equals("FT+")) {
            // Only FT+ sensors can get the flag, and only above 800: 801 sets it, 800 does not.
            sensor.setSignalPlus(this.signalStrength > 800);
        } else {
            sensor.setSignalPlus(false);
        }
        if (this.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.progressListener != null) {
            this.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.progressListener.onProgress(100, 100);
        }
        DocumentHelper.replaceSensor(sensor, this.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.sensor, new SensorAddCallback(this, sensor));
    }
}
