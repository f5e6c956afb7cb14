/*
 * Continues a scan-path release after the sensor scan succeeds. It detaches the scanned sensor,
 * drops its preferences, removes it from the in-car's spare-tire settings and id list, and raises
 * the in-car version. It then asks the server to release the sensor, with
 * ReleaseSpareRotateListener handling the reply. These edits mirror the direct path in
 * ReleaseSpareConnectionListener.
 */
package my.com.valletra.fobotire2.activities;

import java.util.ArrayList;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import app.document.DocumentHelper;
import my.com.valletra.fobotire2.utils.SensorApi2;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

class ReleaseSpareInstallListener implements SensorApi2.InstallListener {
    final ReleaseSpareConnectionListener connectionListener;

    ReleaseSpareInstallListener(ReleaseSpareConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    @Override
    public void onSuccess(String cmd, int pressure, Sensor sensor) {
        // Works on the Sensor object the scan returns rather than on a fresh lookup by id.
        sensor.setIncarId("");
        sensor.setOwner("");
        sensor.setName("");

        FoboApplication.instance.removePreference("SENSOR_LAST_UPDATE_TIME" + connectionListener.clickListener.sensorId);
        FoboApplication.instance.removePreference("UNMUTE_SENSOR_ALERT " + connectionListener.clickListener.sensorId);

        InCar inCar = InCar.getInstance(connectionListener.clickListener.inCarId);
        Map<String, Object> pressureSettings = inCar.getPressureSettings();
        Map spareTires = (Map) pressureSettings.get("spareTires");
        // Assumes the pressure settings hold a spareTires map. The entry is removed by sensor id
        // and the map is put back.
        spareTires.remove(connectionListener.clickListener.sensorId);
        pressureSettings.put("spareTires", spareTires);

        inCar.setPressureSettings(pressureSettings);

        ArrayList<String> fobotireIds = inCar.getSpareTires();

        if (fobotireIds != null && !fobotireIds.isEmpty()) {
            fobotireIds.remove(connectionListener.clickListener.sensorId);
        }

        inCar.setSpareTires(fobotireIds);
        // The raised version travels to ReleaseSpareRotateListener and is cached only on success.
        inCar.setVersion(inCar.getVersion() + 1);

        DocumentHelper.releaseSensor(sensor, new ReleaseSpareRotateListener(ReleaseSpareInstallListener.this, inCar));
    }
}
