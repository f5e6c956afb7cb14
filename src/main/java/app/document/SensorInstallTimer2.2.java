package app.document;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Sensor;

/**
 * Counts down the scan window, reports progress on each tick, and when time runs out passes the
 * strongest scan to the server check. Every outcome ends in callback or sensorCallback.
 */
class SensorInstallTimer2 extends CountDownTimer {

        final InstallationHelper.ProgressListener progressListener;
        final String sensorType;
        final InstallationHelper.ResultCallback callback;
        final Context context;
        final String address;
        final int position;
        final String key;
        final InstallationHelper.SensorCallback sensorCallback;

        SensorInstallTimer2(long millisInFuture, long countDownInterval, InstallationHelper.ProgressListener progressListener, String sensorType, InstallationHelper.ResultCallback callback, Context context, String address, int position, String key, InstallationHelper.SensorCallback sensorCallback) {
            super(millisInFuture, countDownInterval);
            this.progressListener = progressListener;
            this.sensorType = sensorType;
            this.callback = callback;
            this.context = context;
            this.address = address;
            this.position = position;
            this.key = key;
            this.sensorCallback = sensorCallback;
        }

        @Override
        public void onFinish() {
            // Scanning stops first; every later step reads bestScan.
            BleUtils.stopScan();
            DialogManager.updateLoadingMessage(FoboApplication.instance.getString(R.string.checking_internet_connection));
            if (InstallationHelper.bestScan != null) {
                // Colons are stripped, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF". This is the
                // form later looked up in Sensor.getSensorList().
                String mac = InstallationHelper.bestScan.getDevice().getAddress().replace(":", "");
                Log.e("Install BDA", mac);
                ApiClient.checkServerVersion(FoboApplication.instance.getCurrentActivity(), new BluetoothCheckCallback(this, mac));
            } else {
                // No device was seen in the whole window, so the unknown-install error is reported
                // with the label for this position.
                callback.onResult(String.format(FoboApplication.instance.getString(R.string.error_unknown_install), Sensor.getLabel(position, false)), null, null, null, null, null);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (progressListener != null) {
                // Progress is measured against a fixed 8000 ms span. With 6000 ms left it reports
                // 2000 of 8000.
                progressListener.onProgress((int) (8000 - millisUntilFinished), 8000);
            }
        }

    }
