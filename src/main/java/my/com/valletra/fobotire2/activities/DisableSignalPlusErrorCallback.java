/*
 * Receives a sync failure from SensorApi2.syncSensor and forwards only the first message string to
 * DisableSignalPlusErrorRunnable on the flow's UI thread. The five other strings are dropped.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.helpers.SensorApi2;

class DisableSignalPlusErrorCallback implements SensorApi2.FailureListener {

    final DisableSignalPlusSensorRunnable sensorRunnable;

    DisableSignalPlusErrorCallback(DisableSignalPlusSensorRunnable sensorRunnable) {
        this.sensorRunnable = sensorRunnable;
    }

    @Override
    public void onFailure(final String errorMessage, String s1, String s2, String s3, String s4, String s5) {
        sensorRunnable.scanRunnable.clickListener.activity.runOnUiThread(new DisableSignalPlusErrorRunnable(this, errorMessage));
    }
}
