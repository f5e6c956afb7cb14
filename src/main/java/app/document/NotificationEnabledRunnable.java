/*
 * Runs on the UI thread after pairing enables notifications, logging the step and setting pairing
 * progress to 40 of 100 when a listener is attached.
 */
package app.document;

import android.util.Log;

class NotificationEnabledRunnable implements Runnable {
    final PairingGattCallback gattCallback;

    NotificationEnabledRunnable(PairingGattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    @Override
    public void run() {
        Log.e("InstallationHelper", "SensorPlusSignalGattCallBack: onEnabledNotification");
        if (gattCallback.checkCallback.timer.listener != null)
            gattCallback.checkCallback.timer.listener.onProgress(40, 100);
    }
}
