package my.com.valletra.fobotire2.activities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.d.BluetoothHelper;
import my.com.valletra.fobotire2.d.DialogHelper;
import my.com.valletra.fobotire2.d.SensorApi;
import my.com.valletra.fobotire2.d.SensorApi2;
import my.com.valletra.fobotire2.d.SensorStore;
import my.com.valletra.fobotire2.models.Sensor;

/**
 * Runs on the UI thread once both data strings arrive. Each non-empty string holds two slots: an
 * address in chars 0-12, a digit at char 13, a second address in chars 14-26 and a digit at char
 * 27. It must therefore be at least 28 chars long.
 */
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
        // Reading is finished at this point, so progress goes to full before anything is saved.
        DialogHelper.updateProgress(100, 100);

        Map<String, String> sensorMap = new HashMap<>();
        List<String> connectedBdas = new ArrayList<>();

        // A slot filled with F's holds no sensor
        if (!frontData.isEmpty()) {
            // The sensor is saved locally before upload. onError and onNoInternetConnection delete
            // it again, and onSuccess refreshes the sensor list.
            if (!frontData.startsWith("FFFFFFFFFFFF")) {
                sensorMap.put("FL", SensorApi2.formatAddress(frontData.substring(0, 12), 0, 12, 2));
                // Integer.parseInt throws on a non-digit at char 13. Each slot key and the number
                // passed to createSensor must stay paired: FL 4, FR 1, RL 3, RR 2.
                Sensor frontDriverSensor = SensorActivity.createSensor(listener.inCar, SensorApi2.formatAddress(frontData.substring(0, 12), 0, 12, 2), 4, Integer.parseInt(frontData.substring(13, 14)), listener.inCar.getIncarType());
                connectedBdas.add(frontDriverSensor.getBda());

                SensorStore.saveSensor(frontDriverSensor);
                SensorApi.uploadSensor(frontDriverSensor, false, new SensorApi.RotateListener() {
                    @Override
                    public void onUnauthorized() {

                    }

                    @Override
                    public void onError(String message) {
                        SensorStore.deleteSensor(frontDriverSensor);
                    }

                    @Override
                    public void onNoInternetConnection() {
                        SensorStore.deleteSensor(frontDriverSensor);
                    }

                    @Override
                    public void onSuccess() {
                        SensorApi.refreshSensors();
                    }
                });
            }

            // The second slot starts at offset 14. It follows the same save-then-upload pattern as
            // FL.
            if (!frontData.startsWith("FFFFFFFFFFFF", 14)) {
                sensorMap.put("FR", SensorApi2.formatAddress(frontData.substring(14, 26), 0, 12, 2));

                Sensor frontPassengerSensor = SensorActivity.createSensor(listener.inCar, SensorApi2.formatAddress(frontData.substring(14, 26), 0, 12, 2), 1, Integer.parseInt(frontData.substring(27, 28)), listener.inCar.getIncarType());
                connectedBdas.add(frontPassengerSensor.getBda());

                SensorStore.saveSensor(frontPassengerSensor);
                SensorApi.uploadSensor(frontPassengerSensor, false, new SensorApi.RotateListener() {
                    @Override
                    public void onUnauthorized() {

                    }

                    @Override
                    public void onError(String message) {
                        SensorStore.deleteSensor(frontPassengerSensor);
                    }

                    @Override
                    public void onNoInternetConnection() {
                        SensorStore.deleteSensor(frontPassengerSensor);
                    }

                    @Override
                    public void onSuccess() {
                        SensorApi.refreshSensors();
                    }
                });
            }
        }

        if (!rearData.isEmpty()) {
            // The rear string uses the same layout and offsets as the front one.
            if (!rearData.startsWith("FFFFFFFFFFFF")) {
                sensorMap.put("RL", SensorApi2.formatAddress(rearData.substring(0, 12), 0, 12, 2));

                Sensor rearDriverSensor = SensorActivity.createSensor(listener.inCar, SensorApi2.formatAddress(rearData.substring(0, 12), 0, 12, 2), 3, Integer.parseInt(rearData.substring(13, 14)), listener.inCar.getIncarType());
                connectedBdas.add(rearDriverSensor.getBda());

                SensorStore.saveSensor(rearDriverSensor);
                SensorApi.uploadSensor(rearDriverSensor, false, new SensorApi.RotateListener() {
                    @Override
                    public void onUnauthorized() {

                    }

                    @Override
                    public void onError(String message) {
                        SensorStore.deleteSensor(rearDriverSensor);
                    }

                    @Override
                    public void onNoInternetConnection() {
                        SensorStore.deleteSensor(rearDriverSensor);
                    }

                    @Override
                    public void onSuccess() {
                        SensorApi.refreshSensors();
                    }
                });
            }

            if (!rearData.startsWith("FFFFFFFFFFFF", 14)) {
                sensorMap.put("RR", SensorApi2.formatAddress(rearData.substring(14, 26), 0, 12, 2));

                Sensor rearPassengerSensor = SensorActivity.createSensor(listener.inCar, SensorApi2.formatAddress(rearData.substring(14, 26), 0, 12, 2), 2, Integer.parseInt(rearData.substring(27, 28)), listener.inCar.getIncarType());
                connectedBdas.add(rearPassengerSensor.getBda());

                SensorStore.saveSensor(rearPassengerSensor);
                SensorApi.uploadSensor(rearPassengerSensor, false, new SensorApi.RotateListener() {
                    @Override
                    public void onUnauthorized() {

                    }

                    @Override
                    public void onError(String message) {
                        SensorStore.deleteSensor(rearPassengerSensor);
                    }

                    @Override
                    public void onNoInternetConnection() {
                        SensorStore.deleteSensor(rearPassengerSensor);
                    }

                    @Override
                    public void onSuccess() {
                        SensorApi.refreshSensors();
                    }
                });
            }
        }

        // Every collected BDA is passed on, and an empty list is passed when no slot held a
        // sensor. SensorSyncTimer.onFinish stopped scanning before the sync, so it restarts here.
        BluetoothHelper.addSensors(connectedBdas, true);
        BluetoothHelper.resumeScan();

        // sensorMap replaces the car's whole map, so slots read as all F's drop out.
        listener.inCar.setSensors(sensorMap);
        listener.inCar.setIsPending(false);
        // The timestamp is in seconds, not milliseconds. Integer division truncates, e.g. 5999 ms
        // becomes 5.
        listener.inCar.setLastSeenTimestamp(new Date().getTime() / 1000);

        // The flag is set locally before the save and upload, so it stays set whatever the upload
        // result.
        FoboApplication.instance.putBooleanPreference("FIRST_SYNC_MIGRATION_P2" + listener.inCar.getAirpair(), true);
        SensorStore.saveInCar(listener.inCar);

        // The upload starts only after the local save.
        SensorApi.uploadInCar(listener.inCar, false, new ServerCallbackAdapter(this));
    }
}
