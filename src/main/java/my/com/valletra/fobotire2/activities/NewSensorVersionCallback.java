/*
 * Carries the install on once the server version check answers. On success it swaps the loading
 * dialog for a scanning one and stops the Bluetooth scan. It then hands over to
 * InstallationHelper: a single-sensor install when replacing, or a multi-sensor install whose
 * callbacks are this package's listeners. On failure it shows a no-connection warning, and
 * dismissing that warning restarts scanning.
 */
package my.com.valletra.fobotire2.activities;

import my.com.valletra.fobotire2.R;
import app.document.ApiClient;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.InstallationHelper;

import android.content.Context;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.Sensor;

class NewSensorVersionCallback implements ApiClient.VersionCallback {
    final NewSensorInstallRunnable outer;

    NewSensorVersionCallback(NewSensorInstallRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void onResult(boolean ok) {
        DialogManager.dismissLoadingDialog();
        if (ok) {
            NewSensorInstallClickListener listener = outer.outer;
            // The dialog title depends on the mode: replacement or fresh installation.
            String message = listener.isNew ? listener.activity.getString(R.string.sensor_replace) : listener.activity.getString(R.string.installation);
            DialogManager.dismissLoadingDialog();
            Context context = outer.outer.activity;
            DialogManager.showLoadingDialog(context, message, context.getString(R.string.scanning_sensor));
            // Scanning stops before installation begins; the later handlers restart it, mostly
            // when the user dismisses their dialogs.
            BleUtils.stopScan();
            if (listener.isNew) {
                // A single sensor at the current position
                NewSensorActivity activity = listener.activity;
                // Only the sensor for the current step is passed, looked up in the map by the
                // boxed step number.
                InstallationHelper.installSensor(activity, activity.inCarId, listener.step, activity.inCarType, activity.inCarKey,
                        (Sensor) listener.sensors.get(listener.step), new SensorInstallCallback(this),
                        new InstallProgressCallback(this), new InstallFailureCallback(this));
            } else {
                NewSensorActivity activity = listener.activity;
                // Passes the whole sensor map and the starting step. Found sensors go to
                // NewSensorInstallListener, progress goes to NewSensorProgressListener and
                // failures go to NewSensorFailedListener.
                InstallationHelper.installSensors(activity, activity.inCarId, listener.step, listener.sensors, activity.inCarType,
                        activity.inCarKey, new NewSensorInstallListener(this), new NewSensorProgressListener(this),
                        new NewSensorFailedListener(this));
            }
        } else {
            NewSensorInstallClickListener listener = outer.outer;
            String message = listener.isNew ? listener.activity.getString(R.string.replace_failed_msg) : listener.activity.getString(R.string.install_failed_msg);
            // The warning is attached to whichever activity is current, which need not be the
            // install activity, and its message depends on the mode.
            DialogManager.showInfoWarningDialog(FoboApplication.instance.getCurrentActivity(), listener.activity.getString(R.string.sensor_no_internet), message,
                    new NewSensorVersionFailedClickListener(this));
        }
    }
}
