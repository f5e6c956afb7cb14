/*
 * Runs on the UI thread when the pairing session finishes, logging it and filling the pairing
 * progress bar to 100 of 100 if a listener exists.
 */
package app.document;

import android.util.Log;

class ProgressDoneRunnable implements Runnable {
    final PairingGattCallback gattCallback;

    ProgressDoneRunnable(PairingGattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    @Override
    public void run() {
        Log.e("InstallationHelper", "SensorPlusSignalGattCallBack: onProgressDone");
        if (gattCallback.checkCallback.timer.listener != null)
            gattCallback.checkCallback.timer.listener.onProgress(100, 100);
    }
}
