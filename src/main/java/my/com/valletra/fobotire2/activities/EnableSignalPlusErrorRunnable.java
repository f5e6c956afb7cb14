/*
 * Handles a failed enable sync on the UI thread. It closes the loading dialog, logs the message
 * under "Sync Failed", and reopens the activity's enable dialog for the same position and sensor
 * map, with the last argument true.
 */
package my.com.valletra.fobotire2.activities;

import android.util.Log;

import app.document.DialogManager;

class EnableSignalPlusErrorRunnable implements Runnable {

    final EnableSignalPlusErrorCallback errorCallback;

    final String message;

    EnableSignalPlusErrorRunnable(EnableSignalPlusErrorCallback errorCallback, String message) {
        this.errorCallback = errorCallback;
        this.message = message;
    }

    @Override
    public void run() {
        DialogManager.dismissLoadingDialog();
        Log.e("Sync Failed", message);
        errorCallback.sensorRunnable.scanRunnable.clickListener.activity.showSignalPlusEnableDialog(message, errorCallback.sensorRunnable.scanRunnable.clickListener.position, errorCallback.sensorRunnable.scanRunnable.clickListener.sensors, true);
    }

}
