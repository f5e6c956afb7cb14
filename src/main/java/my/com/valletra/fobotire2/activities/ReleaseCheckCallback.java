/*
 * Continues a release after the server version check. When the check passes, it stops scanning and
 * then either scans for the sensor by preamble or clears the sensor's assignment and releases it
 * at once. When the check fails, it starts scanning again and reports no connection. The two
 * passing branches lead to ClearSensorCallback and SpareTireCleanupCallback, and both end in
 * DocumentHelper.releaseSensor.
 */
package my.com.valletra.fobotire2.activities;

import app.document.ApiClient;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.InstallationHelper;
import app.document.DocumentHelper;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

class ReleaseCheckCallback implements ApiClient.VersionCallback {
    final ReleaseClickListener releaseClickListener;

    ReleaseCheckCallback(ReleaseClickListener releaseClickListener) {
        this.releaseClickListener = releaseClickListener;
    }

    @Override
    public void onResult(boolean result) {
        // The loading dialog opened by ReleaseClickListener is closed on both outcomes before any
        // new dialog is shown.
        DialogManager.dismissLoadingDialog();
        if (result) {
            BleUtils.stopScan();
            Sensor sensor = Sensor.getInstance(releaseClickListener.sensorId);
            InCar.getInstance(sensor.getIncarId());
            // FT, FT+ and P2 sensors are scanned for before release; other types are released directly
            if (sensor.getType().equals("FT") || sensor.getType().equals("FT+") || sensor.getType().equals("P2")) {
                DialogManager.showLoadingDialog(releaseClickListener.activity, releaseClickListener.activity.getString(R.string.msg_please_wait), releaseClickListener.activity.getString(R.string.msg_scanning_for_sensors));
                // The secret key and the sensor are handed to the scan. ClearSensorCallback
                // receives a found sensor, ProgressCallback the counts, and ResultCallback the
                // scan result.
                InstallationHelper.scanSensorByPreamble(FoboApplication.instance.getCurrentActivity(), releaseClickListener.sensorId, sensor.getSecretKey(), sensor, new ClearSensorCallback(this), new ProgressCallback(this), new ResultCallback(this));
            } else {
                DialogManager.showLoadingDialog(releaseClickListener.activity, releaseClickListener.activity.getString(R.string.msg_please_wait), releaseClickListener.activity.getString(R.string.msg_releasing_sensor));
                // The same field clearing and preference removal as in ClearSensorCallback, done
                // here without a scan.
                sensor.setIncarId("");
                sensor.setOwner("");
                sensor.setName("");
                FoboApplication.instance.removePreference("SENSOR_LAST_UPDATE_TIME" + releaseClickListener.sensorId);
                FoboApplication.instance.removePreference("UNMUTE_SENSOR_ALERT " + releaseClickListener.sensorId);
                DocumentHelper.releaseSensor(sensor, new SpareTireCleanupCallback(this));
            }
        } else {
            // A false result skips the release entirely and turns scanning back on before the
            // warning appears.
            BleUtils.startScan();
            DialogManager.showInfoWarningDialog(releaseClickListener.activity, releaseClickListener.activity.getString(R.string.error_ouch), releaseClickListener.activity.getString(R.string.msg_no_internet_connection), null);
        }
    }
}
