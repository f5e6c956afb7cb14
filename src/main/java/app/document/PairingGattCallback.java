/*
 * Relays pairing-session events to the UI. Each event posts its own runnable to the current
 * activity's UI thread, and those runnables reach the pairing timer through checkCallback to set
 * the loading message and progress: 20 connected, 40 notifications, 50 airpaired, 70 owned, 80
 * signal plus, 100 done.
 */
package app.document;

import app.ble.PairingGattCallback.PairingListener;
import my.com.valletra.fobotire2.FoboApplication;

class PairingGattCallback implements PairingListener {
    final PairingCheckCallback checkCallback;
    final String address;

    PairingGattCallback(PairingCheckCallback checkCallback, String address) {
        this.checkCallback = checkCallback;
        this.address = address;
    }

    @Override
    public void showMessage(String message) {
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new PairingErrorRunnable(PairingGattCallback.this, message));
    }

    @Override
    public void onOwnedByUser() {
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new OwnedRunnable(PairingGattCallback.this));
    }

    @Override
    public void onNotificationEnabled() {
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new NotificationEnabledRunnable(PairingGattCallback.this));
    }

    @Override
    public void onConnected() {
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new ConnectedRunnable(PairingGattCallback.this));
    }

    @Override
    public void onAirpaired()
    {
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new AirpairedRunnable(PairingGattCallback.this));
    }

    @Override
    public void onDone() {
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new ProgressDoneRunnable(PairingGattCallback.this));
        // This call is not posted and runs on the calling thread, so when that is not the UI
        // thread it can fire before the 100 progress runnable executes.
        checkCallback.timer.sensorCallback.onSensorFound(address, checkCallback.timer.sensorType, checkCallback.timer.sensor);
    }

    @Override
    public void onSlowModeRead() {
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new SignalPlusRunnable(PairingGattCallback.this));
    }
}
