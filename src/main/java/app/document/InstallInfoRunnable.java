/*
 * Runs on the UI thread after the P2 install reports completion. It decodes temperature, battery
 * and pressure from the best scan record and builds a sensor from the timer's address, position,
 * type and key, plus the firmware, hardware, secret key and airpair. It then sets progress to 100
 * of 100 and saves the sensor with SensorAddListener. It reaches the install chain through
 * installProgress.firmwareCheck.bluetoothCheck.
 */
package app.document;

import android.util.Log;

import java.util.Arrays;

import my.com.valletra.fobotire2.models.Sensor;

class InstallInfoRunnable implements Runnable {

        final InstallProgressListener installProgress;
        private final String firmware;
        private final String hardware;
        private final String secretKey;
        /**
         * Raw value from the installer; for FT+ it becomes a flag that is true above 800.
         */
        private final int signalPlus;

        InstallInfoRunnable(InstallProgressListener installProgress, String firmware, String hardware, String secretKey, int signalPlus) {
            this.installProgress = installProgress;
            this.firmware = firmware;
            this.hardware = hardware;
            this.secretKey = secretKey;
            this.signalPlus = signalPlus;
        }

        @Override
        public void run() {
            Log.e("InstallationHelper", "run: onInstallationDone firmware = " + firmware + ", hardware = " + hardware);

            // four bytes of the scan record from offset 17 hold temperature, battery level and pressure
            byte[] mfgData = new byte[4];
            byte[] frame = InstallationHelper.bestScan.getScanRecord().getBytes();
            // Precondition: the record holds at least 21 bytes, or arraycopy throws.
            System.arraycopy(frame, 17, mfgData, 0, 4);
            int highByte = mfgData[2] & 0xFF;
            int lowByte = mfgData[3] & 0xFF;
            // Example: bytes 19 and 20 = 0x7C, 0xC8 give 124 * 256 + 200 = 31944. Its top 6 bits
            // give 31, so battery is 3100, and its low 10 bits give pressure 200. Byte 18 = 75
            // gives 25 degrees.
            int word = highByte * 256 + lowByte;
            int batteryLevel = word >> 10;
            int temperature = (mfgData[1] & 0xFF) - 50;
            int pressure = word & 1023;
            int battery = 100 * batteryLevel;
            Log.e("InstallationHelper", "getInfo: temperature = " + temperature + ", battery = " + battery + ", pressure = " + pressure);
            Sensor sensor = InstallationHelper.createSensor(installProgress.firmwareCheck.bluetoothCheck.timer.address, installProgress.firmwareCheck.bluetoothCheck.mac, installProgress.firmwareCheck.bluetoothCheck.timer.position, false);
            sensor.setType(installProgress.firmwareCheck.bluetoothCheck.timer.sensorType);
            sensor.setKey(installProgress.firmwareCheck.bluetoothCheck.timer.key);
            String airpair = "";
            if (installProgress.firmwareCheck.scan.contains("E0FB")) {
                int index = installProgress.firmwareCheck.scan.indexOf("E0FB") + 4;
                index /= 2;
                // This is the same airpair lookup as in FirmwareCheckCallback: the hex index after
                // the marker is halved to a byte offset, and 16 bytes are read from there.
                airpair = new String(Arrays.copyOfRange(InstallationHelper.bestScan.getScanRecord().getBytes(), index, index + 16));
            }
            sensor.setAirpair(airpair);
            sensor.setTemperature(temperature);
            // Pressure of 701 and above, or from 0 to 30, is stored as zero; the 10-bit field can
            // reach 1023.
            if (pressure >= 701 || (pressure <= 30 && pressure >= 0)) {
                pressure = 0;
            }
            sensor.setPressure(pressure);
            sensor.setBattery(battery);
            // This path decodes no spin flag, so rotation is recorded as 0.
            sensor.setIsRotating(0);
            sensor.setAlertType(Sensor.checkAlertType(sensor));
            sensor.setFirmware(firmware);
            sensor.setHardware(hardware);
            sensor.setSecretKey(secretKey);
            if (installProgress.firmwareCheck.bluetoothCheck.timer.sensorType.equals("FT+")) {
                sensor.setSignalPlus(signalPlus > 800);
            } else {
                sensor.setSignalPlus(false);
            }
            if (installProgress.firmwareCheck.bluetoothCheck.timer.progressListener != null) {
                installProgress.firmwareCheck.bluetoothCheck.timer.progressListener.onProgress(100, 100);
            }
            DocumentHelper.saveSensorDocument(sensor, true, new SensorAddListener(this, sensor));
        }
    }
