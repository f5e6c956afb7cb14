/*
 * Runs on the UI thread with the front and rear tyre-id strings read from the device, and turns
 * them into the car's sensors. Each filled slot becomes a Sensor that is cached, saved with its
 * own per-wheel callback and recorded under FL, FR, RL or RR in a new id map. The collected
 * addresses then go to the BLE layer. Finally the car takes the new map, stops being pending, gets
 * a new version and timestamp, and is cached and saved with SyncDoneCallback.
 */
package my.com.valletra.fobotire2.activities;

import app.document.BleUtils;
import app.document.CacheMemoryHelper;
import app.document.DialogManager;
import app.document.DocumentHelper;
import app.document.InstallationHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.Sensor;

class SyncSensorsTask implements Runnable {
    final SensorSyncCallback callback;
    final String frontData;
    final String rearData;

    SyncSensorsTask(SensorSyncCallback callback, String frontData, String rearData) {
        this.callback = callback;
        this.frontData = frontData;
        this.rearData = rearData;
    }

    @Override
    public void run() {
        // The loading dialog jumps to full; nothing in this method dismisses it.
        DialogManager.updateLoadingProgress(100, 100);
        Sensor sensor;
        // Starts empty and replaces the car's map at the end. A slot read as all F therefore
        // leaves no entry for that wheel, even if the car had one before.
        Map<String, String> sensorIds = new HashMap<>();
        List<String> addresses = new ArrayList<>();

        // Each half holds two 12-character ids; an all-F id marks an empty slot
        if (!frontData.isEmpty()) {
            // The first slot covers characters 0 to 11, and the single digit at index 13 is parsed
            // for createSensor. A non-empty half shorter than 28 characters makes substring throw,
            // and a non-digit there makes parseInt throw.
            if (!frontData.startsWith("FFFFFFFFFFFF")) {
                String flId = frontData.substring(0,12);
                // The id stored in the map and the id given to createSensor are the same
                // rearrangeString result, computed twice.
                sensorIds.put("FL", InstallationHelper.rearrangeString(flId, 0, 12, 2));
                // The four wheels pass 4, 1, 3 and 2 to createSensor for FL, FR, RL and RR.
                sensor
                        = NewSensorActivity.createSensor(callback.car, InstallationHelper.rearrangeString(frontData.substring(0,12), 0, 12, 2),
                        4, Integer.parseInt(frontData.substring(13,14)), callback.car.getIncarType());
                addresses.add(sensor.getBda());
                CacheMemoryHelper.storeSensor(sensor);
                // The sensor is cached before the server save, so it is kept locally whatever the
                // result. A failed save caches it again as a repost through
                // FrontLeftSensorCallback.
                DocumentHelper.saveSensorDocument(sensor, false, new FrontLeftSensorCallback(this, sensor));
            }

            // The second slot covers characters 14 to 25, and its digit sits at index 27.
            if (!frontData.startsWith("FFFFFFFFFFFF", 14)) {
                String frId = frontData.substring(14,26);
                sensorIds.put("FR", InstallationHelper.rearrangeString(frId, 0, 12, 2));
                sensor
                        = NewSensorActivity.createSensor(callback.car, InstallationHelper.rearrangeString(frontData.substring(14,26), 0, 12, 2),
                        1, Integer.parseInt(frontData.substring(27,28)), callback.car.getIncarType());
                addresses.add(sensor.getBda());
                CacheMemoryHelper.storeSensor(sensor);
                DocumentHelper.saveSensorDocument(sensor, false, new FrontRightSensorCallback(this, sensor));
            }
        }

        // The rear half uses the same layout as the front: ids at 0 to 11 and 14 to 25, digits at
        // 13 and 27.
        if (!rearData.isEmpty()) {
            if (!rearData.startsWith("FFFFFFFFFFFF")) {
                String rlId = rearData.substring(0,12);
                sensorIds.put("RL", InstallationHelper.rearrangeString(rlId, 0, 12, 2));
                sensor
                        = NewSensorActivity.createSensor(callback.car, InstallationHelper.rearrangeString(rearData.substring(0,12), 0, 12, 2),
                        3, Integer.parseInt(rearData.substring(13,14)), callback.car.getIncarType());
                addresses.add(sensor.getBda());
                CacheMemoryHelper.storeSensor(sensor);
                DocumentHelper.saveSensorDocument(sensor, false, new RearLeftSensorCallback(this, sensor));
            }

            if (!rearData.startsWith("FFFFFFFFFFFF", 14)) {
                String rrId = rearData.substring(14,26);
                sensorIds.put("RR", InstallationHelper.rearrangeString(rrId, 0, 12, 2));
                sensor
                        = NewSensorActivity.createSensor(callback.car, InstallationHelper.rearrangeString(rearData.substring(14,26), 0, 12, 2),
                        2, Integer.parseInt(rearData.substring(27,28)), callback.car.getIncarType());
                addresses.add(sensor.getBda());
                CacheMemoryHelper.storeSensor(sensor);
                DocumentHelper.saveSensorDocument(sensor, false, new RearRightSensorCallback(this, sensor));
            }
        }

        // This runs even when no slot was filled, and then passes an empty list.
        BleUtils.updateSensors(addresses, true);
        BleUtils.startScan();

        // The car's previous sensor map is replaced, not merged.
        callback.car.setSensors(sensorIds);

        callback.car.setIsPending(false);
        // A new version, as for every change of the sensor map, so the server takes the save.
        callback.car.setVersion(callback.car.getVersion() + 1);
        // Seconds since the epoch: the Date milliseconds divided by 1000, so 5999 ms becomes 5.
        callback.car.setLastSeenTimestamp((new Date().getTime()) / 1000);
        // Sets the same per-airpair flag that SensorSyncTimer sets for a car that is no longer
        // pending.
        FoboApplication.instance.putBooleanPreference("FIRST_SYNC_MIGRATION_P2" + callback.car.getAirpair(), true);
        CacheMemoryHelper.storeInCar(callback.car);
        // The car is cached before this save, and SyncDoneCallback caches it again as a repost if
        // the save fails.
        DocumentHelper.saveInCarDocument(callback.car, false, new SyncDoneCallback(this));
    }

}
