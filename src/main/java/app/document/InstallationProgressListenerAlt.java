/*
 * Takes an installer's callbacks for one sensor and relays them through sensorLookupCallbackAlt,
 * permissionResultCallback and sensorInstallTimer. Failure, connection and completion become
 * runnables posted to the current activity's UI thread, which must exist. Notification, air
 * pairing and ownership move progress straight to 40, 60 and 80 of 100 on whatever thread calls
 * them. The airpair fixed at construction is carried into failure reports.
 */
package app.document;

import app.ble.SensorInstaller;
import my.com.valletra.fobotire2.FoboApplication;

class InstallationProgressListenerAlt implements SensorInstaller.InstallCallback {
    final String airpair;
    final SensorLookupCallbackAlt sensorLookupCallbackAlt;

    InstallationProgressListenerAlt(SensorLookupCallbackAlt sensorLookupCallbackAlt, String airpair) {
        this.sensorLookupCallbackAlt = sensorLookupCallbackAlt;
        this.airpair = airpair;
    }

    @Override
    public void onFailure(String message) {
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new ErrorMessageRunnableAlt(this, message));
    }

    @Override
    public void onOwnedByUser() {
        // When no progress listener was supplied, these direct updates do nothing.
        if (this.sensorLookupCallbackAlt.permissionResultCallback.sensorInstallTimer.progressListener != null) {
            this.sensorLookupCallbackAlt.permissionResultCallback.sensorInstallTimer.progressListener.onProgress(80, 100);
        }
    }

    @Override
    public void onNotificationEnabled() {
        if (this.sensorLookupCallbackAlt.permissionResultCallback.sensorInstallTimer.progressListener != null) {
            this.sensorLookupCallbackAlt.permissionResultCallback.sensorInstallTimer.progressListener.onProgress(40, 100);
        }
    }

    @Override
    public void onConnected() {
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new ConnectedUiRunnableAlt(this));
    }

    @Override
    public void onAirPaired() {
        if (this.sensorLookupCallbackAlt.permissionResultCallback.sensorInstallTimer.progressListener != null) {
            this.sensorLookupCallbackAlt.permissionResultCallback.sensorInstallTimer.progressListener.onProgress(60, 100);
        }
    }

    @Override
    public void onInstallDone(String firmware, String hardware, String secretKey, int signalStrength) {
        // The runnable keeps firmware, hardware, secret key and signal strength to build and
        // submit the finished sensor.
        FoboApplication.instance.getCurrentActivity().runOnUiThread(new InstallationDoneRunnableAlt(this, firmware, hardware, secretKey, signalStrength));
    }
}
