/*
 * Starts syncing a spare-tire sensor when its dialog button is pressed. It closes the dialog,
 * shows a loading dialog on the current activity and stops scanning. It then looks up the sensor's
 * pressure limits by BDA under the car's spareTires settings. With limits, it packs them and calls
 * SensorInstaller.syncSpareSensor with callbacks that hold this listener. Without them, it reopens
 * the spare-tire confirmation with the wrong-sensor title.
 */
package my.com.valletra.fobotire2.activities;

import android.content.DialogInterface;

import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import app.document.BleUtils;
import app.document.DialogManager;
import my.com.valletra.fobotire2.d.SensorInstaller;
import my.com.valletra.fobotire2.models.Sensor;

class SyncClickListener implements DialogInterface.OnClickListener {
    final NewSensorActivity activity;
    final String sensorBda;
    final String sensorName;
    final String sensorLabel;

    SyncClickListener(NewSensorActivity sensorActivity, String sensorBda, String sensorLabel, String sensorName) {
        this.activity = sensorActivity;
        this.sensorBda = sensorBda;
        this.sensorLabel = sensorLabel;
        this.sensorName = sensorName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogManager.dismissDialog();
        DialogManager.showLoadingDialog(FoboApplication.activityTracker.getCurrentActivity(), "Synchronize", activity.getString(R.string.scanning_sensor));
        BleUtils.stopScan();
        Sensor sensor = Sensor.getInstance(sensorBda);
        // Precondition: the pressure settings hold a map under spareTires, because the lookup by
        // BDA is chained onto it without a null check.
        Map sensorSettings = (Map) ((Map) activity.inCar.getPressureSettings().get("spareTires")).get(sensor.getBda());
        if (sensorSettings != null) {
            // Limits are read in the fixed order min, max, minL2, maxL2, minL3, maxL3, and
            // packPressureLimits gets them in that order. Each value goes through String.valueOf
            // and Long.parseLong, so only whole numbers parse. A missing key becomes the text null
            // and, like 30.5, throws NumberFormatException.
            long[] pressureReferences = new long[]{Long.parseLong(String.valueOf(sensorSettings.get("min"))),
                    Long.parseLong(String.valueOf(sensorSettings.get("max"))),
                    Long.parseLong(String.valueOf(sensorSettings.get("minL2"))),
                    Long.parseLong(String.valueOf(sensorSettings.get("maxL2"))),
                    Long.parseLong(String.valueOf(sensorSettings.get("minL3"))),
                    Long.parseLong(String.valueOf(sensorSettings.get("maxL3")))};
            SensorInstaller.syncSpareSensor(FoboApplication.activityTracker.getCurrentActivity(), sensor.getIncarId(), sensor.getBda(), sensor.getSecretKey(), sensor.getType(), BleUtils.packPressureLimits(pressureReferences), sensor, new SyncSensorCallback(this), new SyncProgressListener(this), new SyncFailureListener(this));
        } else {
            activity.showSpareTireSyncConfirm(true, sensorLabel, sensorBda, activity.getString(R.string.wrong_sensor), null, null, sensorName, null);
        }
    }
}
