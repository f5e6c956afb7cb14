/*
 * Posted for the in-car connect event. It always logs, and only while the timer's installing flag
 * is set does it show the connected message and report 20 of 100 to the progress listener, if
 * there is one.
 */
package app.document;

import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

/**
 * UI-thread step for the in-car connection. During an uninstall it only logs, so neither the
 * message nor the progress changes.
 */
class InCarGattConnectedRunnable implements Runnable {
    final InCarGattCallback gattCallback;

    InCarGattConnectedRunnable(InCarGattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    @Override
    public void run() {
        Log.e("InstallationHelper", "InCarInstallationGattCallback: onConnected");
        if(gattCallback.timer.installing)
        {
            DialogManager.updateLoadingMessage(FoboApplication.instance.getString(R.string.dialog_loading_in_car_connected));
            if(gattCallback.timer.listener!=null)
                gattCallback.timer.listener.onProgress(20, 100);
        }
    }
}
