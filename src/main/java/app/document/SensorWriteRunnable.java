/*
 * Builds a Sensor record on the main thread from the finished install session and the last scan
 * advertisement, then saves it. Identity fields come from the install callback and its timer,
 * readings are decoded from four advertisement bytes, and InstallSensorCallback handles the save
 * result.
 */
package app.document;

import static app.document.InstallationHelper.bestScan;

import java.util.Date;

import my.com.valletra.fobotire2.models.Sensor;

class SensorWriteRunnable implements Runnable {
    final SensorGattCallback gattCallback;
    final String firmware;
    final String hardware;
    final String secretKey;
    final int signalStrength;

    SensorWriteRunnable(SensorGattCallback gattCallback, String firmware, String hardware, String secretKey, int signalStrength) {
        this.gattCallback = gattCallback;
        this.firmware = firmware;
        this.hardware = hardware;
        this.secretKey = secretKey;
        this.signalStrength = signalStrength;
    }

    @Override
    public void run() {
        byte[] bytes = new byte[4];
        // These are bytes 17 to 20 of the advertisement: bytes[1] gives the temperature, and
        // bytes[2] and bytes[3] form a 16-bit state; for example, 0x09 and 0x2C give 2348.
        System.arraycopy(bestScan.getScanRecord().getBytes(), 17, bytes, 0, 4);
        int bleState = (bytes[2]&0xFF)*256+(bytes[3]&0xFF);

        Sensor sensor = new Sensor();

        sensor.setBda(gattCallback.installCallback.bda);
        sensor.setIncarId(gattCallback.installCallback.timer.incarId);
        sensor.setAirpair(gattCallback.airpair);
        // Timestamps are stored as seconds since the epoch.
        sensor.setCreatedTimestamp(new Date().getTime()/1000L);
        sensor.setLastSeenTimestamp(new Date().getTime()/1000L);
        sensor.setStatus(1);
        sensor.setOwner(UserPrefs.getEmail());
        sensor.setTirePosition(gattCallback.installCallback.timer.tirePosition);
        sensor.setIsSpare(true);
        sensor.setName(gattCallback.installCallback.timer.name);
        sensor.setTireId(0);
        sensor.setType("FT");
        sensor.setFirmware(firmware);
        sensor.setHardware(hardware);
        sensor.setSecretKey(secretKey);
        // Temperature is offset by 50, so a byte of 75 means 25.
        sensor.setTemperature((bytes[1]&0xFF)-50);
        // the lower 10 bits hold the pressure, the upper bits the battery level
        int pressure = bleState&((int)((1<<10)-1));
        // Continuing with 2348: the pressure is 2348 & 1023 = 300 and is kept; values from 0 to
        // 30, or 701 and above, are stored as 0.
        sensor.setPressure(pressure>=701||(pressure<=30&&pressure>=0)?0:pressure);
        // Continuing with 2348: 2348 >> 10 = 2, stored as a battery level of 200.
        sensor.setBattery((bleState>>10)*100);
        sensor.setIsRotating(0);
        sensor.setAlertType(Sensor.checkAlertType(sensor));
        sensor.setKey(gattCallback.installCallback.timer.key);
        sensor.setSignalPlus(signalStrength>800);
        if(gattCallback.installCallback.timer.listener!=null)
            gattCallback.installCallback.timer.listener.onProgress(100, 100);
        DocumentHelper.saveSensorDocument(sensor,true,new InstallSensorCallback(SensorWriteRunnable.this, sensor));
    }
}
