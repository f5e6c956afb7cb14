/*
 * Turns the steps of a Bluetooth sensor install into progress on the scan timer's listener:
 * connected 20, notifications 40, air pairing 60, ownership 80, done 100. Connect, done and
 * failure are posted through small runnables to the current activity's UI thread. The middle steps
 * call the listener directly, on whatever thread the installer calls back on. The held address and
 * pairing code are what the final runnables report.
 */
package app.document;

import app.ble.SensorInstaller;
import my.com.valletra.fobotire2.FoboApplication;

class GattProgressCallback implements SensorInstaller.InstallCallback {
    final ScanAndConnectCallback outer;
    /**
     * Colon-free address of the unit being installed; onSensorFound receives it when the install
     * finishes.
     */
    final String deviceAddress;
    final String pairingCode;

    GattProgressCallback(ScanAndConnectCallback outer, String deviceAddress, String pairingCode) {
        this.outer = outer;
        this.deviceAddress = deviceAddress;
        this.pairingCode = pairingCode;
    }

    @Override // app.ble.SensorInstaller.InstallCallback
    public void onOwnedByUser() {
        if (this.outer.outer.progressListener != null) {
            this.outer.outer.progressListener.onProgress(80, 100);
        }
    }

    @Override // app.ble.SensorInstaller.InstallCallback
    public void onNotificationEnabled() {
        if (this.outer.outer.progressListener != null) {
            this.outer.outer.progressListener.onProgress(40, 100);
        }
    }

    @Override // app.ble.SensorInstaller.InstallCallback
    public void onConnected() {
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new ConnectedLogRunnable(this));
    }

    @Override // app.ble.SensorInstaller.InstallCallback
    public void onAirPaired() {
        if (this.outer.outer.progressListener != null) {
            this.outer.outer.progressListener.onProgress(60, 100);
        }
    }

    @Override // app.ble.SensorInstaller.InstallCallback
    public void onInstallDone(String firmware, String hardware, String secretKey, int signalStrength) {
        // Only the signal strength is carried on, to the runnable that flags the sensor as strong
        // above 800.
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new SignalStrengthRunnable(this, signalStrength));
    }

    @Override // app.ble.SensorInstaller.InstallCallback
    public void onFailure(String errorMessage) {
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new GattErrorRunnable(this));
    }
}
