/*
 * Handles the sensor-type lookup for sensors that are not FT, FT+ or P2. Only a position text
 * containing "tire", in any case, continues. Otherwise the result callback gets error_no_issue for
 * code 503 and error_invalid_sensor for every other code. A tire sensor must also carry both
 * expected markers in its hex scan record; DocumentHelper.checkInstall is then asked, and
 * AddSensorCallback takes over.
 */
package app.document;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

class TireScanCallback implements InstallationHelper.TypeCallback {

        final BluetoothCheckCallback bluetoothCheck;

        TireScanCallback(BluetoothCheckCallback bluetoothCheck) {
            this.bluetoothCheck = bluetoothCheck;
        }

        @Override
        public void onType(int code, String tirePosition) {
            // A null position is rejected here before toLowerCase runs.
            if (tirePosition == null || !tirePosition.toLowerCase().contains("tire")) {
                if (code == 0 || code == 200) {
                    bluetoothCheck.timer.callback.onResult(FoboApplication.instance.getString(R.string.error_invalid_sensor), null, bluetoothCheck.mac, null, null, null);
                } else if (code == 503) {
                    bluetoothCheck.timer.callback.onResult(FoboApplication.instance.getString(R.string.error_no_issue), null, bluetoothCheck.mac, null, null, null);
                } else if (code == 403) {
                    bluetoothCheck.timer.callback.onResult(FoboApplication.instance.getString(R.string.error_invalid_sensor), null, bluetoothCheck.mac, null, null, null);
                } else if (code == 404) {
                    bluetoothCheck.timer.callback.onResult(FoboApplication.instance.getString(R.string.error_invalid_sensor), null, bluetoothCheck.mac, null, null, null);
                } else {
                    bluetoothCheck.timer.callback.onResult(FoboApplication.instance.getString(R.string.error_invalid_sensor), null, bluetoothCheck.mac, null, null, null);
                }
            } else {
                String scan = BleUtils.toHex(InstallationHelper.bestScan.getScanRecord().getBytes());
                // Hex characters 10 to 13 and 18 to 21 are record bytes 5 to 6 and 9 to 10. The
                // first marker is the one for which AddSensorCallback reads readings from bytes 17
                // to 20.
                if (scan.substring(10, 14).equalsIgnoreCase("f0fa") && scan.substring(18, 22).equalsIgnoreCase("2601")) {
                    DocumentHelper.checkInstall(bluetoothCheck.mac, "", 1, new AddSensorCallback(this, scan));
                } else {
                    bluetoothCheck.timer.callback.onResult(FoboApplication.instance.getString(R.string.error_invalid_sensor), null, bluetoothCheck.mac, null, null, null);
                }
            }
        }
    }
