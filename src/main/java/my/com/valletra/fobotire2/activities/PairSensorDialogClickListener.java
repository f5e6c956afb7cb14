/*
 * Dialog click handler that starts spare-tire sensor pairing. It holds the activity, car and
 * sensor ids, tire name, payload and the three pressure limits, which later steps read back
 * through their chained references.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

class PairSensorDialogClickListener implements DialogInterface.OnClickListener {
    final NewSensorActivity activity;
    final String inCarId, sensorId, tireName;
    final byte[] payload;
    final int maxPressure, minPressure, recPressure;

    PairSensorDialogClickListener(NewSensorActivity activity, String inCarId, String sensorId, String tireName, byte[] payload, int maxPressure, int minPressure, int recPressure) {
        this.activity = activity;
        this.inCarId = inCarId;
        this.sensorId = sensorId;
        this.tireName = tireName;
        this.payload = payload;
        this.maxPressure = maxPressure;
        this.minPressure = minPressure;
        this.recPressure = recPressure;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is not checked, so any button of the dialog leads here. The work
        // moves to the UI thread via PairSensorDialogRunnable.
        activity.runOnUiThread(new PairSensorDialogRunnable(PairSensorDialogClickListener.this));
    }
}
