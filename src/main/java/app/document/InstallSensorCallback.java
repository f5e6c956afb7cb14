/*
 * Receives the outcome of saving a newly installed sensor document. On success it caches the
 * sensor, marks its BLE entry, triggers a repost check and finally reports the sensor through the
 * install timer's sensorCallback. Rejections, errors and lost connectivity instead end in logout
 * or a resultCallback message.
 */
package app.document;

import static app.document.CacheMemoryHelper.storeSensor;

import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Sensor;

class InstallSensorCallback implements DocumentHelper.ResultCallback {
    final SensorWriteRunnable writeRunnable;
    final Sensor sensor;

    InstallSensorCallback(SensorWriteRunnable writeRunnable, Sensor sensor) {
        this.writeRunnable = writeRunnable;
        this.sensor = sensor;
    }

    @Override
    public void onSuccess() {
        Log.e("Installed ", sensor.getBda());
        storeSensor(sensor);

        BleUtils.updateSensor(sensor.getBda(), true);

        DocumentHelper.checkRepostData();

        // The tire position comes from the install timer rather than the sensor object, though
        // SensorWriteRunnable set the sensor's position from that same timer.
        writeRunnable.gattCallback.installCallback.timer.sensorCallback.onSensorFound(sensor.getBda(), writeRunnable.gattCallback.installCallback.timer.tirePosition, sensor);
    }

    @Override
    public void onUnauthorized() {
        // Without a current activity there is nowhere to run the logout, so the rejection is
        // dropped.
        if(FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new FinishInstallRunnable
                    (InstallSensorCallback.this));
        }
    }

    @Override
    public void onError(String message) {
        writeRunnable.gattCallback.installCallback.timer.resultCallback.onResult(message, writeRunnable.gattCallback.airpair, writeRunnable.gattCallback.installCallback.bda, null, null, null);
    }

    @Override
    public void onNoInternetConnection() {
        String errorMessage = FoboApplication.instance.getString(R.string.global_no_internet_conn);
        // Unlike onError, this result carries no airpair or address.
        writeRunnable.gattCallback.installCallback.timer.resultCallback.onResult(errorMessage, null, null, null, null, null);
    }
}
