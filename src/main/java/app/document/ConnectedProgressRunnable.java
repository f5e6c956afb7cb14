/*
 * Posted to the main looper when the install connection opens; logs the event and moves the
 * install progress to 20 of 100 if a listener exists.
 */
package app.document;

import android.util.Log;

class ConnectedProgressRunnable implements Runnable {
    final SensorGattCallback gattCallback;

    ConnectedProgressRunnable(SensorGattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    @Override
    public void run() {
        Log.e("InstallationHelper", "InCarInstallationGattCallback: onConnected");
        if(gattCallback.installCallback.timer.listener!=null)
            gattCallback.installCallback.timer.listener.onProgress(20, 100);
    }
}
