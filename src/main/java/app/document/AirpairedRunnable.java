/*
 * Runs on the UI thread once pairing reports the airpair step, logging it and moving the pairing
 * progress bar to 50 of 100 when a listener is set.
 */
package app.document;

import android.util.Log;

class AirpairedRunnable implements Runnable {
    final PairingGattCallback gattCallback;

    AirpairedRunnable(PairingGattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    @Override
    public void run() {
        Log.e("InstallationHelper", "SensorPlusSignalGattCallBack: onAirpaired");
        if (gattCallback.checkCallback.timer.listener != null)
            gattCallback.checkCallback.timer.listener.onProgress(50, 100);
    }
}
