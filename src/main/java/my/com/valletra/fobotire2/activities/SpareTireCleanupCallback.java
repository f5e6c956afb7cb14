/*
 * Receives the outcome of a direct release. Errors and no-connection replies show a warning on the
 * listener's activity, and unauthorized replies log out through the current activity. Success
 * removes the sensor from the car's spare-tire map and list, raises the car version, and hands the
 * car to DeleteSensorDataRunnable on the UI thread.
 */
package my.com.valletra.fobotire2.activities;

import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.InCar;
import app.document.DocumentHelper;

class SpareTireCleanupCallback implements DocumentHelper.ResultCallback {
    final ReleaseCheckCallback releaseCheckCallback;

    SpareTireCleanupCallback(ReleaseCheckCallback releaseCheckCallback) {
        this.releaseCheckCallback = releaseCheckCallback;
    }

    @Override
    public void onError(String error) {
        releaseCheckCallback.releaseClickListener.activity.runOnUiThread(new ShowErrorDialogRunnable2(this));
    }

    @Override
    public void onUnauthorized() {
        // When no activity is current, the unauthorized reply is dropped without logging out.
        if (FoboApplication.instance.getCurrentActivity() != null)
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new RefreshAfterReleaseRunnable(this));
    }

    @Override
    public void onNoInternetConnection() {
        releaseCheckCallback.releaseClickListener.activity.runOnUiThread(new ShowNoInternetDialogRunnable(this));
    }

    @Override
    public void onSuccess() {
        Log.e("SensorActivity", "onSuccess: released sensor b");
        InCar inCar = InCar.getInstance(releaseCheckCallback.releaseClickListener.carId);
        Map<String, Object> pressureSettings = inCar.getPressureSettings();
        // The car's pressure settings must already hold a spareTires map under that key. The map
        // is edited in place and put back under the same key.
        Map<String, Integer> spareTires = (Map<String, Integer>) pressureSettings.get("spareTires");
        spareTires.remove(releaseCheckCallback.releaseClickListener.sensorId);
        pressureSettings.put("spareTires", spareTires);
        inCar.setPressureSettings(pressureSettings);
        Log.e("SensorActivity", "onSuccess: release sensor continue, pressureSettings = " + pressureSettings);
        ArrayList<String> spareTiresList = inCar.getSpareTires();
        // Removal is skipped for a null or empty list, and a null list is then set back unchanged.
        if (spareTiresList != null && !spareTiresList.isEmpty()) {
            spareTiresList.remove(releaseCheckCallback.releaseClickListener.sensorId);
        }
        Log.e("SensorActivity", "onSuccess: release sensor continue, spareTires = " + spareTiresList);
        inCar.setSpareTires(spareTiresList);
        // The version rises by one, for example 4 to 5, on the instance that is cached and saved
        // next.
        inCar.setVersion(inCar.getVersion() + 1);
        releaseCheckCallback.releaseClickListener.activity.runOnUiThread(new DeleteSensorDataRunnable(this, inCar));
    }
}
