/*
 * Counts down while the activity waits for a BLE scan result for the car, and feeds the elapsed
 * time into the loading dialog. On finish it pairs only when a scan result exists and the car is
 * still pending, and then hands control to SensorSyncCallback. Every other path closes the loading
 * dialog and restarts the scan. Those paths show the sync-failed dialog unless the car exists and
 * is no longer pending.
 */
package my.com.valletra.fobotire2.activities;

import app.ble.CarPairing;
import app.document.BleUtils;
import app.document.DialogManager;

import android.os.CountDownTimer;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.InCar;

class SensorSyncTimer extends CountDownTimer {
    final NewSensorActivity activity;
    final String airpair;

    SensorSyncTimer(NewSensorActivity activity, long millisInFuture, long countDownInterval, String airpair) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
        this.airpair = airpair;
    }

    @Override
    public void onFinish() {
        // Scanning stops here, and each path that does not pair starts it again.
        BleUtils.stopScan();
        if (NewSensorActivity.scanResult != null) {
            InCar car = InCar.getInstance(activity.inCarId);
            if (car == null) {
                DialogManager.dismissLoadingDialog();
                BleUtils.startScan();
                activity.showSyncFailedDialog(airpair, true);
            } else if (car.getIsPending()) {
                CarPairing.connect(activity, NewSensorActivity.scanResult.getDevice(), car.getSecretKey(), car.getAirpair(), new SensorSyncCallback(this, car));
            } else {
                // Sets the same per-airpair preference flag that SyncSensorsTask sets after it
                // stores the synced sensors.
                FoboApplication.instance.putBooleanPreference("FIRST_SYNC_MIGRATION_P2" + car.getAirpair(), true);
                DialogManager.dismissLoadingDialog();
                BleUtils.startScan();
            }
        } else {
            InCar car = InCar.getInstance(activity.inCarId);
            if (car == null) {
                DialogManager.dismissLoadingDialog();
                BleUtils.startScan();
                activity.showSyncFailedDialog(airpair, true);
            } else if (!car.getIsPending()) {
                DialogManager.dismissLoadingDialog();
                BleUtils.startScan();
            } else {
                DialogManager.dismissLoadingDialog();
                BleUtils.startScan();
                activity.showSyncFailedDialog(airpair, true);
            }
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Progress is elapsed time out of a fixed 8000 ms, so it only matches a timer built with
        // millisInFuture 8000. For example, with 3000 ms left the dialog shows 5000 of 8000.
        DialogManager.updateLoadingProgress((int) (8000L - millisUntilFinished), 8000);
    }
}
