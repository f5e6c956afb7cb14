/*
 * Runs on the UI thread when pairing reports the sensor as owned by the user; logs it and moves
 * pairing progress to 70 of 100 if a listener exists.
 */
package app.document;

import android.util.Log;

class OwnedRunnable implements Runnable {
    final PairingGattCallback gattCallback;

    OwnedRunnable(PairingGattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    @Override
    public void run() {
        Log.e("InstallationHelper", "SensorPlusSignalGattCallBack: onOwned");
        if (gattCallback.checkCallback.timer.listener != null)
            gattCallback.checkCallback.timer.listener.onProgress(70, 100);
    }
}
