/*
 * Decides, once the server version check returns, whether the scanned device can be paired. A
 * current version, a minRssi of at least -50 and an advertisement containing both required markers
 * lead to extracting the 16-byte airpair value and starting a pairing GATT session. Every other
 * case ends with a message on the timer's resultCallback.
 */
package app.document;

import static app.document.InstallationHelper.bestScan;
import static app.document.InstallationHelper.bytesToPrintableString;
import static app.document.InstallationHelper.minRssi;

import app.document.ApiClient.VersionCallback;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

class PairingCheckCallback implements VersionCallback {
    final PairingTimer timer;

    PairingCheckCallback(PairingTimer timer) {
        this.timer = timer;
    }

    /**
     * Finds the first E0FB at an even hex index, since an odd index would straddle two bytes, and
     * returns the byte offset just past it. For example, a marker at hex index 10 is byte 5, so
     * the airpair starts at byte 7 and needs 7 + 16 = 23 bytes; a 20-byte record yields -1.
     */
    private static int airpairOffset(String hexRecord, int length) {
        int index = hexRecord.indexOf("E0FB");
        while (index != -1 && index % 2 != 0)
            index = hexRecord.indexOf("E0FB", index + 1);
        if (index == -1)
            return -1;
        int offset = index / 2 + 2;
        return offset + 16 <= length ? offset : -1;
    }

    @Override
    public void onResult(boolean upToDate) {
        // A false upToDate reports the old-version message before any scan data is read.
        if (upToDate) {
            // For example, -48 passes this check, while -55 reports the low-signal title.
            if (minRssi >= -50) {
                String scanRecord = BleUtils.toHex(bestScan.getScanRecord().getBytes());
                byte[] bytes = bestScan.getScanRecord().getBytes();
                String airRecord = BleUtils.toHex(bytes);
                // the 16 airpair bytes follow the E0FB marker
                int airpairStart = airpairOffset(airRecord, bytes.length);
                if(scanRecord.indexOf("465452535352")!=-1&&scanRecord.indexOf("E0FB")!=-1&&airpairStart!=-1)
                {
                    String address = bestScan.getDevice().getAddress().replace(":", "");
                    byte[] airpairArr = new byte[16];
                    System.arraycopy(bytes, airpairStart, airpairArr, 0, 16);
                    String airpair = bytesToPrintableString(airpairArr);
                    // The PairingGattCallback in this package receives the session's events,
                    // holding the colon-free address that it later reports as the found sensor.
                    new app.ble.PairingGattCallback(timer.context, airpair, timer.sensor.getIncarId(), timer.sensorType, "0000000000000000", timer.signalPlus, bestScan.getDevice(), new PairingGattCallback(PairingCheckCallback.this, address));
                }
                else
                    timer.resultCallback.onResult(FoboApplication.instance.getString(R.string.notification_dialog_low_signal_title), null, null, null, null, null);
            }
            else
                timer.resultCallback.onResult(FoboApplication.instance.getString(R.string.notification_dialog_low_signal_title), null, null, null, null, null);
        }
        else
            timer.resultCallback.onResult(FoboApplication.instance.getString(R.string.global_err_old_version_2), null, null, null, null, null);
    }
}
