/*
 * Receives install-session events and forwards them to the install callback's timer, keeping the
 * airpair string for later use. Failure, connection and completion are posted to the main looper
 * as runnables. Owned (80), notifications (40) and airpaired (60) set progress directly on the
 * calling thread.
 */
package app.document;

import android.os.Handler;
import android.os.Looper;

import app.gatt.SensorInstallGattCallback.InstallListener;

class SensorGattCallback implements InstallListener{
    final String airpair;
    final InstallCallback installCallback;

    SensorGattCallback(InstallCallback installCallback, String airpair) {
        this.installCallback = installCallback;
        this.airpair = airpair;
    }

    @Override
    public void onFailure(String message) {
        new Handler(Looper.getMainLooper()).post(new ErrorReportRunnable(SensorGattCallback.this, message));
    }

    @Override
    public void onOwnedByUser() {
        if(installCallback.timer.listener!=null)
            installCallback.timer.listener.onProgress(80, 100);
    }

    @Override
    public void onNotificationEnabled() {
        if(installCallback.timer.listener!=null)
            installCallback.timer.listener.onProgress(40, 100);
    }

    @Override
    public void onConnected() {
        new Handler(Looper.getMainLooper()).post(new ConnectedProgressRunnable(SensorGattCallback.this));
    }

    @Override
    public void onAirPaired() {
        if(installCallback.timer.listener!=null)
            installCallback.timer.listener.onProgress(60, 100);
    }

    @Override
    public void onInstallDone(final String firmware, final String hardware, final String secretKey, final int strength) {
        // Firmware, hardware, secret key and signal strength travel to SensorWriteRunnable, which
        // builds and saves the sensor record on the main thread.
        new Handler(Looper.getMainLooper()).post(new SensorWriteRunnable(SensorGattCallback.this, firmware, hardware, secretKey, strength));
    }
}
