/*
 * Listens to the BLE pairing that SensorSyncTimer starts, and moves each event onto the activity's
 * UI thread as a small runnable. The loading dialog is set to 20 on connect, 40 when notifications
 * are enabled, 60 when paired and 80 when ready. The tyre ids read from the device go to
 * SyncSensorsTask. An already-connected report or an error ends in the sync-failed dialog, and a
 * lost connection goes to HideProgressAndRecheck. Those runnables reach the timer, the activity
 * and the car through this object.
 */
package my.com.valletra.fobotire2.activities;

import app.ble.CarPairing;

import my.com.valletra.fobotire2.models.InCar;

class SensorSyncCallback implements CarPairing.PairingListener {
    final SensorSyncTimer timer;
    final InCar car;

    SensorSyncCallback(SensorSyncTimer timer, InCar car) {
        this.timer = timer;
        this.car = car;
    }

    @Override
    public void setConnected(boolean connected) {
        if (connected) {
            timer.activity.runOnUiThread(new ProgressTo20(this));
        } else {
            timer.activity.runOnUiThread(new HideProgressAndRecheck(this));
        }
    }

    @Override
    public void onReady() {
        timer.activity.runOnUiThread(new ProgressTo80(this));
    }

    @Override
    public void onNotificationsEnabled() {
        timer.activity.runOnUiThread(new ProgressTo40(this));
    }

    @Override
    public void onAlreadyConnected() {
        timer.activity.runOnUiThread(new ExitOnSyncComplete(this));
    }

    @Override
    public void onTireIdsRead(String frontData, String rearData) {
        timer.activity.runOnUiThread(new SyncSensorsTask(this, frontData, rearData));
    }

    @Override
    public void onPaired() {
        timer.activity.runOnUiThread(new ProgressTo60(this));
    }

    @Override
    public void onError(String errMsg) {
        timer.activity.runOnUiThread(new ExitOnSyncError(this));
    }
}
