/*
 * Receives the result of saving a newly built sensor document in the tire-scan path. Errors and
 * missing connectivity go to the timer's result callback, and an unauthorized answer logs the user
 * out on the UI thread. On success the sensor is cached and marked in BleUtils,
 * DocumentHelper.checkRepostData runs, and then the timer's sensor callback receives the sensor
 * with its address and position.
 */
package app.document;

import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Sensor;

class AddSensorListener implements DocumentHelper.ResultCallback {

        private final AddSensorCallback addSensorCallback;
        private final Sensor sensor;

        AddSensorListener(AddSensorCallback addSensorCallback, Sensor sensor) {
            this.addSensorCallback = addSensorCallback;
            this.sensor = sensor;
        }

        @Override
        public void onError(String error) {
            addSensorCallback.tireScan.bluetoothCheck.timer.callback.onResult(error, null, addSensorCallback.tireScan.bluetoothCheck.mac, null, null, null);
        }

        @Override
        public void onUnauthorized() {
            if (FoboApplication.instance.getCurrentActivity() != null) {
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new AddSensorDoneRunnable(this));
            }
        }

        @Override
        public void onNoInternetConnection() {
            String error = FoboApplication.instance.getString(R.string.error_no_connection);
            // A lost connection is reported without the mac, whereas onError includes it.
            addSensorCallback.tireScan.bluetoothCheck.timer.callback.onResult(error, null, null, null, null, null);
        }

        @Override
        public void onSuccess() {
            Log.e("InstallationHelper", "onSuccess: sensor added " + sensor.getBda());
            CacheMemoryHelper.storeSensor(sensor);
            BleUtils.updateSensor(sensor.getBda(), true);
            DocumentHelper.checkRepostData();
            // This runs last, so the listener sees the sensor only after it is cached and marked.
            addSensorCallback.tireScan.bluetoothCheck.timer.sensorCallback.onSensorFound(sensor.getBda(), addSensorCallback.tireScan.bluetoothCheck.timer.position, sensor);
        }
    }
