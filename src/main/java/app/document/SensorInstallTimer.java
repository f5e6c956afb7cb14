/*
 * Counts down the scan for a sensor to install at a tire position, reporting elapsed time as
 * progress. On finish it stops the scan and checks the best scan. A unit already in the local
 * sensor list is reported as used. Otherwise the server version check starts the
 * PermissionResultCallback chain, which reads the car id, type, position, key and sensor held
 * here. If nothing was scanned, a not-found message for the position is reported.
 */
package app.document;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Sensor;

class SensorInstallTimer extends CountDownTimer {
    final InstallationHelper.ProgressListener progressListener;
    final InstallationHelper.ResultCallback resultCallback;
    final String inCarId;
    final String sensorType;
    final Context context;
    final int tirePosition;
    final String key;
    final Sensor sensor;
    final InstallationHelper.SensorCallback callback;

    SensorInstallTimer(long millisInFuture, long countDownInterval, InstallationHelper.ProgressListener progressListener, InstallationHelper.ResultCallback resultCallback, String inCarId, String sensorType, Context context, int tirePosition, String key, Sensor sensor, InstallationHelper.SensorCallback callback) {
        super(millisInFuture, countDownInterval);
        this.progressListener = progressListener;
        this.resultCallback = resultCallback;
        this.inCarId = inCarId;
        this.sensorType = sensorType;
        this.context = context;
        this.tirePosition = tirePosition;
        this.key = key;
        this.sensor = sensor;
        this.callback = callback;
    }

    @Override // android.os.CountDownTimer
    public void onTick(long millisUntilFinished) {
        InstallationHelper.ProgressListener progressListener = this.progressListener;
        if (progressListener != null) {
            // Progress assumes an 8000 ms countdown; for example, 2000 ms left reports 6000 of
            // 8000.
            progressListener.onProgress((int) (8000 - millisUntilFinished), 8000);
        }
    }

    @Override // android.os.CountDownTimer
    public void onFinish() {
        String errorMsg;
        BleUtils.stopScan();
        DialogManager.updateLoadingMessage(FoboApplication.instance.getString(R.string.finding_sensor_id));
        if (InstallationHelper.bestScan != null) {
            String bda = InstallationHelper.bestScan.getDevice().getAddress().replace(":", "");
            if (Sensor.getSensorList().containsKey(bda)) {
                Sensor sensor = Sensor.getInstance(bda);
                errorMsg = FoboApplication.instance.getString(R.string.install_sensor_used);
                // This timer's inCarId fills both the second and fifth slots, while owner and tire
                // label come from the stored sensor.
                this.resultCallback.onResult(errorMsg, this.inCarId, bda, sensor.getOwner(), this.inCarId, Sensor.getTirePositionLabel(sensor.getTirePosition()));
                return;
            }
            Log.e("Install BDA", bda);
            // The version check gets the current activity rather than the context field.
            ApiClient.checkServerVersion(FoboApplication.instance.getCurrentActivity(), new PermissionResultCallback(this, bda));
            return;
        }
        // The not-found label comes from this timer's tirePosition, where ScanTimer always uses 5.
        errorMsg = String.format(FoboApplication.instance.getString(R.string.sensor_cannot_be_found), Sensor.getLabel(this.tirePosition, false));
        this.resultCallback.onResult(errorMsg, null, null, null, null, null);
    }
}
