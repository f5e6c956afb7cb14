/*
 * Counts down the scan for a unit to pair, reporting elapsed time as progress. On finish it stops
 * the scan and hands the best scan's address to the server version check. It carries the install's
 * parameters: expected address, user and system ids, record bytes, firmware version, sensor and
 * callbacks. ScanAndConnectCallback, GattProgressCallback and their runnables read these through
 * their outer references.
 */
package app.document;

import android.content.Context;
import android.os.CountDownTimer;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Sensor;

class ScanTimer extends CountDownTimer {
    final InstallationHelper.ProgressListener progressListener;
    final Context context;
    final String expectedBda;
    final String userId;
    final String systemId;
    final byte[] scanRecordBytes;
    final String firmwareVersion;
    final Sensor sensor;
    final InstallationHelper.SensorCallback callback;
    final InstallationHelper.ResultCallback resultCallback;

    ScanTimer(long millisInFuture, long countDownInterval, InstallationHelper.ProgressListener progressListener, Context context, String expectedBda, String userId, String systemId, byte[] scanRecordBytes, String firmwareVersion, Sensor sensor, InstallationHelper.SensorCallback callback, InstallationHelper.ResultCallback resultCallback) {
        super(millisInFuture, countDownInterval);
        this.progressListener = progressListener;
        this.context = context;
        this.expectedBda = expectedBda;
        this.userId = userId;
        this.systemId = systemId;
        this.scanRecordBytes = scanRecordBytes;
        this.firmwareVersion = firmwareVersion;
        this.sensor = sensor;
        this.callback = callback;
        this.resultCallback = resultCallback;
    }

    @Override // android.os.CountDownTimer
    public void onTick(long millisUntilFinished) {
        InstallationHelper.ProgressListener progressListener = this.progressListener;
        if (progressListener != null) {
            // Progress is measured against a fixed 8000 ms rather than millisInFuture; for
            // example, 3000 ms left reports 5000 of 8000.
            progressListener.onProgress((int) (8000 - millisUntilFinished), 8000);
        }
    }

    @Override // android.os.CountDownTimer
    public void onFinish() {
        // The scan stops before bestScan is read; bestScan is null when nothing was kept.
        BleUtils.stopScan();
        DialogManager.updateLoadingMessage(FoboApplication.instance.getString(R.string.connecting_sensor));
        if (InstallationHelper.bestScan != null) {
            // Colons are removed so the address matches expectedBda, e.g. 11:22:33:44:55:66
            // becomes 112233445566.
            String address = InstallationHelper.bestScan.getDevice().getAddress().replace(":", "");
            ApiClient.checkServerVersion(this.context, new ScanAndConnectCallback(this, address));
            return;
        }
        // With no scan result, the not-found message uses the label for 5.
        String errorMessage = String.format(FoboApplication.instance.getString(R.string.sensor_cannot_be_found), Sensor.getLabel(5, false));
        this.resultCallback.onResult(errorMessage, null, null, null, null, null);
    }
}
