/*
 * Handles the outcome of replacing the install timer's existing sensor with the newly built one. A
 * server error reaches the result callback with the bda but no airpair, lost connectivity sends
 * only the message, and an unauthorized reply posts a reset and logout when a current activity
 * exists. On success, local state moves from the old bda to the new sensor before the found
 * callback receives the new sensor and its tire position.
 */
package app.document;

import android.util.Log;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.TimeLog;

class SensorAddCallbackAlt implements DocumentHelper.ResultCallback {
    final InstallationDoneRunnableAlt installationDoneRunnableAlt;
    final Sensor sensor;

    SensorAddCallbackAlt(InstallationDoneRunnableAlt installationDoneRunnableAlt, Sensor sensor) {
        this.installationDoneRunnableAlt = installationDoneRunnableAlt;
        this.sensor = sensor;
    }

    @Override
    public void onError(String message) {
        PermissionResultCallback permissionResultCallback = this.installationDoneRunnableAlt.installationProgressListenerAlt.sensorLookupCallbackAlt.permissionResultCallback;
        // Only message and bda are filled; the airpair argument and the last three are null.
        permissionResultCallback.sensorInstallTimer.resultCallback.onResult(message, null, permissionResultCallback.bda, null, null, null);
    }

    @Override
    public void onUnauthorized() {
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new ResetAfterConnectRunnableAlt(this));
        }
    }

    @Override
    public void onNoInternetConnection() {
        String message = FoboApplication.instance.getString( R.string.error_no_internet_connection);
        // The message alone is reported; bda, airpair and the remaining fields are null.
        this.installationDoneRunnableAlt.installationProgressListenerAlt.sensorLookupCallbackAlt.permissionResultCallback.sensorInstallTimer.resultCallback.onResult(message, null, null, null, null, null);
    }

    @Override
    public void onSuccess() {
        Log.e("InstallationHelper", "onSuccess: sensor added " + sensor.getBda());
        // The old bda is marked false first, before its logs and caches are cleared.
        BleUtils.updateSensor(this.installationDoneRunnableAlt.installationProgressListenerAlt.sensorLookupCallbackAlt.permissionResultCallback.sensorInstallTimer.sensor.getBda(), false);
        // Time logs are dropped only when the old sensor's type is FT, FT+ or P2.
        if (this.installationDoneRunnableAlt.installationProgressListenerAlt.sensorLookupCallbackAlt.permissionResultCallback.sensorInstallTimer.sensor.getType().equals("FT") || this.installationDoneRunnableAlt.installationProgressListenerAlt.sensorLookupCallbackAlt.permissionResultCallback.sensorInstallTimer.sensor.getType().equals("FT+") || this.installationDoneRunnableAlt.installationProgressListenerAlt.sensorLookupCallbackAlt.permissionResultCallback.sensorInstallTimer.sensor.getType().equals("P2")) {
            TimeLog.deleteSensorLog(this.installationDoneRunnableAlt.installationProgressListenerAlt.sensorLookupCallbackAlt.permissionResultCallback.sensorInstallTimer.sensor.getBda(), true);
        }
        // The new sensor enters the cache before the old bda is removed from the local and repost
        // caches and loses its notification.
        CacheMemoryHelper.storeSensor(this.sensor);
        CacheMemoryHelper.removeSensorLocal(this.installationDoneRunnableAlt.installationProgressListenerAlt.sensorLookupCallbackAlt.permissionResultCallback.sensorInstallTimer.sensor.getBda());
        CacheMemoryHelper.removeSensorRepost(this.installationDoneRunnableAlt.installationProgressListenerAlt.sensorLookupCallbackAlt.permissionResultCallback.sensorInstallTimer.sensor.getBda());
        AlertUtils.removeNotification(this.installationDoneRunnableAlt.installationProgressListenerAlt.sensorLookupCallbackAlt.permissionResultCallback.sensorInstallTimer.sensor.getBda());
        // The new bda is marked true, the old one false again, and then the old sensor is deleted
        // and the new one stored under its own bda.
        BleUtils.updateSensor(this.sensor.getBda(), true);
        BleUtils.updateSensor(this.installationDoneRunnableAlt.installationProgressListenerAlt.sensorLookupCallbackAlt.permissionResultCallback.sensorInstallTimer.sensor.getBda(), false);
        Sensor.deleteSensor(this.installationDoneRunnableAlt.installationProgressListenerAlt.sensorLookupCallbackAlt.permissionResultCallback.sensorInstallTimer.sensor.getBda());
        Sensor.putSensorList(this.sensor.getBda(), this.sensor);
        // Repost data is checked after the lists are updated, and the found callback comes last,
        // once every local change is done.
        DocumentHelper.checkRepostData();
        this.installationDoneRunnableAlt.installationProgressListenerAlt.sensorLookupCallbackAlt.permissionResultCallback.sensorInstallTimer.callback.onSensorFound(this.sensor.getBda(), this.installationDoneRunnableAlt.installationProgressListenerAlt.sensorLookupCallbackAlt.permissionResultCallback.sensorInstallTimer.tirePosition, this.sensor);
    }
}
