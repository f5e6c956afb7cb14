package app.document;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

/**
 * Handles the server version check that comes before installing the scanned sensor.
 */
class PermissionResultCallback implements ApiClient.VersionCallback {
    final SensorInstallTimer outer;
    final String bda;

    PermissionResultCallback(SensorInstallTimer outer, String bda) {
        this.outer = outer;
        this.bda = bda;
    }

    @Override // app.document.ApiClient.VersionCallback
    public void onResult(boolean upToDate) {
        String errorMsg;
        if (upToDate) {
            // A reading below -50 is rejected, so -60 fails and -45 passes.
            if (InstallationHelper.minRssi < -50) {
                errorMsg = FoboApplication.instance.getString(R.string.install_signal_strength);
                this.outer.resultCallback.onResult(errorMsg, null, null, null, null, null);
                return;
            }
            // sensorType must not be null. FT and FT+ need the 00ee marker at bytes 5 to 6, as P2
            // does, but use a different lookup callback.
            if (this.outer.sensorType.equals("FT") || this.outer.sensorType.equals("FT+")) {
                // This relies on bestScan still being set, as SensorInstallTimer.onFinish checked
                // before starting the version check.
                String scanHex = BleUtils.bytesToHex(InstallationHelper.bestScan.getScanRecord().getBytes());
                if (scanHex.substring(10, 14).equalsIgnoreCase("00ee")) {
                    SensorApi.checkInstall(this.bda, "", 1, new SensorLookupCallback(this, scanHex));
                    return;
                } else {
                    errorMsg = FoboApplication.instance.getString(R.string.install_sensor_type_mismatch);
                    this.outer.resultCallback.onResult(errorMsg, null, this.bda, null, null, null);
                    return;
                }
            }
            if (this.outer.sensorType.equals("P2")) {
                String scanHex2 = BleUtils.bytesToHex(InstallationHelper.bestScan.getScanRecord().getBytes());
                if (scanHex2.substring(10, 14).equalsIgnoreCase("00ee")) {
                    SensorApi.checkInstall(this.bda, "", 1, new SensorLookupCallbackAlt(this, scanHex2));
                    return;
                } else {
                    errorMsg = FoboApplication.instance.getString(R.string.install_sensor_type_mismatch);
                    this.outer.resultCallback.onResult(errorMsg, null, this.bda, null, null, null);
                    return;
                }
            }
            // Any other sensor type has its type fetched from the server before the record is
            // checked.
            InstallationHelper.fetchSensorType(this.outer.context, this.bda, new ScanResultCallback(this));
            return;
        }
        // An out-of-date app never reaches the signal or type checks.
        errorMsg = FoboApplication.instance.getString(R.string.updates_available);
        this.outer.resultCallback.onResult(errorMsg, null, null, null, null, null);
    }
}
