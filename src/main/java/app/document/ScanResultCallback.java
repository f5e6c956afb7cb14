/*
 * Handles the server's answer to the sensor type lookup. A type containing "tire", in any case,
 * continues only if the best record shows f0fa at characters 10 to 13 and 2601 at 18 to 21. It
 * then asks the server whether the unit is already installed, and SensorReadCallback takes the
 * answer. Every other path reports an error with the address to the timer's result callback.
 */
package app.document;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

class ScanResultCallback implements InstallationHelper.TypeCallback {
    final PermissionResultCallback outer;

    ScanResultCallback(PermissionResultCallback outer) {
        this.outer = outer;
    }

    @Override // app.document.InstallationHelper.TypeCallback
    public void onType(int code, String type) {
        String errorMsg;
        if (type != null && type.toLowerCase().contains("tire")) {
            String scanHex = BleUtils.toHex(InstallationHelper.bestScan.getScanRecord().getBytes());
            if (scanHex.substring(10, 14).equalsIgnoreCase("f0fa") && scanHex.substring(18, 22).equalsIgnoreCase("2601")) {
                DocumentHelper.checkInstall(this.outer.bda, "", 1, new SensorReadCallback(this, scanHex));
            } else {
                String errorMsg2 = FoboApplication.instance.getString(R.string.pairing_code_not_match);
                this.outer.sensorInstallTimer.resultCallback.onResult(errorMsg2, null, this.outer.bda, null, null, null);
            }
        } else {
            // Only code 503 gives the maintenance message; 0, 200, 403, 404 and every other code
            // give the pairing-code mismatch message.
            if (code != 0 && code != 200) {
                if (code != 503) {
                    if (code == 403) {
                        errorMsg = FoboApplication.instance.getString(R.string.pairing_code_not_match);
                    } else if (code == 404) {
                        errorMsg = FoboApplication.instance.getString(R.string.pairing_code_not_match);
                    } else {
                        errorMsg = FoboApplication.instance.getString(R.string.pairing_code_not_match);
                    }
                } else {
                    errorMsg = FoboApplication.instance.getString(R.string.service_maintenance);
                }
            } else {
                errorMsg = FoboApplication.instance.getString(R.string.pairing_code_not_match);
            }
            this.outer.sensorInstallTimer.resultCallback.onResult(errorMsg, null, this.outer.bda, null, null, null);
        }
    }
}
