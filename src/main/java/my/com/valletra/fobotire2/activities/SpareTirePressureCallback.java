/*
 * Called once SensorApi2 finishes installing a spare sensor. It adds the new BDA to the car's
 * spare list and records max, min and rec pressures for that BDA under the "spareTires" key of the
 * car's pressure settings. It then bumps the version, caches the car and uploads it, and
 * PairSensorResultCallback handles the upload's outcome.
 */
package my.com.valletra.fobotire2.activities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.com.valletra.fobotire2.d.PressureSettingsHelper;
import app.document.DocumentHelper;
import my.com.valletra.fobotire2.d.SensorApi2;
import app.document.CacheMemoryHelper;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

class SpareTirePressureCallback implements SensorApi2.InstallListener {
    final PairSensorRequestRunnable requestRunnable;

    SpareTirePressureCallback(PairSensorRequestRunnable requestRunnable) {
        this.requestRunnable = requestRunnable;
    }

    @Override
    public void onInstalled(String sensorBda, int rssi, Sensor foboTire) {
        InCar inCar = InCar.getInstance(requestRunnable.dialogRunnable.dialogListener.inCarId);

        // The list is written back with setSpareTires, so the change is kept whether or not the
        // getter returns a copy. A BDA that is already listed is added a second time.
        ArrayList<String> spareTires = inCar.getSpareTires();
        spareTires.add(sensorBda);
        inCar.setSpareTires(spareTires);

        Map<String, Object> pressuresMap = inCar.getPressureSettings();

        // Both branches build the same per-sensor map. The first puts it into the existing spare
        // map and the second starts a new one. A BDA already present in that map has its entry
        // replaced.
        if (pressuresMap.containsKey("spareTires")) {
            // The cast checks only that the value is a Map; its key and value types are not
            // verified.
            Map<String, Map<String, Integer>> sparePressureMap = (Map<String, Map<String, Integer>>) pressuresMap.get("spareTires");
            Map<String, Integer> spareTireMap = new HashMap<>();
            spareTireMap.put("max", requestRunnable.dialogRunnable.dialogListener.maxPressure);
            spareTireMap.put("min", requestRunnable.dialogRunnable.dialogListener.minPressure);
            spareTireMap.put("rec", requestRunnable.dialogRunnable.dialogListener.recPressure);
            PressureSettingsHelper.applyPressures(requestRunnable.dialogRunnable.dialogListener.maxPressure, requestRunnable.dialogRunnable.dialogListener.minPressure, requestRunnable.dialogRunnable.dialogListener.recPressure, spareTireMap);
            sparePressureMap.put(sensorBda, spareTireMap);
            pressuresMap.put("spareTires", sparePressureMap);
        } else {
            Map<String, Map<String, Integer>> sparePressureMap = new HashMap<>();
            Map<String, Integer> spareTireMap = new HashMap<>();
            spareTireMap.put("max", requestRunnable.dialogRunnable.dialogListener.maxPressure);
            spareTireMap.put("min", requestRunnable.dialogRunnable.dialogListener.minPressure);
            spareTireMap.put("rec", requestRunnable.dialogRunnable.dialogListener.recPressure);
            PressureSettingsHelper.applyPressures(requestRunnable.dialogRunnable.dialogListener.maxPressure, requestRunnable.dialogRunnable.dialogListener.minPressure, requestRunnable.dialogRunnable.dialogListener.recPressure, spareTireMap);
            sparePressureMap.put(sensorBda, spareTireMap);
            pressuresMap.put("spareTires", sparePressureMap);
        }

        inCar.setPressureSettings(pressuresMap);
        // The version goes up by one per install, for example 3 becomes 4, before the car is
        // cached and uploaded.
        inCar.setVersion(inCar.getVersion() + 1);
        CacheMemoryHelper.storeInCar(inCar);
        // sensorBda becomes the callback's spareTireId, and this same inCar object is the one its
        // error paths revert.
        DocumentHelper.uploadInCar(inCar, false, new PairSensorResultCallback(SpareTirePressureCallback.this, sensorBda, inCar));
    }
}
