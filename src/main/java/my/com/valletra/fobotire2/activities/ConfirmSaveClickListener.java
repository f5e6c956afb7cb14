/*
 * Acts as the OK handler of the confirm dialog built by installSpareTireSensor. The constructor
 * copies that call's arguments into final fields. A click hands this object to a
 * ConfirmSaveRunnable on the UI thread, which reads the fields back to call uploadNewSpareTire.
 * The dialog and button index given to onClick are never read, and the map and byte array are held
 * by reference.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import java.util.Map;

/**
 * Keeps every install argument so the confirm button can restart the scan with the same values.
 */
class ConfirmSaveClickListener implements DialogInterface.OnClickListener {
    final SpareTireSettingActivity activity;
    final String inCarId, sensorName;
    final int minThreshold, recThreshold, maxThreshold;
    final String inCarType, tirePosition, tireLabel, positionName;
    final byte[] encodedLimits;
    final String tempOnAlert, tempOffAlert; final Map spareTirePressures;
    ConfirmSaveClickListener(SpareTireSettingActivity act, String sInCarId, String sName, int min, int rec, int max, String type, String tirePosition, String tireLabel, String positionName, byte[] limits, String tempOnAlert, String tempOffAlert, Map pressureSettings) {
        activity = act; inCarId = sInCarId; sensorName = sName; minThreshold = min; recThreshold = rec; maxThreshold = max; inCarType = type; this.tirePosition = tirePosition; this.tireLabel = tireLabel; this.positionName = positionName; encodedLimits = limits; this.tempOnAlert = tempOnAlert; this.tempOffAlert = tempOffAlert; spareTirePressures = pressureSettings; }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        activity.runOnUiThread(new ConfirmSaveRunnable(this));
    }
}
