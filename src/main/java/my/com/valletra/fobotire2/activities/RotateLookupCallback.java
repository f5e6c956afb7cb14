/*
 * Receives the value from an ApiClient request and keeps the tire name, tire number, source
 * position and sensor map that the later rotation steps read.
 */
package my.com.valletra.fobotire2.activities;

import java.util.Map;

import my.com.valletra.fobotire2.api.ApiClient;

class RotateLookupCallback implements ApiClient.ApiCallback {
    final NewSensorActivity activity;
    final String tireName;
    final String tireNumber;
    final int fromPosition;
    final Map sensors;

    RotateLookupCallback(NewSensorActivity activity, String tireName, String tireNumber, int fromPosition, Map sensors) {
        this.activity = activity;
        this.tireName = tireName;
        this.tireNumber = tireNumber;
        this.fromPosition = fromPosition;
        this.sensors = sensors;
    }

    @Override
    public void onValueReceived(String value) {
        // Posted with runOnUiThread because the next step builds dialogs.
        activity.runOnUiThread(new RotateStepRunnable(this, value));
    }
}
