/*
 * Turns the scanned front and rear sensor strings into the new car's wheel map once
 * InstallationHelper.checkValidSensors returns the sensors it accepts, and then saves the car
 * document. Each sensor kept becomes an entry in inCarSensors and a position-to-address pair in
 * sensors. SaveInCarListener receives the save result, and its retry listeners rebuild the
 * saveNewInCar call from the fields held here.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;
import app.document.InstallationHelper;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import my.com.valletra.fobotire2.models.InCar;

class SensorMappingCallback implements InstallationHelper.SensorListCallback {
    final InstallIncarActivity activity;
    /**
     * Each sensor string packs two 14-character slots: characters 0 to 11 are the address and
     * character 13 is a one-digit tire id, and the second slot repeats this at 14 to 25 and 27. A
     * slot whose address equals FFFFFFFFFFFF is skipped.
     */
    final String frontSensors;
    final InCar car;
    final String rearSensors;
    /**
     * carId is the document id from installInCar, and sensorList is the unfiltered list, kept so
     * that a retry can pass it again.
     */
    final String carId;
    final ArrayList sensorList;

    SensorMappingCallback(InstallIncarActivity activity, String frontSensors, InCar car, String rearSensors, String carId, ArrayList sensorList) {
        this.activity = activity;
        this.frontSensors = frontSensors;
        this.car = car;
        this.rearSensors = rearSensors;
        this.carId = carId;
        this.sensorList = sensorList;
    }

    /**
     * When the accepted list is empty, nothing is mapped and the car is saved with empty sensor
     * data. A non-empty string must be at least 28 characters long, because the right-hand slot is
     * read up to index 27.
     */
    public void onSensorsChecked(ArrayList checkSensors) {
        Log.e("InstallIncarActivity", "onComplete: validSensors = " + checkSensors);
        ArrayList<Map<String, Object>> inCarSensors = new ArrayList<>();
        ArrayList<String> spareTires = new ArrayList<>();

        Map<String, String> sensorsBda = new HashMap<>();

        if (checkSensors.size() > 0) {
            if (!frontSensors.isEmpty()) {
                // Front Left
                if (!frontSensors.startsWith("FFFFFFFFFFFF")) {
                    // The 12-character address is rearranged before the lookup, and only addresses
                    // present in the accepted list are kept.
                    String bda = InstallationHelper.rearrangeString(frontSensors.substring(0, 12), 0, 12, 2);
                    if (checkSensors.contains(bda)) {
                        sensorsBda.put("FL", bda);  // Add to front left
                        Map<String, Object> tempSensor = new HashMap<>();
                        tempSensor.put("bda", bda);
                        // A slot whose character 13 is 2 gives tireId 2; a non-digit there throws
                        // NumberFormatException.
                        tempSensor.put("tireId", Integer.parseInt(frontSensors.substring(13, 14)));
                        // The tirePosition codes used are FL 4, FR 1, RL 3 and RR 2, and every
                        // sensor starts with pressure -1 and battery and temperature 0.
                        tempSensor.put("tirePosition", 4);
                        tempSensor.put("position", "FL");
                        tempSensor.put("pressure", -1);
                        tempSensor.put("battery", 0);
                        tempSensor.put("temperature", 0);
                        tempSensor.put("lastSeenTimestamp", car.getLastSeenTimestamp());
                        tempSensor.put("isSpare", false);

                        inCarSensors.add(tempSensor);
                    }
                }

                // Front Right
                if (!frontSensors.startsWith("FFFFFFFFFFFF", 14)) {
                    // The second address starts at offset 14, after the first slot's 12 address
                    // characters and two more.
                    String bda = InstallationHelper.rearrangeString(frontSensors.substring(14, 26), 0, 12, 2);
                    if (checkSensors.contains(bda)) {
                        sensorsBda.put("FR", bda);  // Add to front right
                        Map<String, Object> tempSensor = new HashMap<>();
                        tempSensor.put("bda", bda);
                        tempSensor.put("tireId", Integer.parseInt(frontSensors.substring(27, 28)));
                        tempSensor.put("tirePosition", 1);
                        tempSensor.put("position", "FR");
                        tempSensor.put("pressure", -1);
                        tempSensor.put("battery", 0);
                        tempSensor.put("temperature", 0);
                        tempSensor.put("lastSeenTimestamp", car.getLastSeenTimestamp());
                        tempSensor.put("isSpare", false);

                        inCarSensors.add(tempSensor);
                    }
                }
            }

            if (!rearSensors.isEmpty()) {
                // Rear Left
                if (!rearSensors.startsWith("FFFFFFFFFFFF")) {
                    String bda = InstallationHelper.rearrangeString(rearSensors.substring(0, 12), 0, 12, 2);
                    if (checkSensors.contains(bda)) {
                        sensorsBda.put("RL", bda);  // Add to rear left
                        Map<String, Object> tempSensor = new HashMap<>();
                        tempSensor.put("bda", bda);
                        tempSensor.put("tireId", Integer.parseInt(rearSensors.substring(13, 14)));
                        tempSensor.put("tirePosition", 3);
                        tempSensor.put("position", "RL");
                        tempSensor.put("pressure", -1);
                        tempSensor.put("battery", 0);
                        tempSensor.put("temperature", 0);
                        tempSensor.put("lastSeenTimestamp", car.getLastSeenTimestamp());
                        tempSensor.put("isSpare", false);

                        inCarSensors.add(tempSensor);
                    }
                }

                // Rear Right
                if (!rearSensors.startsWith("FFFFFFFFFFFF", 14)) {
                    String bda = InstallationHelper.rearrangeString(rearSensors.substring(14, 26), 0, 12, 2);
                    if (checkSensors.contains(bda)) {
                        sensorsBda.put("RR", bda);  // Add to rear right
                        Map<String, Object> tempSensor = new HashMap<>();
                        tempSensor.put("bda", bda);
                        tempSensor.put("tireId", Integer.parseInt(rearSensors.substring(27, 28)));
                        tempSensor.put("tirePosition", 2);
                        tempSensor.put("position", "RR");
                        tempSensor.put("pressure", -1);
                        tempSensor.put("battery", 0);
                        tempSensor.put("temperature", 0);
                        tempSensor.put("lastSeenTimestamp", car.getLastSeenTimestamp());
                        tempSensor.put("isSpare", false);

                        inCarSensors.add(tempSensor);
                    }
                }
            }
        }

        Log.e("InstallIncarActivity", "run: checkkk sensorsBda = " + sensorsBda);
        Log.e("InstallIncarActivity", "run: checkkk inCarSensors = " + Arrays.asList(inCarSensors));

        // spareTires is always saved empty, and the version is set to 1 for the new document.
        car.setInCarSensors(inCarSensors);
        car.setSensors(sensorsBda);
        car.setSpareTires(spareTires);
        car.setVersion(1);

        // Passes true here, where persistInCar passes false for the later settings update.
        DocumentHelper.saveInCarDocument(car, true, new SaveInCarListener(this));
    }  // Save the new incar to the server
}
