/*
 * Receives the outcome of releasing a sensor found by the preamble scan. Failures are sent to the
 * UI thread of the listener's activity, and unauthorized replies go to the current activity when
 * there is one. Success removes the sensor from the car's spare-tire map and list, raises the car
 * version, and passes the car to DeleteSensorRunnable.
 */
package my.com.valletra.fobotire2.activities;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.InCar;
import app.document.DocumentHelper;

class SpareTireRemovalCallback implements DocumentHelper.ResultCallback {
    final ClearSensorCallback clearSensorCallback;

    SpareTireRemovalCallback(ClearSensorCallback clearSensorCallback) {
        this.clearSensorCallback = clearSensorCallback;
    }

    @Override
    public void onError(String error) {
        clearSensorCallback.releaseCheckCallback.releaseClickListener.activity.runOnUiThread(new AlertRunnable(this));
    }

    @Override
    public void onUnauthorized() {
        if (FoboApplication.instance.getCurrentActivity() != null)
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new MainScreenRunnable(this));
    }

    @Override
    public void onNoInternetConnection() {
        clearSensorCallback.releaseCheckCallback.releaseClickListener.activity.runOnUiThread(new ShowErrorDialogRunnable(this));
    }

    @Override
    public void onSuccess() {
        Log.e("SensorActivity", "onSuccess: released sensor a");
        InCar inCar = InCar.getInstance(clearSensorCallback.releaseCheckCallback.releaseClickListener.carId);
        Map<String, Object> pressureSettings = inCar.getPressureSettings();
        // Starts from an empty map, so a car without a spareTires entry ends up with an empty one
        // instead of none.
        Map<String, Integer> spareTires = new HashMap<>();
        Log.e("SensorActivity", "onSuccess: pressureSettings = " + pressureSettings);
        if (pressureSettings.containsKey("spareTires")) {
            spareTires = (Map<String, Integer>) pressureSettings.get("spareTires");
            spareTires.remove(clearSensorCallback.releaseCheckCallback.releaseClickListener.sensorId);
        }
        pressureSettings.put("spareTires", spareTires);
        inCar.setPressureSettings(pressureSettings);
        Log.e("SensorActivity", "onSuccess: release sensor continue, pressureSettings = " + pressureSettings);
        // Likewise, a null or empty list is replaced by a new empty list; otherwise the car's own
        // list is edited in place.
        ArrayList<String> spareTiresList = new ArrayList<>();
        if (inCar.getSpareTires() != null && inCar.getSpareTires().size() > 0) {
            spareTiresList = inCar.getSpareTires();
            spareTiresList.remove(clearSensorCallback.releaseCheckCallback.releaseClickListener.sensorId);
        }
        Log.e("SensorActivity", "onSuccess: release sensor continue, spareTires = " + spareTiresList);
        inCar.setSpareTires(spareTiresList);
        // The version is raised by one, for example 7 to 8, on the same instance that is handed to
        // DeleteSensorRunnable.
        inCar.setVersion(inCar.getVersion() + 1);
        clearSensorCallback.releaseCheckCallback.releaseClickListener.activity.runOnUiThread(new DeleteSensorRunnable(this, inCar));
    }
}
