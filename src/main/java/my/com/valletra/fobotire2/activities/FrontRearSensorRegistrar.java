/*
 * Turns the front and rear payload strings from a sensor sync into sensors for the car, on the UI
 * thread. Each string holds two 14-character slots, and every slot not marked empty becomes a
 * Sensor. Each new Sensor is cached at once and uploaded, and it is removed from the cache again
 * if the upload reports an error or no connection. After both strings are handled, BLE is told
 * which addresses are connected and the car gets the new sensor map, a cleared pending flag and a
 * last-seen time. The car is then cached and uploaded with a ServerCallbackAdapter wrapping this
 * runnable.
 */
package my.com.valletra.fobotire2.activities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import app.document.BleUtils;
import app.document.DialogManager;
import app.document.DocumentHelper;
import my.com.valletra.fobotire2.d.SensorApi2;
import app.document.CacheMemoryHelper;
import my.com.valletra.fobotire2.models.Sensor;

class FrontRearSensorRegistrar implements Runnable {
    final SensorSyncListener listener;
    final String frontData, rearData;

    FrontRearSensorRegistrar(SensorSyncListener listener, String frontData, String rearData) {
        this.listener = listener;
        this.frontData = frontData;
        this.rearData = rearData;
    }

    @Override
    public void run() {
        // The loading bar jumps to full here. The earlier sync stages in SensorSyncListener move
        // it from 20 to 80.
        DialogManager.updateLoadingProgress(100, 100);

        // sensorMap maps the keys "FL", "FR", "RL" and "RR" to formatted addresses and becomes the
        // car's sensor map. connectedBdas collects the BDAs of the sensors created here for
        // BleUtils.updateSensors.
        Map<String, String> sensorMap = new HashMap<>();
        List<String> connectedBdas = new ArrayList<>();

        // A slot filled with F's holds no sensor
        if (!frontData.isEmpty()) {
            // Slot layout, traced for a 28-character string: chars 0-11 are the first address and
            // char 13 is a single digit read with Integer.parseInt. Chars 14-25 are the second
            // address and char 27 is its digit, while chars 12 and 26 are never read. A non-digit
            // in a digit position throws NumberFormatException. Any non-empty string shorter than
            // 28 characters throws from substring.
            if (!frontData.startsWith("FFFFFFFFFFFF")) {
                sensorMap.put("FL", SensorApi2.formatAddress(frontData.substring(0, 12), 0, 12, 2));
                // Besides the car, the address and the digit, createSensor gets a fixed number per
                // slot (4, 1, 3 and 2 in the order handled here) and the car's type.
                Sensor frontDriverSensor = NewSensorActivity.createSensor(listener.inCar, SensorApi2.formatAddress(frontData.substring(0, 12), 0, 12, 2), 4, Integer.parseInt(frontData.substring(13, 14)), listener.inCar.getIncarType());
                connectedBdas.add(frontDriverSensor.getBda());

                // Storing before the upload puts the sensor in the cache right away. The listener
                // below deletes it on error or a missing connection, leaves it in place on an
                // unauthorized reply, and refreshes the sensor list on success.
                CacheMemoryHelper.storeSensor(frontDriverSensor);
                DocumentHelper.uploadSensor(frontDriverSensor, false, new DocumentHelper.RotateListener() {
                    @Override
                    public void onUnauthorized() {

                    }

                    @Override
                    public void onError(String message) {
                        CacheMemoryHelper.deleteSensor(frontDriverSensor);
                    }

                    @Override
                    public void onNoInternetConnection() {
                        CacheMemoryHelper.deleteSensor(frontDriverSensor);
                    }

                    @Override
                    public void onSuccess() {
                        DocumentHelper.refreshSensors();
                    }
                });
            }

            // The offset 14 makes this test only the second slot, so an empty first slot does not
            // hide a filled second one.
            if (!frontData.startsWith("FFFFFFFFFFFF", 14)) {
                sensorMap.put("FR", SensorApi2.formatAddress(frontData.substring(14, 26), 0, 12, 2));

                Sensor frontPassengerSensor = NewSensorActivity.createSensor(listener.inCar, SensorApi2.formatAddress(frontData.substring(14, 26), 0, 12, 2), 1, Integer.parseInt(frontData.substring(27, 28)), listener.inCar.getIncarType());
                connectedBdas.add(frontPassengerSensor.getBda());

                CacheMemoryHelper.storeSensor(frontPassengerSensor);
                DocumentHelper.uploadSensor(frontPassengerSensor, false, new DocumentHelper.RotateListener() {
                    @Override
                    public void onUnauthorized() {

                    }

                    @Override
                    public void onError(String message) {
                        CacheMemoryHelper.deleteSensor(frontPassengerSensor);
                    }

                    @Override
                    public void onNoInternetConnection() {
                        CacheMemoryHelper.deleteSensor(frontPassengerSensor);
                    }

                    @Override
                    public void onSuccess() {
                        DocumentHelper.refreshSensors();
                    }
                });
            }
        }

        // The rear string is read the same way as the front one and feeds the "RL" and "RR" keys.
        if (!rearData.isEmpty()) {
            if (!rearData.startsWith("FFFFFFFFFFFF")) {
                sensorMap.put("RL", SensorApi2.formatAddress(rearData.substring(0, 12), 0, 12, 2));

                Sensor rearDriverSensor = NewSensorActivity.createSensor(listener.inCar, SensorApi2.formatAddress(rearData.substring(0, 12), 0, 12, 2), 3, Integer.parseInt(rearData.substring(13, 14)), listener.inCar.getIncarType());
                connectedBdas.add(rearDriverSensor.getBda());

                CacheMemoryHelper.storeSensor(rearDriverSensor);
                DocumentHelper.uploadSensor(rearDriverSensor, false, new DocumentHelper.RotateListener() {
                    @Override
                    public void onUnauthorized() {

                    }

                    @Override
                    public void onError(String message) {
                        CacheMemoryHelper.deleteSensor(rearDriverSensor);
                    }

                    @Override
                    public void onNoInternetConnection() {
                        CacheMemoryHelper.deleteSensor(rearDriverSensor);
                    }

                    @Override
                    public void onSuccess() {
                        DocumentHelper.refreshSensors();
                    }
                });
            }

            if (!rearData.startsWith("FFFFFFFFFFFF", 14)) {
                sensorMap.put("RR", SensorApi2.formatAddress(rearData.substring(14, 26), 0, 12, 2));

                Sensor rearPassengerSensor = NewSensorActivity.createSensor(listener.inCar, SensorApi2.formatAddress(rearData.substring(14, 26), 0, 12, 2), 2, Integer.parseInt(rearData.substring(27, 28)), listener.inCar.getIncarType());
                connectedBdas.add(rearPassengerSensor.getBda());

                CacheMemoryHelper.storeSensor(rearPassengerSensor);
                DocumentHelper.uploadSensor(rearPassengerSensor, false, new DocumentHelper.RotateListener() {
                    @Override
                    public void onUnauthorized() {

                    }

                    @Override
                    public void onError(String message) {
                        CacheMemoryHelper.deleteSensor(rearPassengerSensor);
                    }

                    @Override
                    public void onNoInternetConnection() {
                        CacheMemoryHelper.deleteSensor(rearPassengerSensor);
                    }

                    @Override
                    public void onSuccess() {
                        DocumentHelper.refreshSensors();
                    }
                });
            }
        }

        // Nothing here waits for the sensor upload listeners. sensorMap and connectedBdas
        // therefore list every filled slot, whatever the uploads later report.
        BleUtils.updateSensors(connectedBdas, true);
        BleUtils.startScan();

        // The map holds only the slots found in this sync. If both strings are empty, it is empty.
        listener.inCar.setSensors(sensorMap);
        listener.inCar.setIsPending(false);
        // Long division of milliseconds by 1000 gives whole seconds; for example, 5,999 ms becomes
        // 5.
        listener.inCar.setLastSeenTimestamp(new Date().getTime() / 1000);

        // The flag key is the fixed prefix joined to the car's airpair value, so each car keeps
        // its own flag. For example, airpair "A1" gives "FIRST_SYNC_MIGRATION_P2A1".
        FoboApplication.instance.putBooleanPreference("FIRST_SYNC_MIGRATION_P2" + listener.inCar.getAirpair(), true);
        CacheMemoryHelper.storeInCar(listener.inCar);

        DocumentHelper.uploadInCar(listener.inCar, false, new ServerCallbackAdapter(this));
    }
}
