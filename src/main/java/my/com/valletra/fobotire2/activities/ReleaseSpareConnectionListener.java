/*
 * Decides how a spare-tire sensor is released once the connection check returns. With no
 * connection, it restores scanning and shows an internet error. Otherwise it stops BLE scanning
 * and checks the in-car type. FT, FT+ and P2 cars go through a sensor scan whose install listener
 * performs the release. Any other type has the sensor removed from the in-car's spare-tire
 * settings and list, the version raised, and the release sent at once through
 * ReleaseDirectRotateListener.
 */
package my.com.valletra.fobotire2.activities;

import java.util.ArrayList;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import app.document.AlertUtils;
import my.com.valletra.fobotire2.helpers.ConnectionHelper;
import app.document.BleUtils;
import app.document.DialogManager;
import my.com.valletra.fobotire2.utils.PermissionHelper;
import app.document.DocumentHelper;
import my.com.valletra.fobotire2.utils.SensorApi2;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

class ReleaseSpareConnectionListener implements PermissionHelper.ConnectionListener {
    final ReleaseSpareClickListener clickListener;

    ReleaseSpareConnectionListener(ReleaseSpareClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(boolean isSuccess) {
        // Dismissed on both branches, since each branch shows its own dialog afterwards.
        DialogManager.dismissLoadingDialog();

        if (isSuccess) {
            // Scanning stops before the release; the success, error and no-connection runnables of
            // both paths start it again.
            BleUtils.stopScan();

            final Sensor sensor = Sensor.getInstance(clickListener.sensorId);
            // The type check uses the in-car named by the sensor's own in-car id. The direct path
            // below edits the in-car named by clickListener.inCarId.
            final InCar inCar = InCar.getInstance(sensor.getIncarId());

            // FT, FT+ and P2 cars scan the sensor before it is released
            if (inCar.getIncarType().equals("FT") || inCar.getIncarType().equals("FT+") || inCar.getIncarType().equals("P2")) {
                DialogManager.showLoadingDialog(clickListener.sensorActivity, clickListener.sensorActivity.getString(R.string.sensor_release), clickListener.sensorActivity.getString(R.string.scanning_sensor));

                // Runs the scan on the current activity but shows dialogs on the sensor activity.
                // The return below keeps the direct release from running as well.
                SensorApi2.scanSensor(FoboApplication.instance.getCurrentActivity(), clickListener.sensorId, sensor.getSecretKey(), sensor,
                        new ReleaseSpareInstallListener(ReleaseSpareConnectionListener.this),
                        new ReleaseSpareProgressListener(ReleaseSpareConnectionListener.this),
                        new ReleaseSpareFailureListener(ReleaseSpareConnectionListener.this));

                return;
            }

            DialogManager.showLoadingDialog(clickListener.sensorActivity, clickListener.sensorActivity.getString(R.string.sensor_release), clickListener.sensorActivity.getString(R.string.releasing));

            // Clearing the in-car id, owner and name detaches the sensor before releaseSensor
            // sends it.
            sensor.setIncarId("");
            sensor.setOwner("");
            sensor.setName("");

            // Each key is the prefix plus the sensor id. The second prefix keeps its trailing
            // space, so a removal only takes effect if the writer of that preference used the same
            // spelling.
            FoboApplication.instance.removePreference("SENSOR_LAST_UPDATE_TIME" + clickListener.sensorId);
            FoboApplication.instance.removePreference("UNMUTE_SENSOR_ALERT " + clickListener.sensorId);

            final InCar inCar2 = InCar.getInstance(clickListener.inCarId);
            final Map<String, Object> pressureSettings = inCar2.getPressureSettings();
            // Assumes the pressure settings hold a "spareTires" map keyed by sensor id. Removing
            // an id that is not present leaves the map unchanged.
            final Map spareTires = (Map) pressureSettings.get("spareTires");
            spareTires.remove(clickListener.sensorId);
            pressureSettings.put("spareTires", spareTires);

            inCar2.setPressureSettings(pressureSettings);

            ArrayList<String> fobotireIds = inCar2.getSpareTires();

            // The id list is edited only when it is present and non-empty; a null list is passed
            // back to setSpareTires unchanged.
            if (fobotireIds != null && !fobotireIds.isEmpty()) {
                fobotireIds.remove(clickListener.sensorId);
            }

            inCar2.setSpareTires(fobotireIds);
            // The version goes up by one, for example from 7 to 8. The in-car is cached only after
            // the server accepts the release.
            inCar2.setVersion(inCar2.getVersion() + 1);

            DocumentHelper.releaseSensor(sensor, new ReleaseDirectRotateListener(ReleaseSpareConnectionListener.this, inCar2));
        } else {
            // With no connection, this runs the same cleanup as the failure runnables, without any
            // server call.
            BleUtils.startScan();

            AlertUtils.refresh();

            clickListener.sensorActivity.refreshFragment();

            ConnectionHelper.reset();

            DialogManager.showInfoWarningDialog(clickListener.sensorActivity, clickListener.sensorActivity.getString(R.string.release_failed), clickListener.sensorActivity.getString(R.string.error_internet), null);
        }
    }
}
