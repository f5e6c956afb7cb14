/*
 * Classifies tire-sensor readings into alert codes, grades battery charge from voltage and
 * temperature, and posts or withdraws the matching app notification, while a static map keyed by
 * sensor id acts as the shared in-memory registry of Sensor objects. checkAlertType reads the
 * owning InCar's threshold settings and returns a code. createNotification and isSensorError read
 * the code kept in the alertType field, so that field must hold checkAlertType's result before
 * they run for them to reflect the current reading. getInstance fills the registry lazily from
 * CacheMemoryHelper or with a blank object, and deleteSensor drops an entry together with its
 * battery-log preferences.
 */
package my.com.valletra.fobotire2.models;

import app.document.CacheMemoryHelper;
import app.document.CrashReporter;
import app.document.GaugePressureHelper;
import app.document.AlertUtils;
import app.document.UnitConverter;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;

/**
 * Instances carry one sensor's identity and last reading; the static members work on a Sensor
 * passed in rather than on this.
 */
public class Sensor {

    /**
     * Alert codes returned by checkAlertType: values 1 to 7 run from the lowest pressure band
     * (L3_LOW) through NORMAL to the highest (L3_HIGH), ZERO sits below them, and the non-pressure
     * codes start at 8.
     */
    public final static int L2_LOW      = 2;
    public final static int L3_LOW      = 1;
    public final static int ZERO        = 0;
    public final static int L1_LOW      = 3;
    public final static int NORMAL      = 4;
    public final static int L1_HIGH     = 5;
    public final static int L2_HIGH     = 6;
    public final static int L3_HIGH     = 7;
    public final static int MISSING     = 8;
    public final static int BAT_LOW     = 9;
    public final static int TEMP_HIGH   = 10;

    /**
     * Process-wide registry keyed by the id given to getInstance or putSensorList; setSensorList
     * swaps in a copy, and getSensorList hands out this live map.
     */
    private static HashMap<String, Sensor> sensorList = new HashMap<>();

    /**
     * Returns NORMAL at once when the sensor's car is unknown or has no airpair, so no thresholds
     * are read for such sensors.
     */
    public static  int checkAlertType(Sensor sensor){
        InCar incar = InCar.getInstance(sensor.getIncarId());
        int alertType = 0;

        if(incar == null || incar.getAirpair() == null){
            alertType = NORMAL;
            return alertType;
        }

        Map<String, Object> settings = null;
        int min1 = 0, min2 = 0, min3 = 0, max1 = 0, max2 = 0, max3 = 0;
        boolean hasThresholds = false;
        String incarType = incar.getIncarType();

        // Positions 1 and 4 (front right and front left in getLabel) use the FT thresholds, 2 and
        // 3 (rear) the RT ones, and 5 the spareTires group; any other position looks up the empty
        // key.
        String key = "";
        if(sensor.getTirePosition() == 1 || sensor.getTirePosition() == 4){
            key = "FT";
        }else if(sensor.getTirePosition() == 2 || sensor.getTirePosition() == 3){
            key = "RT";
        }else if(sensor.getTirePosition() == 5){
            key = "spareTires";
        }


        // A mounted tire takes its thresholds from the road settings when the car's mode is 0, and
        // from the off-road settings for any other mode.
        if(!sensor.getIsSpare()){
            if(incar.getMode() == 0) {
                settings = incar.getPressureSettings();
            }else{
                settings = incar.getOffRoadSettings();
            }

            // Thresholds are read only when the axle's settings hold minL2 (a new car has none
            // until its install wizard saves them); otherwise all six stay 0 and no
            // pressure band below is reported. Values pass through String.valueOf, so stored
            // numbers and numeric strings both parse, but a decimal such as 2.5 throws
            // NumberFormatException.
            if(settings != null && settings.get(key) != null && ((Map) settings.get(key)).get("minL2") != null) {
                min1 = Integer.parseInt(String.valueOf(((Map) settings.get(key)).get("min")));
                min2 = Integer.parseInt(String.valueOf(((Map) settings.get(key)).get("minL2")));
                min3 = Integer.parseInt(String.valueOf(((Map) settings.get(key)).get("minL3")));
                max1 = Integer.parseInt(String.valueOf(((Map) settings.get(key)).get("max")));
                max2 = Integer.parseInt(String.valueOf(((Map) settings.get(key)).get("maxL2")));
                max3 = Integer.parseInt(String.valueOf(((Map) settings.get(key)).get("maxL3")));
                hasThresholds = true;
            }
        }else{ // sensor isSpare
            // Spare thresholds always come from the road settings, nested under the position key
            // and then this sensor's bda, so each spare has its own bands whatever the car's mode.
            settings = incar.getPressureSettings();
            if(settings != null && settings.get(key) != null && ((Map) settings.get(key)).get(sensor.getBda()) != null) {
                // An entry without minL2 leaves every limit at 0 and hasThresholds false, and the
                // checks below still run.
                if(((Map) ((Map) settings.get(key)).get(sensor.getBda())).get("minL2") != null){
                    min1 = Integer.parseInt(String.valueOf(((Map) ((Map) settings.get(key)).get(sensor.getBda())).get("min")));
                    min2 = Integer.parseInt(String.valueOf(((Map) ((Map) settings.get(key)).get(sensor.getBda())).get("minL2")));
                    min3 = Integer.parseInt(String.valueOf(((Map) ((Map) settings.get(key)).get(sensor.getBda())).get("minL3")));
                    max1 = Integer.parseInt(String.valueOf(((Map) ((Map) settings.get(key)).get(sensor.getBda())).get("max")));
                    max2 = Integer.parseInt(String.valueOf(((Map) ((Map) settings.get(key)).get(sensor.getBda())).get("maxL2")));
                    max3 = Integer.parseInt(String.valueOf(((Map) ((Map) settings.get(key)).get(sensor.getBda())).get("maxL3")));
                    hasThresholds = true;
                }
            }else{
                // A spare with no entry of its own under its bda is reported NORMAL before status,
                // pressure, temperature or battery are examined, so even an out-of-range spare
                // raises no alert here.
                alertType = NORMAL;
                return alertType;
            }
        }

            // Only status 1 is classified; every other status yields NORMAL. The branch order sets
            // precedence: missing, then rotating (-1), then near-zero, then the pressure bands,
            // then overheating, then battery, so a tire that is both low and hot reports only its
            // pressure band.
            if (sensor.getStatus() == 1) {
                if (!sensor.getIsSpare() && sensor.getPressure() >= 1023 && sensor.getTemperature() <= 2) { // undefined status
                    alertType = MISSING;
                } else if (sensor.getIsSpare() && (sensor.getPressure() == 2047 || sensor.getPressure() >= 1023)) {
                    // a spare sensor reading out of range counts as missing, whatever the temperature
                    alertType = MISSING;
                } else if (sensor.getPressure() == -1) { //rotating status
                    alertType = NORMAL;
                } else if (sensor.getPressure() >= 0 && sensor.getPressure() < 10) {
                    alertType = ZERO;
                } else if (sensor.getPressure() < min1 && sensor.getPressure() > min2) {
                    alertType = L1_LOW;
                } else if (sensor.getPressure() <= min2 && sensor.getPressure() > min3) {
                    alertType = L2_LOW;
                } else if (sensor.getPressure() <= min3) {
                    alertType = L3_LOW;
                } else if (sensor.getPressure() > max1 && sensor.getPressure() < max2) {
                    alertType = L1_HIGH;
                } else if (sensor.getPressure() >= max2 && sensor.getPressure() < max3) {
                    alertType = L2_HIGH;
                } else if (hasThresholds && sensor.getPressure() >= max3) {
                    alertType = L3_HIGH;
                } else if (sensor.getTemperature() >= 70) { // over heating
                    alertType = TEMP_HIGH;
                } else if (checkBatteryStatus(sensor.getBattery(), sensor.getTemperature(), incarType).equals("warn") ||
                        checkBatteryStatus(sensor.getBattery(), sensor.getTemperature(), incarType).equals("empty")) {
                    alertType = BAT_LOW;
                } else {
                    alertType = NORMAL;
                }
            } else {
                alertType = NORMAL;
            }

        return alertType;
    }

    /**
     * Maps a battery reading and a temperature to full, warn or empty. Car types FT, FT+ and P2
     * use three temperature bands (30 and up, 10 and below, 11 to 29), each with a 200-wide warn
     * window; every other type uses six bands from -10 and below up to 76 and above. Example: type
     * P2 at temperature 20 with battery 2750 is in the middle band, under 2900 and at least 2700,
     * so warn.
     */
    public static String checkBatteryStatus(int batVal, int tempVal, String car_type){
        String status = "full";
        try {
            if(car_type.equals("FT") || car_type.equals("FT+") || car_type.equals("P2")){
                if (tempVal >= 30) {
                    if (batVal >= 3000) {
                        status = "full";
                    } else if(batVal < 3000 && batVal >= 2800) {
                        status = "warn";
                    } else {
                        status = "empty";
                    }
                } else if (tempVal <= 10) {
                    if (batVal >= 2800) {
                        status = "full";
                    } else if(batVal < 2800 && batVal >= 2600) {
                        status = "warn";
                    } else {
                        status = "empty";
                    }
                } else {
                    if (batVal >= 2900) {
                        status = "full";
                    } else if(batVal < 2900 && batVal >= 2700) {
                        status = "warn";
                    } else {
                        status = "empty";
                    }
                }
            }else{
                // For other car types at temperature 20 (band 13 to 35), 2552 or more is full,
                // 2380 to 2551 is warn and anything lower is empty, so a reading of 2400 gives
                // warn.
                if (tempVal <= -10) {
                    if (batVal >= 2273) {
                        status = "full";
                    } else if(batVal <= 2272 && batVal >= 2269) {
                        status = "warn";
                    } else {
                        status = "empty";
                    }
                } else if (tempVal <= 12 && tempVal >= -9) {
                    if (batVal >= 2426) {
                        status = "full";
                    } else if(batVal <= 2425 && batVal >= 2289) {
                        status = "warn";
                    } else {
                        status = "empty";
                    }
                } else if (tempVal <= 35 && tempVal >= 13) {
                    if (batVal >= 2552) {
                        status = "full";
                    } else if(batVal <= 2551 && batVal >= 2380) {
                        status = "warn";
                    } else {
                        status = "empty";
                    }
                } else if (tempVal <= 55 && tempVal >= 36) {
                    if (batVal >= 2719) {
                        status = "full";
                    } else if(batVal <= 2718 && batVal >= 2557) {
                        status = "warn";
                    } else {
                        status = "empty";
                    }
                } else if (tempVal <= 75 && tempVal >= 56) {
                    if (batVal >= 2816) {
                        status = "full";
                    } else if(batVal <= 2815 && batVal >= 2668) {
                        status = "warn";
                    } else {
                        status = "empty";
                    }
                } else if (tempVal >= 76) {
                    if (batVal >= 2877) {
                        status = "full";
                    } else if(batVal <= 2876 && batVal >= 2746) {
                        status = "warn";
                    } else {
                        status = "empty";
                    }
                } else {
                    status = "full";
                }
            }

        }catch (Exception e){
            // An exception from the type comparisons, such as a null car_type, arrives here before
            // status has changed from full; the crash report is sent only while an activity is
            // current, and its callbacks ignore the outcome.
            Log.e("Sensor", e.getLocalizedMessage());
            if(FoboApplication.instance.getCurrentActivity() != null) {
                CrashReporter.reportCrash(FoboApplication.instance.getCurrentActivity(), "Sensor", "checkBatteryStatus", e.getLocalizedMessage(), new CrashReporter.CrashLogCallback() {
                    @Override
                    public void onNoInternetConnection() {

                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onNotAllowToSendInternalCrashLog() {

                    }
                });
            }
        }
        return status;
    }

    /**
     * Posts or withdraws the notification keyed by this sensor's bda. It reads the stored
     * alertType instead of recomputing it. A status other than 1, a car that is unknown, unnamed
     * or without an airpair, and the codes NORMAL and BAT_LOW all end in removeNotification.
     */
    public static void createNotification(Sensor sensor){
        if(sensor.getStatus() == 1){
            Log.e("NOTIFICATION_HELPER", "Create Notification");
            InCar incar = InCar.getInstance(sensor.getIncarId());
            String msg = "";
            String pressureVal = "";
            String pressure = "";
            int alertId = 0;
            String alertType = "";
            if(incar != null && incar.getName() != null){

                if(incar != null && incar.getAirpair() != null){
                    // Readings under 10 display as 0; other readings have the gauge pressure added
                    // after rounding it up, so a reading of 200 with a gauge pressure of 101.3 is
                    // formatted as 302.
                    if(sensor.getPressure() < 10){
                        pressureVal = UnitConverter.formatPressure(0);
                    }else {
                        pressureVal = UnitConverter.formatPressure(sensor.getPressure() + (int) Math.ceil(GaugePressureHelper.getGaugePressure()));
                    }

                    // The unit name kpa is shown as kPa; any other unit string is appended
                    // unchanged.
                    if(UnitConverter.getPressureUnit().equals("kpa")){
                        pressure = pressureVal + " kPa";
                    }else{
                        pressure = pressureVal + " " + UnitConverter.getPressureUnit();
                    }


                    String incarName = "";

                    // An empty car name falls back to the airpair text, so the message still names
                    // the car.
                    if(incar.getName().equals("")){
                        incarName = incar.getAirpair();
                    }else{
                        incarName = incar.getName();
                    }

                    // alertId follows the level: 1 for the L1 bands, 3 for the L3 bands, and 2 for
                    // the L2 bands, missing, zero and overheating. alertType groups all lows as
                    // min and all highs as max, and the missing, zero and overheating messages
                    // carry no pressure value.
                    if(sensor.getAlertType() == MISSING){
                        msg = String.format(FoboApplication.instance.getString(R.string.txt_notification_sensor_missing),
                                incarName,
                                Sensor.getLabel(sensor.getTirePosition(), true),
                                Sensor.getLabel(sensor.getTirePosition(), false));
                        FoboApplication.instance.getString(R.string.txt_msg_sensor_not_detected);

                        alertId = 2;
                        alertType = "missing";
                    }else if(sensor.getAlertType() == ZERO){
                        msg = String.format(FoboApplication.instance.getString(R.string.txt_notification_sensor_zero),
                                incarName,
                                Sensor.getLabel(sensor.getTirePosition(), true),
                                Sensor.getLabel(sensor.getTirePosition(), false));
                        FoboApplication.instance.getString(R.string.txt_msg_sensor_exhausted);

                        alertId = 2;
                        alertType = "zero";
                    }else if(sensor.getAlertType() == L1_LOW ){
                        msg = String.format(FoboApplication.instance.getString(R.string.txt_notification_sensor_l1_low),
                                incarName,
                                Sensor.getLabel(sensor.getTirePosition(), true),
                                Sensor.getLabel(sensor.getTirePosition(), false),
                                pressure);
                        FoboApplication.instance.getString(R.string.txt_msg_sensor_dropped);

                        alertId = 1;
                        alertType = "min";
                    }else if(sensor.getAlertType() == L2_LOW ){
                        msg = String.format(FoboApplication.instance.getString(R.string.txt_notification_sensor_l2_low),
                                incarName,
                                Sensor.getLabel(sensor.getTirePosition(), true),
                                Sensor.getLabel(sensor.getTirePosition(), false),
                                pressure);
                        FoboApplication.instance.getString(R.string.txt_msg_sensor_below);

                        alertId = 2;
                        alertType = "min";
                    }else if(sensor.getAlertType() == L3_LOW ) {
                        msg = String.format(FoboApplication.instance.getString(R.string.txt_notification_sensor_l3_low),
                                incarName,
                                Sensor.getLabel(sensor.getTirePosition(), true),
                                Sensor.getLabel(sensor.getTirePosition(), false),
                                pressure);
                        FoboApplication.instance.getString(R.string.txt_msg_sensor_below);

                        alertId = 3;
                        alertType = "min";
                    }else if(sensor.getAlertType() == L1_HIGH){
                        msg = String.format(FoboApplication.instance.getString(R.string.txt_notification_sensor_l1_high),
                                incarName,
                                Sensor.getLabel(sensor.getTirePosition(), true),
                                Sensor.getLabel(sensor.getTirePosition(), false),
                                pressure);
                        FoboApplication.instance.getString(R.string.txt_msg_sensor_above);

                        alertId = 1;
                        alertType = "max";
                    }else if(sensor.getAlertType() == L2_HIGH){
                        msg = String.format(FoboApplication.instance.getString(R.string.txt_notification_sensor_l2_high),
                                incarName,
                                Sensor.getLabel(sensor.getTirePosition(), true),
                                Sensor.getLabel(sensor.getTirePosition(), false),
                                pressure);
                        FoboApplication.instance.getString(R.string.txt_msg_sensor_high);

                        alertId = 2;
                        alertType = "max";
                    }else if(sensor.getAlertType() == L3_HIGH ){
                        msg = String.format(FoboApplication.instance.getString(R.string.txt_notification_sensor_l3_high),
                                incarName,
                                Sensor.getLabel(sensor.getTirePosition(), true),
                                Sensor.getLabel(sensor.getTirePosition(), false),
                                pressure);
                        FoboApplication.instance.getString(R.string.txt_msg_sensor_high);

                        alertId = 3;
                        alertType = "max";
                    }else if(sensor.getAlertType() == TEMP_HIGH){
                        msg = String.format(FoboApplication.instance.getString(R.string.txt_notification_sensor_temp_high),
                                incarName,
                                Sensor.getLabel(sensor.getTirePosition(), true),
                                Sensor.getLabel(sensor.getTirePosition(), false));
                        FoboApplication.instance.getString(R.string.txt_msg_sensor_temp_detected);

                        alertId = 2;
                        alertType = "temperature";
                    }

                    // A ZERO alert is posted only when the car has zero alerts switched on and is
                    // withdrawn otherwise; every other built message is posted, and NORMAL or
                    // BAT_LOW, which build none, clear any earlier notification.
                    if (!msg.equals("") && sensor.getStatus() == 1 && alertId != 0) {
                        if(alertType.equals("zero")) {
                            if (incar.isGetZeroAlert()) {
                                AlertUtils.addNotification(msg, sensor.getBda(), sensor.getIncarId(), alertId, alertType, incarName, sensor.getIsSpare());
                            } else {
                                AlertUtils.removeNotification(sensor.getBda());
                            }
                        }else{
                            AlertUtils.addNotification(msg, sensor.getBda(), sensor.getIncarId(), alertId, alertType, incarName, sensor.getIsSpare());
                        }
                    } else {
                        AlertUtils.removeNotification(sensor.getBda());
                    }
                }else{
                    AlertUtils.removeNotification(sensor.getBda());
                }

            }else{
                AlertUtils.removeNotification(sensor.getBda());
            }
        }else{
            AlertUtils.removeNotification(sensor.getBda());
        }
    }

    /**
     * Deleting an id that is not in the registry does nothing to the map, and the three
     * battery-log preferences named after the key are removed in either case.
     */
    public static void deleteSensor(String key){
        if(sensorList.get(key) != null){
            sensorList.remove(key);
            Log.e("Delete Sensor", key);
        }

        FoboApplication.instance.removePreference("SENSOR_LAST_BATLOG_TIME_" + key);
        FoboApplication.instance.removePreference("SENSOR_LAST_BATLOG_BAT_" + key);
        FoboApplication.instance.removePreference("SENSOR_LAST_BATLOG_AVG_" + key);

    }

    /**
     * Never returns null: an id found neither in the registry nor in CacheMemoryHelper gets a
     * blank Sensor stored under it, so a plain lookup adds an entry that later listby calls
     * include.
     */
    public static Sensor getInstance(String id) {

        if (sensorList == null) {
            sensorList = new HashMap<>();
        }

        if (sensorList.get(id) == null) {
            if (CacheMemoryHelper.getSensor(id) != null) {
                Sensor cached = CacheMemoryHelper.getSensor(id);
                sensorList.put(id, cached);
            } else {
                Sensor sensor = new Sensor();
                sensorList.put(id, sensor);
            }
        }

        return sensorList.get(id);
    }

    /**
     * Positions 1 to 4 map to front right, rear right, rear left and front left; any other value,
     * 5 included, gets the spare label. isLong picks the full or the short resource string.
     */
    public static String getLabel(int tirePosition, boolean isLong){
        String label = "";

        if(tirePosition == 1){
            if(isLong){
                label = FoboApplication.instance.getString(R.string.txt_front_right);
            }else{
                label = FoboApplication.instance.getString(R.string.txt_fr);
            }

        }else if(tirePosition == 2){
            if(isLong){
                label = FoboApplication.instance.getString(R.string.txt_rear_right);
            }else{
                label = FoboApplication.instance.getString(R.string.txt_rr);
            }
        }else if(tirePosition == 3){
            if(isLong){
                label = FoboApplication.instance.getString(R.string.txt_rear_left);
            }else{
                label = FoboApplication.instance.getString(R.string.txt_rl);
            }
        }else if(tirePosition == 4){
            if(isLong){
                label = FoboApplication.instance.getString(R.string.txt_front_left);
            }else{
                label = FoboApplication.instance.getString(R.string.txt_fl);
            }
        }else{
            if(isLong){
                label = FoboApplication.instance.getString(R.string.txt_spare_tire);
            }else{
                label = FoboApplication.instance.getString(R.string.txt_st);
            }
        }

        return label;
    }

    /**
     * Returns the live registry, so changes made through it alter what getInstance and listby see.
     */
    public static HashMap<String, Sensor> getSensorList() {
        return sensorList;
    }

    /**
     * Unlike getLabel, this returns fixed codes that do not come from resources; unmatched
     * positions also give ST.
     */
    public static String getTirePositionLabel(int tirePosition){
        String tirePositionLabel = "ST";
        switch (tirePosition){
            case 1:
                tirePositionLabel = "FR";
                break;
            case 2:
                tirePositionLabel = "RR";
                break;
            case 3:
                tirePositionLabel = "RL";
                break;
            case 4:
                tirePositionLabel = "FL";
                break;
            case 5:
                tirePositionLabel = "ST";
                break;
        }

        return tirePositionLabel;
    }

    /**
     * Gives the short text for an alert code, or an empty string for NORMAL, BAT_LOW, an unknown
     * code, or ZERO when the car has zero alerts off. incar is dereferenced only for ZERO, so the
     * other codes accept a null car.
     */
    public static String getToastMessage(int alertType, InCar incar){
        String message = "";

        if(alertType == NORMAL || alertType == BAT_LOW){

        }else if(alertType == MISSING){
            message = FoboApplication.instance.getString(R.string.txt_msg_sensor_not_detected);
        }else if(alertType == ZERO){
            if(incar.isGetZeroAlert()) {
                message = FoboApplication.instance.getString(R.string.txt_msg_sensor_exhausted);
            }
        }else if(alertType == L1_LOW){
            message = FoboApplication.instance.getString(R.string.txt_msg_sensor_dropped);
        }else if(alertType == L2_LOW){
            message = FoboApplication.instance.getString(R.string.txt_msg_sensor_below);
        }else if(alertType == L3_LOW){
            message = FoboApplication.instance.getString(R.string.txt_msg_sensor_below);
        }else if(alertType == L1_HIGH){
            message = FoboApplication.instance.getString(R.string.txt_msg_sensor_above);
        }else if(alertType == L2_HIGH){
            message = FoboApplication.instance.getString(R.string.txt_msg_sensor_high);
        }else if(alertType == L3_HIGH){
            message = FoboApplication.instance.getString(R.string.txt_msg_sensor_high);
        }else if(alertType == TEMP_HIGH){
            message = FoboApplication.instance.getString(R.string.txt_msg_sensor_temp_detected);
        }

        return message;
    }

    /**
     * A sensor without a bda is never an error. Otherwise it is one when its stored code is
     * MISSING or its raw reading is 1023 or more at temperature 2 or below, so the second test
     * holds even when alertType was never set.
     */
    public static boolean isSensorError(Sensor sensor){
        boolean isError = false;
        if(sensor.getBda() == null){
            isError = false;
        }else{
            if(sensor.getAlertType() == MISSING || (sensor.getPressure() >= 1023 && sensor.getTemperature() <= 2)){
                isError = true;
            }
        }
        return isError;
    }

    /**
     * Covers the other side of the 1023 test: a reading of 1023 or more above temperature 2, which
     * checkAlertType does not mark MISSING for a mounted tire. For example, 1023 at temperature 5
     * is undefined here and counts as an error in isSensorError only if the stored code is
     * MISSING.
     */
    public static boolean isSensorUndefined(Sensor sensor){
        boolean isUndefined = false;
        if(sensor.getBda() == null){
            isUndefined = false;
        }else{
            if(sensor.getPressure() >= 1023 && sensor.getTemperature() > 2){
                isUndefined = true;
            }
        }
        return isUndefined;
    }

    /**
     * Builds a new list in HashMap iteration order, so adding or removing items in it leaves the
     * registry unchanged, while the Sensor objects are shared.
     */
    public static List<Sensor> listby() {
        return new ArrayList<>(sensorList.values());
    }

    /**
     * Replaces any sensor already stored under the key and leaves that key's battery-log
     * preferences in place.
     */
    public static void putSensorList(String key, Sensor sensor) {
        sensorList.put(key, sensor);
    }

    /**
     * Copies the entries into a new map, so later changes to the caller's map don't reach the
     * registry; the Sensor objects themselves are shared, and a null argument throws.
     */
    public static void setSensorList(HashMap<String, Sensor> sensorList) {
        Sensor.sensorList = new HashMap<>(sensorList);
    }

    private String key;
    private String type;
    private String name;
    private String secretKey;
    private String hardware;
    private String firmware;
    private String incarId;
    private String owner;
    private int tireId;
    private String lastSync;
    /**
     * Identifies the sensor to AlertUtils notifications and keys a spare's own thresholds in the
     * pressure settings.
     */
    private String bda;
    private String id;
    /**
     * Values 1 to 4 are the mounted wheels and 5 the spare; the value selects both the threshold
     * group and the labels.
     */
    private int tirePosition;
    private int battery;
    /**
     * Only 1 lets checkAlertType classify and createNotification post; any other value yields
     * NORMAL and clears the notification.
     */
    private int status;
    /**
     * -1 is treated as rotating, 0 to 9 as zero, and 1023 or more as a missing or undefined
     * reading.
     */
    private int pressure;
    private int temperature;
    private int mode;
    private boolean signalPlus;
    private long createdTimestamp;
    private long lastSeenTimestamp;
    private int version;
    private String airpair;
    /**
     * Last stored classification, read by createNotification and isSensorError.
     */
    private int alertType;
    /**
     * Switches checkAlertType to per-sensor thresholds and to the missing test that ignores
     * temperature.
     */
    private boolean isSpare;
    private int isRotating;

    public String getAirpair() {
        return airpair;
    }

    public int getAlertType() {
        return alertType;
    }

    public int getBattery() {
        return battery;
    }

    public String getBda() {
        return bda;
    }

    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getHardware() {
        return hardware;
    }

    public String getId() {
        return id;
    }

    public String getIncarId() {
        return incarId;
    }

    public boolean getIsSpare() {
        return isSpare;
    }

    public String getKey() {
        return key;
    }

    public long getLastSeenTimestamp() {
        return lastSeenTimestamp;
    }

    public String getLastSync() {
        return lastSync;
    }

    public int getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public int getPressure() {
        return pressure;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public int getStatus() {
        return status;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getTireId() {
        return tireId;
    }

    public int getTirePosition() {
        return tirePosition;
    }

    public String getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public boolean isSignalPlus() {
        return signalPlus;
    }

    public void setAirpair(String airpair) {
        this.airpair = airpair;
    }

    public void setAlertType(int alertType) {
        this.alertType = alertType;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setBda(String bda) {
        this.bda = bda;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIncarId(String incarId) {
        this.incarId = incarId;
    }

    public void setIsSpare(boolean isSpare) {
        this.isSpare = isSpare;
    }

    public int getIsRotating() {
        return isRotating;
    }

    public void setIsRotating(int isRotating) {
        this.isRotating = isRotating;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLastSeenTimestamp(long lastSeenTimestamp) {
        this.lastSeenTimestamp = lastSeenTimestamp;
    }

    public void setLastSync(String lastSync) {
        this.lastSync = lastSync;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setPressure(int pressure) {
        this.pressure = pressure;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setSignalPlus(boolean isSignalPlus) {
        this.signalPlus = isSignalPlus;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public void setTireId(int tireId) {
        this.tireId = tireId;
    }

    public void setTirePosition(int tirePosition) {
        this.tirePosition = tirePosition;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
