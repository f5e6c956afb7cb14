/*
 * Receives the position result of the spare-tire scan that uploadNewSpareTire starts. It holds
 * that request's vehicle id, name, thresholds, vehicle type, encoded limits and pressure map.
 * onResult moves to the UI thread with a SpareTireInstallRunnable, which reopens the confirm
 * dialog using the reported position values.
 */
package my.com.valletra.fobotire2.activities;

import app.document.InstallationHelper;

import java.util.Map;

class SpareTireInstallCallback implements InstallationHelper.ResultCallback {
    final SpareTireSettingActivity activity;
    final String inCarId;
    final String sensorName;
    final int minThreshold, recThreshold, maxThreshold;
    final byte[] encodedLimits;
    final String inCarType; final Map spareTirePressures;
    SpareTireInstallCallback(SpareTireSettingActivity act, String sInCarId, String sName, int min, int rec, int max, String type, byte[] limits, Map pressureSettings) {
        activity = act; inCarId = sInCarId; sensorName = sName; minThreshold = min; recThreshold = rec; maxThreshold = max; inCarType = type; encodedLimits = limits; spareTirePressures = pressureSettings; }

    @Override
    public void onResult(final String tirePosition, final String fallbackName, final String positionName, final String tireLabel, final String tempOnAlert, final String tempOffAlert) {
        // The runnable's constructor takes positionName first and fallbackName last, so the
        // arguments are reordered from the callback's own parameter order.
        activity.runOnUiThread(new SpareTireInstallRunnable(this, positionName, tirePosition, tireLabel, tempOnAlert, tempOffAlert, fallbackName));
    }
}
