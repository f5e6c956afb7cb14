/*
 * Decides, after the server version check, whether the scanned sensor can be released through a
 * GATT session. With a current version and a minRssi of at least -50, the advertisement's type
 * bytes choose the path. One type must also carry the required marker and airpair bytes to start
 * ReleaseGattCallback, another with a matching status field reports low battery, and anything else
 * reports low signal. Every failure goes to the scan timer's resultCallback.
 */
package app.document;

import static app.document.InstallationHelper.bestScan;
import static app.document.InstallationHelper.bytesToPrintableString;
import static app.document.InstallationHelper.minRssi;

import app.document.ApiClient.VersionCallback;
import app.ble.ReleaseGattCallback;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Sensor;

class SensorCheckCallback implements VersionCallback{
    final SensorScanTimer timer;

    SensorCheckCallback(SensorScanTimer timer) {
        this.timer = timer;
    }

    /**
     * Uses the same search as PairingCheckCallback: the first even-indexed E0FB, then two bytes
     * past it. For example, hex index 12 gives byte offset 8, which is valid only if the record
     * has at least 24 bytes.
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
        if(upToDate)
        {
            if(minRssi>=-50)
            {
                String scanRecord = BleUtils.toHex(bestScan.getScanRecord().getBytes());
                // Hex characters 10 to 13 are bytes 5 and 6, compared without regard to case; the
                // battery branch also checks characters 18 to 21, which are bytes 9 and 10.
                if(scanRecord.substring(10, 14).equalsIgnoreCase("feee")) {
                    byte[] bytes = bestScan.getScanRecord().getBytes();
                    String airRecord = BleUtils.toHex(bytes);
                    // the 16 airpair bytes follow the E0FB marker
                    int airpairStart = airpairOffset(airRecord, bytes.length);
                    if(airRecord.contains("464242696B65") && airpairStart != -1)
                    {
                        String address = bestScan.getDevice().getAddress().replace(":", "");
                        byte[] airpairArr = new byte[16];
                        System.arraycopy(bytes, airpairStart, airpairArr, 0, 16);
                        String airpair = bytesToPrintableString(airpairArr);
                        // The release session gets the sensor's in-car id, the timer's name, and
                        // an InstallStepCallback holding this callback and the colon-free address.
                        new ReleaseGattCallback(timer.context, airpair, timer.sensor.getIncarId(), true, timer
                                .name, bestScan.getDevice(), new InstallStepCallback(this, address));
                    }
                    else
                        timer.resultCallback.onResult(String.format(FoboApplication.instance.getString(R.string.text_in_car_no_install2), Sensor.getLabel(5, false)), null, null, null, null, null);
                }
                else if(scanRecord.substring(10, 14).equalsIgnoreCase("f0fa") && scanRecord.substring(18, 22).equalsIgnoreCase("2601"))
                    timer.resultCallback.onResult(FoboApplication.instance.getString(R.string.notification_dialog_battery_low_title), null, null, null, null, null);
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
