/*
 * Continues a sensor install once the server version check answers. An outdated app gets an
 * updates message and a weak signal gets a signal message. Otherwise the expected sensor type
 * decides the next step: FT, FT+ and P2 must advertise 00ee and go to an install check, while any
 * other type first asks the server for the unit's type. Every error ends at the timer's result
 * callback.
 */
package app.document;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

class PermissionResultCallback implements ApiClient.VersionCallback {
    final SensorInstallTimer sensorInstallTimer;
    final String bda;

    PermissionResultCallback(SensorInstallTimer sensorInstallTimer, String bda) {
        this.sensorInstallTimer = sensorInstallTimer;
        this.bda = bda;
    }

    @Override // app.document.ApiClient.VersionCallback
    public void onResult(boolean upToDate) {
        String errorMsg;
        if (upToDate) {
            // minRssi is shared static state; any value below -50, for example -62, stops here
            // before the record is read.
            if (InstallationHelper.minRssi < -50) {
                errorMsg = FoboApplication.instance.getString(R.string.install_signal_strength);
                this.sensorInstallTimer.resultCallback.onResult(errorMsg, null, null, null, null, null);
                return;
            }
            if (this.sensorInstallTimer.sensorType.equals("FT") || this.sensorInstallTimer.sensorType.equals("FT+")) {
                String scanHex = BleUtils.toHex(InstallationHelper.bestScan.getScanRecord().getBytes());
                // Each byte is two hex characters, so characters 10 to 13 are record bytes 5 and
                // 6; for these types they must read 00ee, in any case.
                if (scanHex.substring(10, 14).equalsIgnoreCase("00ee")) {
                    DocumentHelper.checkInstall(this.bda, "", 1, new SensorLookupCallback(this, scanHex));
                    return;
                } else {
                    errorMsg = FoboApplication.instance.getString(R.string.install_sensor_type_mismatch);
                    this.sensorInstallTimer.resultCallback.onResult(errorMsg, null, this.bda, null, null, null);
                    return;
                }
            }
            if (this.sensorInstallTimer.sensorType.equals("P2")) {
                String scanHex2 = BleUtils.toHex(InstallationHelper.bestScan.getScanRecord().getBytes());
                if (scanHex2.substring(10, 14).equalsIgnoreCase("00ee")) {
                    DocumentHelper.checkInstall(this.bda, "", 1, new SensorLookupCallbackAlt(this, scanHex2));
                    return;
                } else {
                    errorMsg = FoboApplication.instance.getString(R.string.install_sensor_type_mismatch);
                    this.sensorInstallTimer.resultCallback.onResult(errorMsg, null, this.bda, null, null, null);
                    return;
                }
            }
            // Any other sensor type is looked up on the server and continued by
            // ScanResultCallback.
            InstallationHelper.fetchSensorType(this.sensorInstallTimer.context, this.bda, new ScanResultCallback(this));
            return;
        }
        errorMsg = FoboApplication.instance.getString(R.string.updates_available);
        this.sensorInstallTimer.resultCallback.onResult(errorMsg, null, null, null, null, null);
    }
}
