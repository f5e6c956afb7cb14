/*
 * Starts the install chain once the version check answers. It rejects a failed check and a best
 * scan weaker than -50, then branches on the timer's sensor type. FT and FT+ go to
 * DirectInstallCallback, and P2 goes to FirmwareCheckCallback; both pass through
 * DocumentHelper.checkInstall and only when the record carries the expected hardware code. Any
 * other type asks InstallationHelper.fetchSensorType and continues in TireScanCallback. Every
 * later callback in the chain reads the timer and mac fields held here.
 */
package app.document;

import app.document.SensorInstallTimer2.DirectInstallCallback;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

class BluetoothCheckCallback implements ApiClient.VersionCallback {

        final SensorInstallTimer2 timer;
        final String mac;

        BluetoothCheckCallback(SensorInstallTimer2 timer, String mac) {
            this.timer = timer;
            this.mac = mac;
        }

        @Override
        public void onResult(boolean good) {
            if (good) {
                // -50 passes and -51 is rejected with error_rssi.
                if (InstallationHelper.minRssi >= -50) {
                    if (timer.sensorType.equals("FT") || timer.sensorType.equals("FT+")) {
                        String scan = BleUtils.toHex(InstallationHelper.bestScan.getScanRecord().getBytes());
                        // Hex characters 10 to 13 are record bytes 5 and 6, compared without
                        // regard to case.
                        if (scan.substring(10, 14).equalsIgnoreCase("00ee")) {
                            DocumentHelper.checkInstall(mac, "", 1, new DirectInstallCallback(this, scan));
                        } else {
                            timer.callback.onResult(FoboApplication.instance.getString(R.string.error_hardware_code), null, mac, null, null, null);
                        }
                    } else if (timer.sensorType.equals("P2")) {
                        String scan = BleUtils.toHex(InstallationHelper.bestScan.getScanRecord().getBytes());
                        if (scan.substring(10, 14).equalsIgnoreCase("00ee")) {
                            DocumentHelper.checkInstall(mac, "", 1, new FirmwareCheckCallback(this, scan));
                        } else {
                            timer.callback.onResult(FoboApplication.instance.getString(R.string.error_hardware_code), null, mac, null, null, null);
                        }
                    } else {
                        InstallationHelper.fetchSensorType(timer.context, mac, new TireScanCallback(this));
                    }
                } else {
                    timer.callback.onResult(FoboApplication.instance.getString(R.string.error_rssi), null, null, null, null, null);
                }
            } else {
                timer.callback.onResult(FoboApplication.instance.getString(R.string.error_invalid_device), null, null, null, null, null);
            }
        }
    }
