/*
 * Receives a sync failure from SensorApi2.syncSensor and forwards only the first message string to
 * EnableSignalPlusErrorRunnable on the flow's UI thread. The five other strings are dropped.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.helpers.SensorApi2;

class EnableSignalPlusErrorCallback implements SensorApi2.FailureListener {

    final EnableSignalPlusSensorRunnable sensorRunnable;

    EnableSignalPlusErrorCallback(EnableSignalPlusSensorRunnable sensorRunnable) {
        this.sensorRunnable = sensorRunnable;
    }

    @Override
    public void onFailure(final String errorMessage, String s1, String s2, String s3, String s4, String s5) {
        sensorRunnable.scanRunnable.clickListener.activity.runOnUiThread(new EnableSignalPlusErrorRunnable(this, errorMessage));
    }
}
