/*
 * Takes the server's answer on whether the scanned unit is already installed. An installed unit is
 * reported as used, with owner and tire label, if it is known locally, and as invalid otherwise. A
 * new unit becomes a sensor with the timer's car, address, position, type and key. Its readings
 * are decoded from the advertised record when the layout is known, and DocumentHelper is asked to
 * swap it for the timer's sensor.
 */
package app.document;

import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

class SensorReadCallback implements DocumentHelper.BooleanCallback {
    final ScanResultCallback outer;
    final String scanRecordHex;

    SensorReadCallback(ScanResultCallback outer, String scanRecordHex) {
        this.outer = outer;
        this.scanRecordHex = scanRecordHex;
    }

    @Override // app.document.DocumentHelper.BooleanCallback
    public void onFailure(String errorMsg) {
        String msg = FoboApplication.instance.getString(R.string.install_airpairing_failed);
        this.outer.outer.sensorInstallTimer.resultCallback.onResult(msg, null, this.outer.outer.bda, null, null, null);
    }

    @Override // app.document.DocumentHelper.BooleanCallback
    public void onCancel() {
        // With no current activity, a cancel does nothing.
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new ReturnToActivityOnFailureRunnable(this));
        }
    }

    @Override // app.document.DocumentHelper.BooleanCallback
    public void onNoInternetConnection() {
        String errorMessage = FoboApplication.instance.getString(R.string.no_internet_msg);
        this.outer.outer.sensorInstallTimer.resultCallback.onResult(errorMessage, null, null, null, null, null);
    }

    @Override // app.document.DocumentHelper.BooleanCallback
    public void onResult(boolean alreadyInstalled) {
        if (alreadyInstalled) {
            if (Sensor.getSensorList().containsKey(this.outer.outer.bda)) {
                Sensor sensor = Sensor.getInstance(this.outer.outer.bda);
                // The label starts as the car id and becomes the car's name only when InCar has a
                // non-empty name for it.
                String label = sensor.getIncarId();
                InCar car = InCar.getInstance(sensor.getIncarId());
                if (car != null) {
                    if (car.getName() != null && !car.getName().equals("")) {
                        label = car.getName();
                    } else {
                        label = sensor.getIncarId();
                    }
                }
                String errorMessage2 = FoboApplication.instance.getString(R.string.install_sensor_used);
                this.outer.outer.sensorInstallTimer.resultCallback.onResult(errorMessage2, sensor.getIncarId(), this.outer.outer.bda, sensor.getOwner(), label, Sensor.getTirePositionLabel(sensor.getTirePosition()));
                return;
            }
            String errorMessage3 = FoboApplication.instance.getString(R.string.install_sensor_invalid);
            this.outer.outer.sensorInstallTimer.resultCallback.onResult(errorMessage3, null, this.outer.outer.bda, null, null, null);
            return;
        }
        Sensor newSensor = InstallationHelper.createSensor(
                this.outer.outer.sensorInstallTimer.inCarId, this.outer.outer.bda, this.outer.outer.sensorInstallTimer.tirePosition, true
        );
        newSensor.setType(this.outer.outer.sensorInstallTimer.sensorType);
        newSensor.setKey(this.outer.outer.sensorInstallTimer.key);
        // When the layout is unknown, the new sensor is still sent for replacement, without
        // temperature, pressure, battery, rotation or alert set.
        int temperature = 0;
        int battery = 0;
        int pressure = 0;
        String tempBin = "";
        String flagBin = "";
        boolean unknownLayout = false;
        // the advertised readings sit at different offsets depending on the record layout
        boolean f0faLayout = this.scanRecordHex.substring(10, 14).equalsIgnoreCase("f0fa");
        // f0fa puts the 16-bit temperature/battery word at characters 34 to 37 and the
        // flag/pressure word at 38 to 41. Otherwise the fixed 20-character run at 18 to 37 must
        // match, and the words sit at 50 and 54. hexToBinary must return 16 digits or the
        // substrings below throw.
        if (f0faLayout) {
            tempBin = BleUtils.hexToBinary(this.scanRecordHex.substring(34, 38));
            flagBin = BleUtils.hexToBinary(this.scanRecordHex.substring(38, 42));
        } else {
            if (this.scanRecordHex.substring(18, 38).equalsIgnoreCase("42cc9a1325009bed5621")) {
                tempBin = BleUtils.hexToBinary(this.scanRecordHex.substring(50, 54));
                flagBin = BleUtils.hexToBinary(this.scanRecordHex.substring(54, 58));
            } else {
                unknownLayout = true;
            }
        }
        if (!unknownLayout) {
            // Example: word 0CBE is 0000110010111110. Bits 9 to 15 read 0111110 = 62, so the
            // temperature is 22. Bits 2 to 8 read 0011001 = 25, so the battery is 2250. Bits 0 and
            // 1 are not read.
            temperature = Integer.parseInt(tempBin.substring(9, 16), 2) - 40;
            battery = (Integer.parseInt(tempBin.substring(2, 9), 2) * 10) + 2000;
            // Example: word 8190 is 1000000110010000. Bits 5 to 15 read 00110010000, so the
            // pressure is 400. Bit 0 is 1, so the sensor is rotating.
            pressure = Integer.parseInt(flagBin.substring(5, 16), 2);
            int isRotating = Integer.parseInt(flagBin.substring(0, 1), 2);
            Log.e("Add Sensor ", this.outer.outer.bda + ", pressure -> " + pressure + ", temp -> " + temperature + ", battery -> " + battery);
            // pressure readings out of range are stored as 0
            if (pressure > 1200 || (pressure <= 30 && pressure >= 0)) {
                // Pressure has 11 bits, so it ranges 0 to 2047; for example, 25 and 1300 become 0
                // while 400 is kept.
                pressure = 0;
            }
            newSensor.setTemperature(temperature);
            newSensor.setPressure(pressure);
            newSensor.setBattery(battery);
            newSensor.setIsRotating(isRotating);
            // checkAlertType is given the sensor only after its readings are set.
            newSensor.setAlertType(Sensor.checkAlertType(newSensor));
        }
        // The new sensor replaces the timer's stored sensor, and SensorReplaceCallback handles the
        // answer.
        DocumentHelper.replaceSensor(newSensor, this.outer.outer.sensorInstallTimer.sensor, new SensorReplaceCallback(this, newSensor));
    }
}
