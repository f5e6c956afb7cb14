/*
 * Turns the server's answer to swapping an installed sensor for a new one into local state
 * changes, or into a result for the install timer. Every outcome reaches the SensorInstallTimer
 * through outer.outer.outer. Errors and a lost connection go to its resultCallback. Success moves
 * the caches, BLE flags, time logs and sensor list from the timer's old sensor to newSensor, then
 * reports the new sensor through the timer's callback. Unauthorized replies are posted to the UI
 * thread of whichever activity is current.
 */
package app.document;

import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.TimeLog;

/**
 * Handles the server reply to replacing the old sensor with the new one. Four hops up through
 * outer is the SensorInstallTimer, whose sensor is the one being replaced.
 */
class SensorReplaceCallback implements DocumentHelper.ResultCallback {
    /**
     * The read callback whose outer chain leads to the PermissionResultCallback that holds the
     * timer and the bda.
     */
    final SensorReadCallback outer;
    /**
     * Sensor taking the old one's place; on success its BDA becomes the key in the local cache and
     * the sensor list.
     */
    final Sensor newSensor;

    SensorReplaceCallback(SensorReadCallback outer, Sensor newSensor) {
        this.outer = outer;
        this.newSensor = newSensor;
    }

    @Override // app.document.DocumentHelper.ResultCallback
    public void onError(String errorMessage) {
        PermissionResultCallback permissionResultCallback = this.outer.outer.outer;
        // The error text goes back with the permission callback's bda in the third slot, and every
        // other slot stays null.
        permissionResultCallback.sensorInstallTimer.resultCallback.onResult(errorMessage, null, permissionResultCallback.bda, null, null, null);
    }

    @Override // app.document.DocumentHelper.ResultCallback
    public void onUnauthorized() {
        // With no current activity there is nothing to log out from, so the call is dropped.
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new ReturnToActivityOnSuccessRunnable(this));
        }
    }

    @Override // app.document.DocumentHelper.ResultCallback
    public void onNoInternetConnection() {
        String errorMessage = FoboApplication.instance.getString(R.string.no_internet_msg);
        // Unlike onError, the no-connection result carries no BDA, only the localized message.
        this.outer.outer.outer.sensorInstallTimer.resultCallback.onResult(errorMessage, null, null, null, null, null);
    }

    @Override // app.document.DocumentHelper.ResultCallback
    public void onSuccess() {
        Log.e("InstallationHelper", "onSuccess: sensor added " + this.newSensor.getBda());
        BleUtils.updateSensor(this.outer.outer.outer.sensorInstallTimer.sensor.getBda(), false);
        // Only these sensor types keep time logs that must be dropped with the old BDA.
        if (this.outer.outer.outer.sensorInstallTimer.sensor.getType().equals("FT")
                || this.outer.outer.outer.sensorInstallTimer.sensor.getType().equals("FT+")
                || this.outer.outer.outer.sensorInstallTimer.sensor.getType().equals("P2")) {
            TimeLog.deleteSensorLog(this.outer.outer.outer.sensorInstallTimer.sensor.getBda(), true);
        }
        // Every removal below keys on the timer's sensor, the one being replaced, never on
        // newSensor.
        CacheMemoryHelper.storeSensor(this.newSensor);
        CacheMemoryHelper.removeSensorLocal(this.outer.outer.outer.sensorInstallTimer.sensor.getBda());
        CacheMemoryHelper.removeSensorRepost(this.outer.outer.outer.sensorInstallTimer.sensor.getBda());
        AlertUtils.removeNotification(this.outer.outer.outer.sensorInstallTimer.sensor.getBda());
        // The flag is set on the new BDA and cleared on the old one, so only the new sensor stays
        // flagged.
        BleUtils.updateSensor(this.newSensor.getBda(), true);
        BleUtils.updateSensor(this.outer.outer.outer.sensorInstallTimer.sensor.getBda(), false);
        // The old entry is deleted first, then the new sensor is put into the list under its own
        // BDA.
        Sensor.deleteSensor(this.outer.outer.outer.sensorInstallTimer.sensor.getBda());
        Sensor.putSensorList(this.newSensor.getBda(), this.newSensor);
        // Runs after the old BDA has left the repost cache, so no data queued for it is resent.
        DocumentHelper.checkRepostData();
        // Called last, after every local list already holds the new sensor.
        this.outer.outer.outer.sensorInstallTimer.callback.onSensorFound(this.newSensor.getBda(), this.outer.outer.outer.sensorInstallTimer.tirePosition, this.newSensor);
    }
}
