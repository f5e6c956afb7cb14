/*
 * Handles the outcome of replacing the install timer's existing sensor with the newly built one. A
 * server error goes to the result callback with the airpair and bda, no connection goes with
 * everything but the message null, and an unauthorized reply posts a reset and logout when a
 * current activity exists. On success, the local records move from the old bda to the new sensor,
 * and then the new sensor and its tire position are reported to the install timer's found
 * callback.
 */
package app.document;

import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.TimeLog;

class SensorAddCallback implements DocumentHelper.ResultCallback {
    final InstallationDoneRunnable installationDoneRunnable;
    final Sensor sensor;

    SensorAddCallback(InstallationDoneRunnable installationDoneRunnable, Sensor sensor) {
        this.installationDoneRunnable = installationDoneRunnable;
        this.sensor = sensor;
    }

    @Override
    public void onError(String message) {
        InstallationProgressListener installationProgressListener = this.installationDoneRunnable.installationProgressListener;
        PermissionResultCallback permissionResultCallback = installationProgressListener.sensorLookupCallback.permissionResultCallback;
        // The airpair and bda come from the install chain, so the report carries the device
        // identity with the message.
        permissionResultCallback.sensorInstallTimer.resultCallback.onResult(message, installationProgressListener.airpair, permissionResultCallback.bda, null, null, null);
    }

    @Override
    public void onUnauthorized() {
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new ResetAfterConnectRunnable(this));
        }
    }

    @Override
    public void onNoInternetConnection() {
        String message = FoboApplication.instance.getString( R.string.error_no_internet_connection);
        // Only the message is passed; bda, airpair and the other fields are null.
        this.installationDoneRunnable.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.resultCallback.onResult(message, null, null, null, null, null);
    }

    @Override
    public void onSuccess() {
        Log.e("InstallationHelper", "onSuccess: sensor added " + sensor.getBda());
        // The old bda is marked false before its logs and caches are cleared.
        BleUtils.updateSensor(this.installationDoneRunnable.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.sensor.getBda(), false);
        // Time logs are removed only for old sensors typed FT, FT+ or P2.
        if (this.installationDoneRunnable.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.sensor.getType().equals("FT") || this.installationDoneRunnable.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.sensor.getType().equals("FT+") || this.installationDoneRunnable.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.sensor.getType().equals("P2")) {
            TimeLog.deleteSensorLog(this.installationDoneRunnable.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.sensor.getBda(), true);
        }
        // The new sensor is cached before the old bda leaves the local and repost caches and its
        // notification is removed.
        CacheMemoryHelper.storeSensor(this.sensor);
        CacheMemoryHelper.removeSensorLocal(this.installationDoneRunnable.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.sensor.getBda());
        CacheMemoryHelper.removeSensorRepost(this.installationDoneRunnable.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.sensor.getBda());
        AlertUtils.removeNotification(this.installationDoneRunnable.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.sensor.getBda());
        // New bda is marked true and the old one false again, then the old sensor is deleted and
        // the new one listed under its own bda.
        BleUtils.updateSensor(this.sensor.getBda(), true);
        BleUtils.updateSensor(this.installationDoneRunnable.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.sensor.getBda(), false);
        Sensor.deleteSensor(this.installationDoneRunnable.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.sensor.getBda());
        Sensor.putSensorList(this.sensor.getBda(), this.sensor);
        // Repost data is checked once the lists hold the new sensor, and the found callback runs
        // last, after all local updates.
        DocumentHelper.checkRepostData();
        this.installationDoneRunnable.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.callback.onSensorFound(this.sensor.getBda(), this.installationDoneRunnable.installationProgressListener.sensorLookupCallback.permissionResultCallback.sensorInstallTimer.tirePosition, this.sensor);
    }
}
