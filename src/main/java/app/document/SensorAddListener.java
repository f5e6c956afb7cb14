/*
 * Receives the result of saving the sensor document built by InstallInfoRunnable after a P2
 * install. Errors go to the timer's result callback with the mac, and a lost connection goes there
 * without it. An unauthorized answer logs the user out on the UI thread through
 * SensorAddedReturnRunnable. On success the sensor is cached and marked in BleUtils,
 * DocumentHelper.checkRepostData runs, and then the timer's sensor callback receives the new
 * sensor.
 */
package app.document;

import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Sensor;

class SensorAddListener implements DocumentHelper.ResultCallback {

        private final InstallInfoRunnable installInfo;
        private final Sensor sensor;

        SensorAddListener(InstallInfoRunnable installInfo, Sensor sensor) {
            this.installInfo = installInfo;
            this.sensor = sensor;
        }

        @Override
        public void onError(String error) {
            installInfo.installProgress.firmwareCheck.bluetoothCheck.timer.callback.onResult(error, null, installInfo.installProgress.firmwareCheck.bluetoothCheck.mac, null, null, null);
        }

        @Override
        public void onUnauthorized() {
            if (FoboApplication.instance.getCurrentActivity() != null) {
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new SensorAddedReturnRunnable(this));
            }
        }

        @Override
        public void onNoInternetConnection() {
            String error = FoboApplication.instance.getString(R.string.error_no_connection);
            installInfo.installProgress.firmwareCheck.bluetoothCheck.timer.callback.onResult(error, null, null, null, null, null);
        }

        @Override
        public void onSuccess() {
            Log.e("InstallationHelper", "onSuccess: sensor added " + sensor.getBda());
            CacheMemoryHelper.storeSensor(sensor);
            BleUtils.updateSensor(sensor.getBda(), true);
            DocumentHelper.checkRepostData();
            // This runs last, so the sensor is already cached when the timer's listener receives
            // it.
            installInfo.installProgress.firmwareCheck.bluetoothCheck.timer.sensorCallback.onSensorFound(sensor.getBda(), installInfo.installProgress.firmwareCheck.bluetoothCheck.timer.position, sensor);
        }
    }
