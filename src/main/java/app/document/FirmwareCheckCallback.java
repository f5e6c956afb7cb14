/*
 * Handles the server's answer to whether a P2 sensor is already registered. A registered sensor in
 * the local list produces an association message with its vehicle name and tire position;
 * otherwise an owned-elsewhere error is sent. Both go to the timer's result callback. An
 * unregistered sensor triggers an install through SensorInstaller, fed the airpair text read from
 * the best scan record, and its progress and outcome flow into InstallProgressListener.
 * Cancellation logs the user out on the UI thread via InstallDoneRunnable.
 */
package app.document;

import java.util.Arrays;

import app.ble.SensorInstaller;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

class FirmwareCheckCallback implements DocumentHelper.BooleanCallback {

        final BluetoothCheckCallback bluetoothCheck;
        /**
         * Hex text of the best scan record; InstallInfoRunnable reads it again to find the airpair
         * marker.
         */
        final String scan;

        FirmwareCheckCallback(BluetoothCheckCallback bluetoothCheck, String scan) {
            this.bluetoothCheck = bluetoothCheck;
            this.scan = scan;
        }

        @Override
        public void onFailure(String error) {
            bluetoothCheck.timer.callback.onResult(FoboApplication.instance.getString(R.string.error_dashboard), null, bluetoothCheck.mac, null, null, null);
        }

        @Override
        public void onCancel() {
            if (FoboApplication.instance.getCurrentActivity() != null) {
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new InstallDoneRunnable(this));
            }
        }

        @Override
        public void onResult(boolean alreadyAdded) {
            if (alreadyAdded) {
                if (Sensor.getSensorList().containsKey(bluetoothCheck.mac)) {
                    Sensor sensor = Sensor.getInstance(bluetoothCheck.mac);
                    // Falls back to the vehicle id when there is no local vehicle or its name is
                    // null or empty.
                    String vehicleName = "";
                    InCar vehicle = InCar.getInstance(sensor.getIncarId());
                    if (vehicle != null) {
                        if (vehicle.getName() != null && !vehicle.getName().equals("")) {
                            vehicleName = vehicle.getName();
                        } else {
                            vehicleName = sensor.getIncarId();
                        }
                    } else {
                        vehicleName = sensor.getIncarId();
                    }
                    bluetoothCheck.timer.callback.onResult(FoboApplication.instance.getString(R.string.success_associate_new), sensor.getIncarId(), bluetoothCheck.mac, sensor.getOwner(), vehicleName, Sensor.getTirePositionLabel(sensor.getTirePosition()));
                } else {
                    bluetoothCheck.timer.callback.onResult(FoboApplication.instance.getString(R.string.error_sensor_owned), null, bluetoothCheck.mac, null, null, null);
                }
            } else {
                // Stays empty when the marker is absent, and the install still starts.
                String airpair = "";
                if (scan.contains("E0FB")) {
                    // hex offset after the marker, halved to a byte offset
                    int index = scan.indexOf("E0FB") + 4;
                    // Example: a marker found at hex index 40 gives 44, which is byte 22, so
                    // record bytes 22 to 37 are decoded with the platform charset as the airpair.
                    index /= 2;
                    airpair = new String(Arrays.copyOfRange(InstallationHelper.bestScan.getScanRecord().getBytes(), index, index + 16));
                }
                // No reference to the installer is kept. Results come back only through
                // InstallProgressListener, which also carries the airpair for failure reports.
                new SensorInstaller(bluetoothCheck.timer.context, airpair, bluetoothCheck.timer.address, bluetoothCheck.timer.sensorType, bluetoothCheck.timer.position, false, null, "0000000000000000", InstallationHelper.bestScan.getDevice(), new InstallProgressListener(this, airpair));
            }
        }

        @Override
        public void onNoInternetConnection() {
            String error = FoboApplication.instance.getString(R.string.error_no_connection);
            bluetoothCheck.timer.callback.onResult(error, null, null, null, null, null);
        }
    }
