/*
 * Continues a pairing scan after the server version check. The app must be current, the signal
 * strong enough and the best scan's address equal to the expected one. Then it reads a 16-byte
 * pairing code from the advertised record and builds a SensorInstaller, whose steps
 * GattProgressCallback reports. Every other outcome goes to the timer's result callback: updates
 * available, weak signal, not paired, used by a known sensor, or scanned previously.
 */
package app.document;

import app.ble.SensorInstaller;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Sensor;

class ScanAndConnectCallback implements ApiClient.VersionCallback {
    final ScanTimer outer;
    final String bda;

    ScanAndConnectCallback(ScanTimer outer, String bda) {
        this.outer = outer;
        this.bda = bda;
    }

    @Override // app.document.ApiClient.VersionCallback
    public void onResult(boolean upToDate) {
        if (upToDate) {
            // The same static minRssi threshold as the install path: any value below -50 stops
            // with the signal message.
            if (InstallationHelper.minRssi < -50) {
                this.outer.resultCallback.onResult(FoboApplication.instance.getString(R.string.install_signal_strength), null, null, null, null, null);
            } else if (this.outer.expectedBda.equals(this.bda)) {
                String scanHex = BleUtils.toHex(InstallationHelper.bestScan.getScanRecord().getBytes());
                // Characters 10 to 13 are record bytes 5 and 6. feee leads to pairing. f0fa with
                // 2601 at characters 18 to 21 is reported as not paired, and any other value gets
                // the signal-strength message.
                if (scanHex.substring(10, 14).equalsIgnoreCase("feee")) {
                    byte[] recordBytes = InstallationHelper.bestScan.getScanRecord().getBytes();
                    String recordHex = BleUtils.toHex(recordBytes);
                    // indexOf is case-sensitive, so the marker is found only if toHex
                    // writes upper case.
                    int markerIndex = recordHex.indexOf("E0FB");
                    // markerIndex counts hex characters, so halving gives the marker's byte index,
                    // and +2 skips the marker's two bytes. For example, a marker at character 40
                    // is byte 20, and the code then needs bytes 22 to 37, so the record must hold
                    // at least 38 bytes.
                    int pairingOffset = (markerIndex / 2) + 2;
                    // All three conditions must hold: the 464242696B65 run, a found marker, and
                    // room for all 16 code bytes. Failing any of them reports the unit as not
                    // found.
                    if (recordHex.contains("464242696B65") && markerIndex >= 0 && pairingOffset + 16 <= recordBytes.length) {
                        String unitBda = InstallationHelper.bestScan.getDevice().getAddress().replace(":", "");
                        // the 16 pairing code bytes follow the E0FB marker
                        byte[] pairingBytes = new byte[16];
                        System.arraycopy(recordBytes, pairingOffset, pairingBytes, 0, 16);
                        String pairingCode = InstallationHelper.bytesToPrintableString(pairingBytes);
                        // The installer gets the best scan's device and reports each step to a
                        // GattProgressCallback holding the colon-free address and the extracted
                        // code.
                        new SensorInstaller(this.outer.context, pairingCode, this.outer.userId, this.outer.systemId, 5, true, this.outer.scanRecordBytes, this.outer.firmwareVersion, InstallationHelper.bestScan.getDevice(), new GattProgressCallback(this, unitBda, pairingCode));
                    } else {
                        this.outer.resultCallback.onResult(String.format(FoboApplication.instance.getString(R.string.sensor_cannot_be_found), Sensor.getLabel(5, false)), null, null, null, null, null);
                    }
                } else if (scanHex.substring(10, 14).equalsIgnoreCase("f0fa") && scanHex.substring(18, 22).equalsIgnoreCase("2601")) {
                    this.outer.resultCallback.onResult(FoboApplication.instance.getString(R.string.install_sensor_not_paired), null, null, null, null, null);
                } else {
                    this.outer.resultCallback.onResult(FoboApplication.instance.getString(R.string.install_signal_strength), null, null, null, null, null);
                }
            } else if (Sensor.getSensorList().containsKey(this.bda)) {
                // An address other than the expected one that is already in the local list is
                // reported as used, with its car id, address and "ST"; an unknown one counts as
                // scanned previously.
                Sensor sensor = Sensor.getInstance(this.bda);
                String incarId = sensor.getIncarId();
                String bda = sensor.getBda();
                this.outer.resultCallback.onResult(FoboApplication.instance.getString(R.string.install_sensor_used), incarId, bda, null, "ST", null);
            } else {
                this.outer.resultCallback.onResult(FoboApplication.instance.getString(R.string.install_sensor_scanned_previously), null, null, null, null, null);
            }
        } else {
            this.outer.resultCallback.onResult(FoboApplication.instance.getString(R.string.updates_available), null, null, null, null, null);
        }
    }
}
