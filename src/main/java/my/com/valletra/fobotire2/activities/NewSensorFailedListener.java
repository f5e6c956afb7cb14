/*
 * Handles a failed multi-sensor install. It closes the loading dialog and restarts the Bluetooth
 * scan. It then reopens the install dialog at the same step, with the retry flag set and the
 * failure details filled in.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.DialogManager;
import app.document.InstallationHelper;

import android.util.Log;

class NewSensorFailedListener implements InstallationHelper.ResultCallback {
    final NewSensorVersionCallback outer;

    NewSensorFailedListener(NewSensorVersionCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onResult(String error, String title, String description, String code, String sensorId, String bda) {
        Log.e("SensorActivity", "onFailed: " + error);
        DialogManager.dismissLoadingDialog();
        Log.e("Install Failed", error);
        BleUtils.startScan();
        // Three hops lead back to the click listener that started this attempt: the version
        // callback, then the install runnable, then the click listener.
        NewSensorInstallClickListener listener = outer.outer.outer;
        // The arguments are reordered for the dialog: the description follows the error, then the
        // sensor id and bda, and the code comes last; the title is not passed on.
        listener.activity.showInstallSensorDialog(listener.step, listener.sensors, true, listener.isNew, error, description, sensorId, bda, code, listener.isSequence);
    }
}
