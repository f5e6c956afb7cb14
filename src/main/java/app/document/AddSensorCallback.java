/*
 * Handles the server's answer to whether a tire sensor found through the sensor-type lookup is
 * already registered, and reports the outcome through the timer's result callback, reached via
 * tireScan.bluetoothCheck. A registered sensor that is also in the local sensor list produces an
 * association message with its vehicle and tire position. A registered sensor missing from that
 * list is reported as owned elsewhere. An unregistered sensor is built from the timer's address,
 * position, type and key, gets readings decoded from the hex advertisement, and is saved with an
 * AddSensorListener that finishes the flow.
 */
package app.document;

import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

class AddSensorCallback implements DocumentHelper.BooleanCallback {

        final TireScanCallback tireScan;
        /**
         * Hex text of the best scan record at two characters per byte, so hex offset n is record
         * byte n/2.
         */
        final String scan;

        AddSensorCallback(TireScanCallback tireScan, String scan) {
            this.tireScan = tireScan;
            this.scan = scan;
        }

        @Override
        public void onFailure(String error) {
            tireScan.bluetoothCheck.timer.callback.onResult(FoboApplication.instance.getString(R.string.error_dashboard), null, tireScan.bluetoothCheck.mac, null, null, null);
        }

        @Override
        public void onCancel() {
            if (FoboApplication.instance.getCurrentActivity() != null) {
                // Posted to the UI thread because AddSensorReturnRunnable resets Bluetooth state
                // and logs the activity out; it is skipped when no activity is current.
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new AddSensorReturnRunnable(this));
            }
        }

        @Override
        public void onResult(boolean alreadyAdded) {
            if (alreadyAdded) {
                if (Sensor.getSensorList().containsKey(tireScan.bluetoothCheck.mac)) {
                    Sensor sensor = Sensor.getInstance(tireScan.bluetoothCheck.mac);
                    // The name falls back to the vehicle id when the vehicle is unknown locally or
                    // its name is null or empty.
                    String vehicleName = "";
                    InCar incar = InCar.getInstance(sensor.getIncarId());
                    if (incar != null) {
                        if (incar.getName() != null && !incar.getName().equals("")) {
                            vehicleName = incar.getName();
                        } else {
                            vehicleName = sensor.getIncarId();
                        }
                    } else {
                        vehicleName = sensor.getIncarId();
                    }
                    tireScan.bluetoothCheck.timer.callback.onResult(FoboApplication.instance.getString(R.string.success_associate_new), sensor.getIncarId(), tireScan.bluetoothCheck.mac, sensor.getOwner(), vehicleName, Sensor.getTirePositionLabel(sensor.getTirePosition()));
                } else {
                    tireScan.bluetoothCheck.timer.callback.onResult(FoboApplication.instance.getString(R.string.error_sensor_owned), null, tireScan.bluetoothCheck.mac, null, null, null);
                }
            } else {
                Sensor sensor = InstallationHelper.createSensor(tireScan.bluetoothCheck.timer.address, tireScan.bluetoothCheck.mac, tireScan.bluetoothCheck.timer.position, true);
                sensor.setType(tireScan.bluetoothCheck.timer.sensorType);
                sensor.setKey(tireScan.bluetoothCheck.timer.key);

                // the two 16-bit readings sit at different offsets depending on the advertisement format
                boolean unknownFormat = false;
                String frameA = "";
                String frameB = "";
                // Hex characters 10 to 13 are record bytes 5 and 6. This marker puts the readings
                // at bytes 17 to 20, and the other known prefix puts them at bytes 25 to 28. Any
                // other record leaves the sensor without readings, but it is still saved.
                if (scan.substring(10, 14).equalsIgnoreCase("f0fa")) {
                    frameA = BleUtils.hexToBinary(scan.substring(34, 38));
                    frameB = BleUtils.hexToBinary(scan.substring(38, 42));
                } else if (scan.substring(18, 38).equalsIgnoreCase("42cc9a1325009bed5621")) {
                    frameA = BleUtils.hexToBinary(scan.substring(50, 54));
                    frameB = BleUtils.hexToBinary(scan.substring(54, 58));
                } else {
                    unknownFormat = true;
                }

                if (!unknownFormat) {
                    // Both frames are indexed as 16-character bit strings. Example: frameA bits 9
                    // to 15 = 1000110 (70) give 30 degrees, and bits 2 to 8 = 0011110 (30) give
                    // 2000 + 300 = 2300. frameB bits 5 to 15 hold an 11-bit pressure (0 to 2047),
                    // and bit 0 is the spin flag.
                    int temperature = Integer.parseInt(frameA.substring(9, 16), 2) - 40;
                    int battery = 2000 + Integer.parseInt(frameA.substring(2, 9), 2) * 10;
                    int pressure = Integer.parseInt(frameB.substring(5, 16), 2);
                    int spin = Integer.parseInt(frameB.substring(0, 1), 2);
                    Log.e("Add Sensor ", tireScan.bluetoothCheck.mac + ", " + "pressure -> " + pressure + ", temp -> " + temperature + ", battery -> " + battery);
                    // Readings of 1201 and above, or from 0 to 30, are stored as zero pressure.
                    if (pressure >= 1201 || (pressure <= 30 && pressure >= 0)) {
                        pressure = 0;
                    }
                    sensor.setTemperature(temperature);
                    sensor.setPressure(pressure);
                    sensor.setBattery(battery);
                    sensor.setIsRotating(spin);
                    sensor.setAlertType(Sensor.checkAlertType(sensor));
                }
                DocumentHelper.saveSensorDocument(sensor, true, new AddSensorListener(this, sensor));
            }
        }

        @Override
        public void onNoInternetConnection() {
            String error = FoboApplication.instance.getString(R.string.error_no_connection);
            tireScan.bluetoothCheck.timer.callback.onResult(error, null, null, null, null, null);
        }
    }
