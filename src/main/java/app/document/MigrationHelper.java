/*
 * Moves a user's tire-monitoring data from two remote services into the app's local models.
 * migrateFromInternet fetches in-car records for an email from the address given by
 * getMigrationUrl, turns each into an InCar with its in-wheel and spare Sensor objects, saves the
 * in-car document, then re-saves its sensors under the new document key and hands the whole sensor
 * list to a callback once the last in-car's save answers. postHubMigrationLogin logs in to the hub
 * at FoboApplication.authUrl and queues each new in-car, sensor and service record through
 * CacheMemoryHelper, guarded by a per-email preference flag that is cleared again if parsing
 * fails. postHubMigrated and postMigratedStatus post a status request and map the reply onto their
 * callbacks. Network replies arrive in Volley listeners, so callers learn outcomes through the
 * callback interfaces rather than return values.
 */
package app.document;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.Service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static methods and nested interfaces, so it is used without
 * creating an instance; every method reaches shared state through FoboApplication.instance,
 * UserPrefs and the model classes' static lists.
 */
public abstract class MigrationHelper {

    /**
     * The older service's address: migration_url in res/values/settings.xml, or the system
     * property fobo.migration.url when set.
     */
    private static String getMigrationUrl() {
        // The resource string is read as the default argument on every call, even when the system
        // property is set, so FoboApplication.instance must already exist before any method here
        // builds a URL.
        return System.getProperty("fobo.migration.url", FoboApplication.instance.getString(R.string.migration_url));
    }

    /**
     * Receives the single list that migrateFromInternet fills for the whole response, holding
     * in-wheel and spare sensors of every in-car parsed, not just the in-car whose save triggered
     * the call.
     */
    public interface SensorListCallback {
        void onSensorsMigrated(ArrayList sensors);
    }

    /**
     * The message may be an exception's getMessage, a Volley error message, a fixed text, or an
     * empty string on the retry and no-connection paths, so receivers must cope with empty or null
     * text.
     */
    public interface ErrorCallback {
        void onError(String message);
    }

    /**
     * Used by postMigratedStatus to report that the older service answered with its completion
     * text.
     */
    public interface SuccessCallback {
        void onSuccess();
    }

    /**
     * Shared by postHubMigrated and postHubMigrationLogin; onFailure covers network errors,
     * unexpected replies and parsing exceptions alike, with no reason passed along.
     */
    public interface MigrationCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Runs asynchronously: the request is sent here and all parsing happens in the Volley
     * listener, where one InCar is built per key of the reply's FoboTire object and saved through
     * DocumentHelper. sensorCallback fires from a save listener, while errorCallback can fire from
     * the null-email check, a send failure, a parse exception or a save error, so a caller may
     * hear from errorCallback more than once for one call.
     */
    public static void migrateFromInternet(Context activity, String email, SensorListCallback sensorCallback, ErrorCallback errorCallback) {

        Log.e("MigrationHelper", "migrateFromInternet: start " + email);

        Log.e("Migration", "Internet");

        // A null email is rejected before any request is made, and the error callback runs
        // synchronously on the caller's thread.
        if (email == null) {
            errorCallback.onError("email is null");
        } else {

            try {
                // The email is appended directly to the path after /getIncar/, and the body is
                // null, so everything the service needs comes from the URL.
                ApiClient.sendSecure(
                        activity,
                        getMigrationUrl() + "/getIncar/" + email,
                        null,
                        new Response.Listener<JSONObject>() {
                            public void onResponse(JSONObject response) {
                                // Parsing is split into a separate method of the same anonymous
                                // listener so the whole body sits under one try block whose catch
                                // reports to errorCallback.
                                parseResponse(response);
                            }

                            public void parseResponse(JSONObject response) {
                                try {
                                    // getInt throws when isMigrated is missing or not numeric;
                                    // that exception reaches the outer catch and goes to
                                    // errorCallback, so a reply without this field is treated as
                                    // an error rather than as unmigrated.
                                    int isMigrated = response.getInt("isMigrated");
                                    if (isMigrated == 0) {
                                        Log.e("MigrationHelper", "migrateFromInternet: getJson isMigrated = false");

                                        // One list for the whole reply: sensors of every in-car
                                        // are appended here, and each save listener later filters
                                        // it by in-car id.
                                        ArrayList<Sensor> sensors = new ArrayList<>();

                                        BleUtils.reset();

                                        // One secret key is read per reply and applied to every
                                        // in-car and to every spare sensor built below.
                                        String secretKey = response.getString("SecretKey");
                                        JSONObject fobotire = response.getJSONObject("FoboTire");
                                        JSONObject getFobotire = response.getJSONObject("FoboTire");
                                        // Counts in-cars handled so far. Each save listener keeps
                                        // its own copy in incarNumber, so the listener for the last in-car
                                        // in key order can tell that it is last.
                                        int incarCount = 0;
                                        // Each key of the FoboTire object is an in-car's airpair
                                        // id; the loop builds and saves one in-car per key, and
                                        // the later count comparison relies on the number of keys,
                                        // which equals fobotire.length().
                                        Iterator<String> incarAirpairs = getFobotire.keys();
                                        while (incarAirpairs.hasNext()) {
                                            // The same secret is written to the preference keyed
                                            // by SECRET_KEY plus the signed-in email on each pass,
                                            // so the stored value ends as the reply's key whether
                                            // there is one in-car or many.
                                            FoboApplication.instance.putStringPreference("SECRET_KEY" + UserPrefs.getEmail(), secretKey);
                                            String incarAirpair = incarAirpairs.next();

                                            JSONObject tire = response.getJSONObject("FoboTire").getJSONObject(incarAirpair);

                                            // The type derived from the firmware string drives
                                            // later choices: whether signal plus can be on,
                                            // whether the P2 sync flag is written, and which
                                            // limits computeLimits produces.
                                            String incarType = InstallationHelper.parseIncarType(tire.getString("fwVersion"));

                                            incarCount++;

                                            // Any JSON field missing for this in-car lands in the
                                            // catch below, which reports the error and returns
                                            // from parsing, so in-cars after a malformed one are
                                            // not processed at all.
                                            try {
                                                InCar incar = new InCar();
                                                incar.setAirpair(incarAirpair);
                                                incar.setSecretKey(secretKey);
                                                incar.setName(tire.getString("name"));
                                                incar.setBda(tire.getString("macAddr"));
                                                incar.setFirmware(tire.getString("fwVersion"));
                                                incar.setHardware(tire.getString("hwVersion"));
                                                // Integer division scales the stored sensitivity
                                                // down by ten and drops the remainder, for example
                                                // 75 becomes 7 and 9 becomes 0.
                                                incar.setSensitivity(tire.getInt("sensitivity") /10);
                                                incar.setMode(tire.getInt("mode"));
                                                incar.setCreatedTimestamp(tire.getLong("createdOn"));
                                                // connectedOn feeds both the last-seen and
                                                // last-scanned timestamps, so a migrated in-car
                                                // starts with the two equal.
                                                incar.setLastSeenTimestamp(tire.getLong("connectedOn"));
                                                incar.setLastScanned(tire.getLong("connectedOn"));
                                                incar.setImage("");
                                                incar.setBattery(tire.getInt("btrReadLevel"));
                                                incar.setIncarType(incarType);
                                                incar.setIsPending(true);
                                                incar.setOwner(UserPrefs.getEmail());
                                                incar.setFactoryMileage(0);
                                                incar.setTotalMileage(0);

                                                // The zero-alert setting is kept twice, on the
                                                // object and in a boolean preference keyed by
                                                // IS_ZERO_ALERT plus the airpair, so code reading
                                                // either source sees it enabled.
                                                incar.setGetZeroAlert(true);
                                                FoboApplication.instance.putBooleanPreference("IS_ZERO_ALERT" + incar.getAirpair(), true);

                                                incar.setCurrentMileage(0);
                                                incar.setMileageAlert(0);
                                                incar.setShowTotal(true);
                                                incar.setVehicleMake("");
                                                incar.setVehicleModel("");
                                                incar.setVehicleYear(0);
                                                incar.setVersion(0);
                                                incar.setShareeLink("");
                                                incar.setIsSharee(false);
                                                incar.setKey("");

                                                // settings ends up holding FT and RT maps of max,
                                                // min and rec pressures, plus a spareTires map keyed
                                                // by spare MAC when the reply lists spares.
                                                Map<String, Object> settings = new HashMap<>();
                                                Map<String, Object> ft = new HashMap<>();
                                                Map<String, Object> rt = new HashMap<>();

                                                ft.put("max", tire.getInt("ftMax"));
                                                ft.put("min", tire.getInt("ftMin"));
                                                ft.put("rec", tire.getInt("ftRec"));

                                                rt.put("max", tire.getInt("rtMax"));
                                                rt.put("min", tire.getInt("rtMin"));
                                                rt.put("rec", tire.getInt("rtRec"));

                                                // computeLimits receives the same ft and rt maps
                                                // already holding max, min and rec; its return value
                                                // is not used on this path, so anything it adds must
                                                // be written into the map passed in.
                                                LengthLimits.computeLimits(tire.getInt("ftMax"), tire.getInt("ftMin"), tire.getInt("ftRec"), ft, incarType);
                                                LengthLimits.computeLimits(tire.getInt("rtMax"), tire.getInt("rtMin"), tire.getInt("rtRec"), rt, incarType);

                                                settings.put("FT", ft);
                                                settings.put("RT", rt);

                                                ArrayList<Map<String, Object>> inCarSensors = new ArrayList<>();
                                                Map<String, String> sensors1 = new HashMap<>();
                                                Map<String, Object> sensorSettings = new HashMap<>();
                                                JSONArray jsonArray = tire.getJSONArray("sensor");
                                                // In-wheel sensors come from the sensor array; each
                                                // accepted entry is recorded in four places: the
                                                // in-car's sensor item list, the position-to-MAC
                                                // map, the position alert map and the shared sensors
                                                // list.
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    JSONObject object = jsonArray.getJSONObject(i);
                                                    boolean isZeros = false;
                                                    // An entry is skipped when its MAC equals the
                                                    // literal value checked here, contains the other
                                                    // literal, or is not exactly 12 characters long, so
                                                    // a 17-character colon-separated address is also
                                                    // rejected.
                                                    if (object.getString("macAddr").equals("FFFFFFFFFFFF") || object.getString("macAddr").contains("LENGTH=6,BYTES=0X001") || object.getString("macAddr").length() != 12) {
                                                        isZeros = true;
                                                    }

                                                    if (!isZeros) {

                                                        Sensor sensor = new Sensor();
                                                        sensor.setAirpair(object.getString("tireAirpair"));
                                                        sensor.setBda(object.getString("macAddr"));
                                                        sensor.setIncarId(incarAirpair);
                                                        sensor.setTireId(object.getInt("tireId"));
                                                        sensor.setTirePosition(object.getInt("tirePos"));
                                                        sensor.setFirmware(object.getString("fwVersion"));
                                                        sensor.setHardware(object.getString("hwVersion"));

                                                        // Readings of 30 or below count as no pressure
                                                        int pressure = object.getInt("pressure");
                                                        if (pressure <= 30 && pressure >= 0) {
                                                            pressure = 0;
                                                        }

                                                        sensor.setPressure(pressure);
                                                        // The reply's field is spelled temprature; reading
                                                        // any other spelling would throw and abort the whole
                                                        // migration.
                                                        sensor.setTemperature(object.getInt("temprature"));
                                                        sensor.setBattery(object.getInt("btrReadLevel"));
                                                        sensor.setMode(object.getInt("mode"));

                                                        // A reported status of 5 is stored as 2; every other
                                                        // status value is kept as it arrives for in-wheel
                                                        // sensors.
                                                        if (object.getInt("status") == 5) {
                                                            sensor.setStatus(2);
                                                        } else {
                                                            sensor.setStatus(object.getInt("status"));
                                                        }

                                                        // In-wheel sensors get this fixed literal as their
                                                        // key, while spares below take the reply's secret
                                                        // key instead.
                                                        sensor.setSecretKey("0000000000000000");
                                                        sensor.setCreatedTimestamp(object.getLong("createdOn"));
                                                        sensor.setLastSeenTimestamp(object.getLong("btrReadOn"));
                                                        sensor.setType(incarType);
                                                        sensor.setOwner(email);
                                                        sensor.setName("");
                                                        sensor.setIsRotating(0);
                                                        sensor.setIsSpare(false);
                                                        // Alert type 4 is the default for every migrated
                                                        // sensor and matches the 4L values placed in the
                                                        // alert maps.
                                                        sensor.setAlertType(4);
                                                        sensor.setVersion(1);

                                                        // Signal plus is turned on only for FT+ in-cars
                                                        // whose sensor mode is 2; for example an FT+ sensor
                                                        // in mode 1, or any sensor of another type, gets
                                                        // false.
                                                        if (incarType.equals("FT+")) {
                                                            sensor.setSignalPlus(object.getInt("mode") == 2);
                                                        } else {
                                                            sensor.setSignalPlus(false);
                                                        }

                                                        // The item map mirrors the Sensor's fields as plain
                                                        // values for the in-car document, adding the
                                                        // readable position label that the Sensor object
                                                        // itself does not carry.
                                                        Map<String, Object> item = new HashMap<>();
                                                        item.put("bda", sensor.getBda());
                                                        item.put("airpair", sensor.getAirpair());
                                                        item.put("tireId", sensor.getTireId());
                                                        item.put("tirePosition", sensor.getTirePosition());
                                                        item.put("position", getPositionLabel(object.getInt("tirePos")));
                                                        item.put("firmware", sensor.getFirmware());
                                                        item.put("hardware", sensor.getHardware());
                                                        item.put("pressure", sensor.getPressure());
                                                        item.put("temperature", sensor.getTemperature());
                                                        item.put("battery", sensor.getBattery());
                                                        item.put("createdTimestamp", sensor.getCreatedTimestamp());
                                                        item.put("lastSeenTimestamp", sensor.getLastSeenTimestamp());
                                                        item.put("type", sensor.getType());
                                                        item.put("mode", sensor.getMode());
                                                        item.put("status", sensor.getStatus());
                                                        item.put("alertType", sensor.getAlertType());
                                                        item.put("isSpare", sensor.getIsSpare());
                                                        item.put("signalPlus", sensor.isSignalPlus());
                                                        item.put("isRotating", sensor.getIsRotating());
                                                        item.put("secretKey", sensor.getSecretKey());

                                                        inCarSensors.add(item);
                                                        // Keyed by position label, so two sensors reporting
                                                        // the same tirePos keep only the later MAC; any
                                                        // tirePos other than 1, 2 or 3 maps to the FL label
                                                        // and can collide with a real FL sensor.
                                                        sensors1.put(String.valueOf(getPositionLabel(object.getInt("tirePos"))), object.getString("macAddr"));
                                                        sensorSettings.put(String.valueOf(getPositionLabel(object.getInt("tirePos"))), 4L);
                                                        // Added to the shared list only after passing the
                                                        // MAC filter, so skipped entries never reach the
                                                        // save listeners or sensorCallback.
                                                        sensors.add(sensor);
                                                    }
                                                }
                                                incar.setSensors(sensors1);

                                                ArrayList<String> spareTires = new ArrayList<>();
                                                Map<String, Object> spareSettings = new HashMap<>();
                                                Map<String, Object> spareAlerts = new HashMap<>();

                                                // Spares come from the xtra array; getJSONArray
                                                // throws when the field is absent, which ends this
                                                // in-car through the catch below.
                                                JSONArray jsonArraySpare = tire.getJSONArray("xtra");
                                                if (jsonArraySpare != null && jsonArraySpare.length() > 0) {
                                                    for (int i = 0; i < jsonArraySpare.length(); i++) {
                                                        JSONObject object = jsonArraySpare.getJSONObject(i);
                                                        boolean isZeros = false;
                                                        // The same MAC filter as for in-wheel sensors
                                                        // decides whether a spare is imported.
                                                        if (object.getString("macAddr").equals("FFFFFFFFFFFF") || object.getString("macAddr").contains("LENGTH=6,BYTES=0X001") || object.getString("macAddr").length() != 12) {
                                                            isZeros = true;
                                                        }

                                                        if (!isZeros) {


                                                            Sensor sensor = new Sensor();
                                                            sensor.setName(object.getString("tireName"));
                                                            sensor.setAirpair(object.getString("tireAirpair"));
                                                            sensor.setBda(object.getString("macAddr"));
                                                            sensor.setIncarId(incarAirpair);
                                                            // Spares are stored with tire id 0 and tire position
                                                            // 5, and their document items carry the label ST
                                                            // instead of a wheel position.
                                                            sensor.setTireId(0);
                                                            sensor.setTirePosition(5);
                                                            sensor.setFirmware(object.getString("fwVersion"));
                                                            sensor.setHardware(object.getString("hwVersion"));

                                                            int pressure = object.getInt("pressure");
                                                            if (pressure <= 30 && pressure >= 0) {
                                                                pressure = 0;
                                                            }

                                                            sensor.setPressure(pressure);
                                                            sensor.setTemperature(object.getInt("temprature"));
                                                            sensor.setBattery(object.getInt("btrReadLevel"));
                                                            sensor.setMode(object.getInt("mode"));

                                                            // Spares map status 5 to 2 and additionally status
                                                            // 100 to 1; other values pass through.
                                                            if (object.getInt("status") == 5) {
                                                                sensor.setStatus(2);
                                                            } else if (object.getInt("status") == 100) {
                                                                sensor.setStatus(1);
                                                            } else {
                                                                sensor.setStatus(object.getInt("status"));
                                                            }

                                                            sensor.setSecretKey(secretKey);
                                                            sensor.setCreatedTimestamp(object.getLong("createdOn"));
                                                            sensor.setLastSeenTimestamp(object.getLong("btrReadOn"));
                                                            sensor.setType(incarType);
                                                            sensor.setOwner(email);
                                                            sensor.setIsRotating(0);
                                                            sensor.setIsSpare(true);
                                                            sensor.setSignalPlus(false);
                                                            sensor.setAlertType(4);
                                                            sensor.setVersion(1);

                                                            // Each spare carries its own max, min and rec from
                                                            // tMax, tMin and tRec, filled out by computeLimits
                                                            // like the axle maps.
                                                            Map<String, Object> psetting = new HashMap<>();
                                                            psetting.put("max", object.getInt("tMax"));
                                                            psetting.put("min", object.getInt("tMin"));
                                                            psetting.put("rec", object.getInt("tRec"));

                                                            LengthLimits.computeLimits(object.getInt("tMax"), object.getInt("tMin"), object.getInt("tRec"), psetting, incarType);

                                                            Map<String, Object> spare = new HashMap<>();
                                                            spare.put("bda", sensor.getBda());
                                                            spare.put("airpair", sensor.getAirpair());
                                                            spare.put("tireId", sensor.getTireId());
                                                            spare.put("tirePosition", sensor.getTirePosition());
                                                            spare.put("position", "ST");
                                                            spare.put("name", sensor.getName());
                                                            spare.put("firmware", sensor.getFirmware());
                                                            spare.put("hardware", sensor.getHardware());
                                                            spare.put("pressure", sensor.getPressure());
                                                            spare.put("temperature", sensor.getTemperature());
                                                            spare.put("battery", sensor.getBattery());
                                                            spare.put("createdTimestamp", sensor.getCreatedTimestamp());
                                                            spare.put("lastSeenTimestamp", sensor.getLastSeenTimestamp());
                                                            spare.put("type", sensor.getType());
                                                            spare.put("mode", sensor.getMode());
                                                            spare.put("status", sensor.getStatus());
                                                            spare.put("alertType", sensor.getAlertType());
                                                            spare.put("isSpare", sensor.getIsSpare());
                                                            spare.put("signalPlus", sensor.isSignalPlus());
                                                            spare.put("isRotating", sensor.getIsRotating());
                                                            spare.put("secretKey", sensor.getSecretKey());

                                                            inCarSensors.add(spare);

                                                            // A spare is identified by its MAC in the spare
                                                            // list, the spare settings map and the spare alert
                                                            // map, so a repeated MAC overwrites earlier settings
                                                            // but adds a second list entry.
                                                            spareTires.add(object.getString("macAddr"));
                                                            spareSettings.put(object.getString("macAddr"), psetting);
                                                            spareAlerts.put(object.getString("macAddr"), 4L);
                                                            sensors.add(sensor);
                                                        }
                                                    }

                                                    // The spareTires entries are attached only when xtra
                                                    // has at least one element; if every spare fails the
                                                    // MAC filter, empty spareTires maps are still
                                                    // attached.
                                                    settings.put("spareTires", spareSettings);
                                                    sensorSettings.put("spareTires", spareAlerts);
                                                }
                                                incar.setInCarSensors(inCarSensors);
                                                incar.setSpareTires(spareTires);
                                                // The same settings map object becomes both the
                                                // pressure and the off-road settings, so a later
                                                // change through one is visible through the other.
                                                incar.setPressureSettings(settings);
                                                incar.setOffRoadSettings(settings);

                                                // For P2 in-cars a per-airpair flag is stored as
                                                // false before saving.
                                                if (incarType.equals("P2")) {
                                                    FoboApplication.instance.putBooleanPreference("FIRST_SYNC_MIGRATION_P2" + incarAirpair, false);
                                                }

                                                // Captured as a final copy for the listeners below.
                                                // incarCount itself keeps changing as the loop goes on.
                                                int incarNumber = incarCount;
                                                // The in-car is saved with an empty sharee list.
                                                ArrayList<String> sharees = new ArrayList<>();
                                                incar.setSharees(sharees);

                                                Log.e("MigrationHelper", "migrateFromInternet: before save migrated incar document");
                                                try {
                                                    // Saving is asynchronous; the listener's callbacks
                                                    // may run after the loop has moved on to later
                                                    // in-cars, which is why it captures incarNumber
                                                    // instead of reading incarCount.
                                                    DocumentHelper.saveInCarDocument(incar, true, new DocumentHelper.InCarSaveListener() {

                                                        @Override
                                                        public void onProgress(String key) {

                                                            Log.e("MigrationHelper", "migrateFromInternet: success migrate new incar");

                                                            // key is compared with each sensor's in-car id,
                                                            // which was set to the airpair, so only this
                                                            // in-car's sensors are re-saved.
                                                            InCar newIncar = InCar.getInstance(key);

                                                            if (newIncar != null) {
                                                                // Sensors are re-saved only when the stored in-car
                                                                // has a non-empty document key, since that key is
                                                                // copied onto each sensor.
                                                                if (newIncar.getKey() != null && !newIncar.getKey().isEmpty()) {
                                                                    if (sensors.size() > 0) {

                                                                        for (Sensor sensor : sensors) {

                                                                            if (sensor.getIncarId().equals(key)) {

                                                                                // If a sensor with this MAC is already known
                                                                                // locally, its stored last-seen time plus one is
                                                                                // used, otherwise the migrated time plus one; for
                                                                                // example a cached value of 1000 gives 1001, which
                                                                                // makes the re-saved record newer than the one
                                                                                // already held.
                                                                                if (Sensor.getSensorList().containsKey(sensor.getBda())) {

                                                                                    Sensor oldSensor = Sensor.getInstance(sensor.getBda());
                                                                                    sensor.setKey(newIncar.getKey());
                                                                                    sensor.setLastSeenTimestamp(oldSensor.getLastSeenTimestamp() + 1);

                                                                                } else {

                                                                                    sensor.setKey(newIncar.getKey());
                                                                                    sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() + 1);

                                                                                }

                                                                                // Version goes from the initial 1 to 2 for this
                                                                                // re-save.
                                                                                sensor.setVersion(sensor.getVersion() + 1);
                                                                                // Failed or offline sensor saves are queued through
                                                                                // storeSensorRepost for a later attempt; an
                                                                                // unauthorized answer is dropped without queueing or
                                                                                // reporting.
                                                                                DocumentHelper.saveSensorDocument(sensor, false, new DocumentHelper.ResultCallback() {
                                                                                    @Override
                                                                                    public void onSuccess() {
                                                                                        Log.e("MigrationHelper", "migrateFromInternet: success update migrate sensor " + sensor.getBda());
                                                                                    }

                                                                                    @Override
                                                                                    public void onError(String errorMessage) {
                                                                                        CacheMemoryHelper.storeSensorRepost(sensor);
                                                                                    }

                                                                                    @Override
                                                                                    public void onUnauthorized() {

                                                                                    }

                                                                                    @Override
                                                                                    public void onNoInternetConnection() {
                                                                                        CacheMemoryHelper.storeSensorRepost(sensor);
                                                                                    }
                                                                                });
                                                                            }
                                                                        }
                                                                    }
                                                                    if (sharees.size() > 0) {
                                                                        DocumentHelper.postOldTireSharees(newIncar.getKey(), sharees);
                                                                    }
                                                                }
                                                            }

                                                            // Reports the complete sensor list only from the
                                                            // listener of the last in-car in key order; with
                                                            // three in-cars, only the listener holding
                                                            // incarNumber 3 fires it, so earlier in-cars
                                                            // finishing later do not trigger it.
                                                            if (incarNumber == fobotire.length()) {
                                                                if (sensorCallback != null) {
                                                                    sensorCallback.onSensorsMigrated(sensors);
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(String errorMessage) {
                                                            // A save error whose message contains exists is
                                                            // treated as non-fatal: no error is reported, and
                                                            // the last in-car still delivers the sensor list.
                                                            if (errorMessage.contains("exists")) {
                                                                Log.e("MigrationHelper", "migrateFromInternet: incar already exist");
                                                                if (incarNumber == fobotire.length()) {
                                                                    if (sensorCallback != null) {
                                                                        sensorCallback.onSensorsMigrated(sensors);
                                                                    }
                                                                }
                                                            } else {
                                                                if (errorCallback != null) {
                                                                    errorCallback.onError(errorMessage);
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onRetry() {
                                                            // Retry and no-connection answers both reach
                                                            // errorCallback with an empty message, so the caller
                                                            // cannot tell them apart from the text.
                                                            if (errorCallback != null) {
                                                                errorCallback.onError("");
                                                            }
                                                        }

                                                        @Override
                                                        public void onNoInternetConnection() {
                                                            if (errorCallback != null) {
                                                                errorCallback.onError("");
                                                            }
                                                        }
                                                    });
                                                } catch (Exception ex) {
                                                    errorCallback.onError(ex.getMessage());
                                                    Log.e("MigrationHelper", "migrateFromInternet: Exception getJson onResponse");
                                                    return;
                                                }
                                            } catch (Exception ex) {
                                                errorCallback.onError(ex.getMessage());
                                                Log.e("MigrationHelper", "migrateFromInternet: Exception getJson onResponse");
                                                return;
                                            }

                                        }
                                    } else {
                                        // Any isMigrated value other than 0 means the account was
                                        // already moved: the per-email flag is set to 1 and the
                                        // loading dialog is dismissed here, and neither callback
                                        // is invoked on this path.
                                        Log.e("MigrationHelper", "migrateFromInternet: getJson isMigrated = true");
                                        FoboApplication.instance.putIntPreference(UserPrefs.getEmail() + "_IS_MIGRATED", 1);
                                        DialogManager.dismissLoadingDialog();
                                    }

                                } catch (Exception ex) {
                                    errorCallback.onError(ex.getMessage());
                                    Log.e("MigrationHelper", "migrateFromInternet: Exception getJson onResponse");
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // VolleyError.getMessage may be null, for example for a plain
                                // timeout, so errorCallback can receive null here.
                                errorCallback.onError(error.getMessage());
                                Log.e("MigrationHelper", "migrateFromInternet: onErrorResponse");
                            }
                        });
            } catch (Exception ex) {
                // Catches exceptions thrown while building or sending the request, before any
                // listener runs.
                errorCallback.onError(ex.getMessage());
                Log.e("MigrationHelper", "migrateFromInternet: Exception");
            }
        }
    }

    /**
     * Maps 1, 2 and 3 to the FR, RR and RL label resources; every other value, including 0 and the
     * spare position 5, returns the FL label.
     */
    private static String getPositionLabel(int tirePosition) {
        switch (tirePosition) {
            case 1:
                return FoboApplication.instance.getString(R.string.incar_pos_fr);
            case 2:
                return FoboApplication.instance.getString(R.string.incar_pos_rr);
            case 3:
                return FoboApplication.instance.getString(R.string.incar_pos_rl);
            default:
                return FoboApplication.instance.getString(R.string.incar_pos_fl);
        }
    }

    /**
     * Posts the email with project 1 to the hub's migrated endpoint. A reply with success true, or
     * a failure whose message contains email is migrated, both end in onSuccess, so an account
     * already marked counts as done; anything else ends in onFailure.
     */
    public static void postHubMigrated(String email, MigrationCallback callback) {
        Log.e("MigrationHelper", "postHubMigrated: ");
        String postUrl = FoboApplication.authUrl + "/migrated";
        Log.e("MigrationHelper", "postHubMigrated: url " + postUrl);

        try {

            JSONObject postDataParams = new JSONObject();
            postDataParams.put("email", email);
            postDataParams.put("project", 1);

            Log.e("MigrationHelper", "postHubMigrated: postDataParams = " + postDataParams);

            // The request is sent with the application context, but ApiClient is first primed with
            // the current activity.
            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());

            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), postUrl, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    parseResponse(response);
                }

                public void parseResponse(JSONObject response) {
                    try {
                        // getBoolean throws when success is missing or not a boolean, and the
                        // catch below turns that into onFailure.
                        boolean isSuccess = response.getBoolean("success");
                        Log.e("MigrationHelper", "postHubMigrated: success " + isSuccess);

                        if (isSuccess) {
                            callback.onSuccess();
                        } else {
                            if (response.has("message")) {
                                String message = response.getString("message");

                                // Matches by substring, so any message containing this phrase
                                // counts as success regardless of surrounding text.
                                if (message.contains("email is migrated")) {
                                    Log.e("MigrationHelper", "postHubMigrated: email is already migrated");
                                    callback.onSuccess();
                                } else {
                                    callback.onFailure();
                                }
                            } else {
                                callback.onFailure();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e("MigrationHelper", "postHubMigrated On Catch Error, message: " + ex.getMessage());
                        String defErrorMsg = FoboApplication.instance.getString(R.string.def_error);
                        callback.onFailure();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("MigrationHelper", "postHubMigrated: onErrorResponse: ");
                    // Volley leaves networkResponse null when no HTTP response arrived at all,
                    // such as on timeouts or with no connection, and that case goes straight to
                    // onFailure.
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        int responseCode = response.statusCode;
                        try {
                            // The body is decoded with the charset named in the response headers,
                            // falling back to UTF-8, because error bodies arrive as raw bytes.
                            String responseJSON = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            Log.e("MigrationHelper", "postHubMigrated: onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + responseJSON);

                            // A body that is not a JSON object throws here and is reported as
                            // onFailure through the catch.
                            JSONObject errorObj = new JSONObject(responseJSON);
                            if (errorObj.has("message")) {
                                if (errorObj.getString("message").contains("email is migrated")) {
                                    Log.e("MigrationHelper", "postHubMigrated: email is already migrated");
                                    callback.onSuccess();
                                } else {
                                    callback.onFailure();
                                }
                            } else {
                                callback.onFailure();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onFailure();
                        }
                    } else {
                        callback.onFailure();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("MigrationHelper", "postHubMigrated: Exception e " + ex.getMessage());
            callback.onFailure();
        }
    }

    /**
     * Logs in to the hub with the email and device details and, on the first successful reply for
     * this email, imports the returned vehicle list. Each in-car not already known locally is
     * converted with its sensors, service records, alerts and pressure settings, and queued
     * through the CacheMemoryHelper migrate posts rather than saved directly. A per-email
     * preference flag stops a second import; a parsing exception clears the queued posts and the
     * flag so the import can run again.
     */
    public static void postHubMigrationLogin(String email, MigrationCallback callback) {

        Log.e("MigrationHelper", "postHubMigrationLogin");

        String postUrl = FoboApplication.authUrl + "/migration-login";
        Log.e("MigrationHelper", "Url " + postUrl);

        try {

            JSONObject postDataParams = new JSONObject();
            postDataParams.put("email", email);
            // appleLogin, project and created are sent as fixed numbers; only the email and device
            // block vary between calls.
            postDataParams.put("appleLogin", 0);
            postDataParams.put("project", 1);
            postDataParams.put("created", 0);

            // Baklava is reported as Android 16
            int osVersion;
            if (Objects.equals(Build.VERSION.CODENAME, "Baklava")) {
                osVersion = 16;
            } else {
                // Only the major part of the release string is kept, so 8.1.0 gives 8 and 13 gives
                // 13; a release string that does not start with digits throws
                // NumberFormatException, which the outer catch reports as onFailure.
                osVersion = Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]);
            }

            JSONObject object = new JSONObject();
            // Manufacturer and model are sent in upper case so the hub receives one spelling per
            // device.
            object.put("manufacturer", Build.MANUFACTURER.toUpperCase());
            object.put("os", "Android");
            object.put("model", Build.MODEL.toUpperCase());
            object.put("os_version", osVersion);
            postDataParams.put("key", object);

            Log.e("MigrationHelper", "postHubMigrationLogin: postDataParams = " + postDataParams);

            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());

            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), postUrl, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    parseResponse(response);
                }

                public void parseResponse(JSONObject response) {
                    try {
                        boolean isSuccess = response.getBoolean("success");
                        Log.e("MigrationHelper", "postHubMigrationLogin: success " + isSuccess);
                        if (isSuccess) {

                            // The flag is raised to 1 before any parsing, so a reply arriving
                            // while a failed import is unrolled cannot double-import; the catch
                            // below removes it again when parsing throws. When the flag is already
                            // set, the reply is ignored and neither callback runs.
                            int isMigrated = FoboApplication.instance.getIntPreference(UserPrefs.getEmail() + "_IS_MIGRATED_HUB", 0);
                            if (isMigrated == 0) {
                                FoboApplication.instance.putIntPreference(UserPrefs.getEmail() + "_IS_MIGRATED_HUB", 1);

                                // This local email shadows the method's parameter within this
                                // block, and it is only written to the log.
                                String token = response.getString("token");
                                String email = response.getString("email");

                                // The hub's token is stored as APP_TOKEN before the vehicle list
                                // is parsed, so it stays saved even if parsing later fails.
                                FoboApplication.instance.putStringPreference("APP_TOKEN", token);
                                if (response.has("vehicle_list")) {
                                    JSONObject vehicleList = response.getJSONObject("vehicle_list");
                                    // An empty object prints as {} here, so that check skips
                                    // parsing when the hub returns no vehicles.
                                    if (!vehicleList.toString().trim().isEmpty() && !vehicleList.toString().trim().equals("{}")) {
                                        // frt names the two axle keys read from pressure settings,
                                        // and sensorPos names the four wheel keys read from
                                        // hasAlert.
                                        String[] frt = {"FT", "RT"};
                                        String[] sensorPos = {"FR", "RR", "RL", "FL"};
                                        // The vehicle list's secret is a fallback for in-cars that
                                        // arrive without their own secret key.
                                        String secret = vehicleList.getString("secret");
                                        Log.e("MigrationHelper", "postHubMigrationLogin: email = " + email);

                                        // A counter shared across all vehicles, so service record
                                        // ids run on without restarting per vehicle: two tasks on
                                        // the first vehicle and one on the second get 1, 2 and 3.
                                        int appairStartID = 0;
                                        JSONArray groups = vehicleList.getJSONArray("details");
                                        for (int i = 0; i < groups.length(); i++) {
                                            JSONObject group = groups.getJSONObject(i);
                                            InCar incar = new InCar();
                                            String airpair = group.getString("airpair");
                                            String name = group.getString("name");
                                            Log.e("MigrationHelper", "postHubMigrationLogin: airpair = " + airpair);
                                            // In-cars already present in the local list, keyed by
                                            // airpair, are skipped entirely, along with their
                                            // sensors and service records.
                                            if (!InCar.getIncarList().containsKey(airpair)) {
                                                incar.setAirpair(airpair);
                                                incar.setKey("");
                                                incar.setBda(group.getString("bda"));
                                                incar.setCreatedTimestamp(group.getLong("createdTimestamp"));
                                                incar.setCurrentMileage(group.getInt("currentMileage"));
                                                incar.setFactoryMileage(group.getInt("factoryMileage"));
                                                incar.setFirmware(group.getString("firmware"));
                                                incar.setHardware(group.getString("hardware"));
                                                incar.setGetZeroAlert(group.getBoolean("getZeroAlert"));
                                                incar.setIsPending(group.getBoolean("isPending"));
                                                incar.setLastSeenTimestamp(group.getLong("lastSeenTimestamp"));
                                                incar.setLastScanned(group.getLong("lastSeenTimestamp"));
                                                incar.setMileageAlert(group.getInt("mileageAlert"));
                                                incar.setMode(group.getInt("mode"));
                                                incar.setName(name);
                                                incar.setOwner(group.getString("owner"));
                                                incar.setSecretKey(group.getString("secretKey"));
                                                // Sensitivity is copied as the hub sends it, with no
                                                // division by ten as in migrateFromInternet.
                                                incar.setSensitivity(group.getInt("sensitivity"));
                                                incar.setShowTotal(group.getBoolean("showTotal"));
                                                incar.setTotalMileage(group.getInt("totalMileage"));
                                                incar.setBattery(group.getInt("battery"));

                                                String profileType = "personal";
                                                incar.setProfileType(profileType);

                                                String incarType;

                                                incar.setId("");

                                                incar.setImage("");

                                                incar.setShareeLink("");

                                                // A blank incarType in the reply is replaced by the
                                                // type derived from the firmware string.
                                                if (!group.getString("incarType").trim().isEmpty()) {
                                                    incarType = group.getString("incarType");
                                                } else {
                                                    incarType = InstallationHelper.parseIncarType(group.getString("firmware"));
                                                }

                                                incar.setIncarType(incarType);

                                                // The in-car is marked as shared only when the owner
                                                // differs from the signed-in email; an absent owner
                                                // field gives false.
                                                if (!group.has("owner")) {
                                                    incar.setIsSharee(false);
                                                } else {
                                                    incar.setIsSharee(!group.getString("owner").equals(UserPrefs.getEmail()));
                                                }

                                                // An in-car with an empty secret key takes the
                                                // vehicle list's secret, except for FT2 in-cars,
                                                // which keep their empty key.
                                                if (incar.getSecretKey().isEmpty() && !incar.getIncarType().equals("FT2")) {
                                                    incar.setSecretKey(secret);
                                                }

                                                // Collects alert types keyed by wheel label and by
                                                // spare key; later lookups default to 4 when a key
                                                // is absent.
                                                Map<String, Object> alertList = new HashMap<>();

                                                // isNull is true both for a missing field and for an
                                                // explicit JSON null, so either skips alert parsing.
                                                if (!group.isNull("hasAlert")) {
                                                    JSONObject hasAlert = group.getJSONObject("hasAlert");
                                                    for (String pos : sensorPos) {
                                                        if (hasAlert.has(pos) && !hasAlert.isNull(pos)) {
                                                            alertList.put(pos, hasAlert.getInt(pos));
                                                        }
                                                    }

                                                    // Spare alert entries are copied under their own
                                                    // keys, which the sensor loop later looks up by the
                                                    // sensor's bda.
                                                    if (hasAlert.has("spareTires") && !hasAlert.isNull("spareTires")) {
                                                        JSONObject spareTires = hasAlert.getJSONObject("spareTires");
                                                        Iterator<String> keys = spareTires.keys();
                                                        while (keys.hasNext()) {
                                                            String key = keys.next();
                                                            alertList.put(key, spareTires.getInt(key));
                                                        }
                                                    }
                                                }

                                                // Vehicle fields start blank or zero and are
                                                // overwritten only by present, non-null entries in
                                                // details.
                                                incar.setVehicleMake("");
                                                incar.setVehicleModel("");
                                                incar.setVehicleYear(0);

                                                if (!group.isNull("details")) {
                                                    JSONObject details = group.getJSONObject("details");
                                                    if (details.has("vehicleMake") && !details.isNull("vehicleMake")) {
                                                        incar.setVehicleMake(details.getString("vehicleMake"));
                                                    }
                                                    if (details.has("vehicleModel") && !details.isNull("vehicleModel")) {
                                                        incar.setVehicleModel(details.getString("vehicleModel"));
                                                    }
                                                    if (details.has("vehicleYear") && !details.isNull("vehicleYear")) {
                                                        incar.setVehicleYear(details.getInt("vehicleYear"));
                                                    }

                                                    // details nests a second details array holding
                                                    // maintenance tasks; each becomes a Service queued
                                                    // for posting.
                                                    if (details.has("details") && !details.isNull("details")) {
                                                        JSONArray serviceDetails = details.getJSONArray("details");
                                                        for (int j = 0; j < serviceDetails.length(); j++) {
                                                            JSONObject task = serviceDetails.getJSONObject(j);
                                                            Service service = new Service();
                                                            appairStartID++;
                                                            service.setRecordId(appairStartID);
                                                            // The service item takes the task's description
                                                            // field and the service description takes its brand
                                                            // field.
                                                            service.setItem(task.getString("description"));
                                                            service.setDescription(task.getString("brand"));
                                                            service.setInCarId(airpair);
                                                            service.setInCarName(name);
                                                            service.setNextService(task.getLong("dueForMaintenance"));
                                                            service.setLastService(task.getLong("lastMaintained"));
                                                            service.setAlertBefore(task.getLong("alert"));
                                                            // Each service is queued as it is parsed; a later
                                                            // exception in this vehicle leaves these posts
                                                            // queued until the catch clears them all.
                                                            CacheMemoryHelper.storeServiceMigratePost(service);
                                                        }
                                                    }
                                                }

                                                if (!group.isNull("pressureSettings")) {
                                                    Map<String, Object> pressureSettings = new HashMap<>();
                                                    Map<String, Object> offRoadSettings = new HashMap<>();

                                                    JSONObject entries = group.getJSONObject("pressureSettings");
                                                    for (String tire : frt) {
                                                        Map<String, Object> setting = new HashMap<>();
                                                        // A missing or null axle entry falls back to max
                                                        // 250, min 180 and rec 200, and the map returned by
                                                        // computeLimits replaces the one passed in.
                                                        if (!entries.isNull(tire)) {
                                                            JSONObject sensorPressureSetting = entries.getJSONObject(tire);
                                                            setting.put("max", sensorPressureSetting.getInt("max"));
                                                            setting.put("maxL2", sensorPressureSetting.getInt("maxL2"));
                                                            setting.put("maxL3", sensorPressureSetting.getInt("maxL3"));
                                                            setting.put("min", sensorPressureSetting.getInt("min"));
                                                            setting.put("minL2", sensorPressureSetting.getInt("minL2"));
                                                            setting.put("minL3", sensorPressureSetting.getInt("minL3"));
                                                            setting.put("rec", sensorPressureSetting.getInt("rec"));
                                                        } else {
                                                            setting.put("max", 250);
                                                            setting.put("min", 180);
                                                            setting.put("rec", 200);

                                                            setting = LengthLimits.computeLimits(250, 180, 200, setting, group.getString("incarType"));
                                                        }
                                                        pressureSettings.put(tire, setting);
                                                    }

                                                    // Off-road settings are always built from the 250,
                                                    // 180 and 200 defaults, whatever the hub sent.
                                                    for (String tire : frt) {
                                                        Map<String, Object> setting = new HashMap<>();
                                                        setting.put("max", 250);
                                                        setting.put("min", 180);
                                                        setting.put("rec", 200);

                                                        offRoadSettings.put(tire, LengthLimits.computeLimits(250, 180, 200, setting, group.getString("incarType")));
                                                    }

                                                    // In mode 0 the hub's values become the pressure
                                                    // settings and the defaults the off-road ones; in
                                                    // any other mode the two maps swap roles.
                                                    if (incar.getMode() == 0) {
                                                        incar.setPressureSettings(pressureSettings);
                                                        incar.setOffRoadSettings(offRoadSettings);
                                                    } else {
                                                        incar.setPressureSettings(offRoadSettings);
                                                        incar.setOffRoadSettings(pressureSettings);
                                                    }

                                                    // Spare settings are keyed by the reply's own keys,
                                                    // with the same 250, 180 and 200 fallback for a null
                                                    // entry.
                                                    if (!entries.isNull("spareTires")) {
                                                        Map<String, Object> temp = new HashMap<>();
                                                        JSONObject entries2 = entries.getJSONObject("spareTires");
                                                        Iterator<String> keys = entries2.keys();
                                                        while (keys.hasNext()) {
                                                            String objectKey = keys.next();
                                                            Map<String, Object> setting = new HashMap<>();
                                                            if (!entries2.isNull(objectKey)) {
                                                                JSONObject entry = entries2.getJSONObject(objectKey);
                                                                setting.put("max", entry.getInt("max"));
                                                                setting.put("maxL2", entry.getInt("maxL2"));
                                                                setting.put("maxL3", entry.getInt("maxL3"));
                                                                setting.put("min", entry.getInt("min"));
                                                                setting.put("minL2", entry.getInt("minL2"));
                                                                setting.put("minL3", entry.getInt("minL3"));
                                                                setting.put("rec", entry.getInt("rec"));
                                                            } else {
                                                                setting.put("max", 250);
                                                                setting.put("min", 180);
                                                                setting.put("rec", 200);

                                                                setting = LengthLimits.computeLimits(250, 180, 200, setting, group.getString("incarType"));
                                                            }
                                                            temp.put(objectKey, setting);
                                                        }

                                                        if (temp.size() > 0) {
                                                            // Spare settings are added to whichever map is
                                                            // currently serving as the pressure settings: the
                                                            // hub-derived map in mode 0, otherwise the default
                                                            // map.
                                                            if (incar.getMode() == 0) {
                                                                pressureSettings.put("spareTires", temp);
                                                                incar.setPressureSettings(pressureSettings);
                                                            } else {
                                                                offRoadSettings.put("spareTires", temp);
                                                                incar.setPressureSettings(offRoadSettings);
                                                            }
                                                        }
                                                    }

                                                } else {
                                                    // Without pressure settings the in-car gets an empty
                                                    // pressure map, and its off-road settings are never
                                                    // set on this path.
                                                    incar.setPressureSettings(new HashMap<>());
                                                }

                                                ArrayList<String> sharees = new ArrayList<String>();

                                                if (!group.isNull("sharees")) {
                                                    JSONArray jsonArray = group.getJSONArray("sharees");
                                                    for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                                                        // Each sharee element is stored through toString, so
                                                        // non-string entries are kept in their text form.
                                                        sharees.add(jsonArray.get(i1).toString());
                                                    }
                                                }
                                                incar.setSharees(sharees);

                                                Map<String, String> sensors = new HashMap<>();

                                                ArrayList<Map<String, Object>> inCarSensors = new ArrayList<>();
                                                ArrayList<String> spareTires = new ArrayList<>();

                                                // Empty collections are set first so an in-car with
                                                // a null or empty sensor array is still queued with
                                                // empty sensors, sensor items and spares.
                                                incar.setSensors(new HashMap<>());
                                                incar.setInCarSensors(new ArrayList<>());
                                                incar.setSpareTires(new ArrayList<>());

                                                if (!group.isNull("sensor")) {
                                                    Log.e("MigrationHelper", "postHubMigrationLogin: sensor not null");
                                                    if (group.getJSONArray("sensor").length() > 0) {
                                                        JSONArray sensorArray = group.getJSONArray("sensor");
                                                        for (int i1 = 0; i1 < sensorArray.length(); i1++) {
                                                            JSONObject object = sensorArray.getJSONObject(i1);
                                                            String bda = object.getString("bda");

                                                            // A sensor is imported only when its bda differs
                                                            // from the literal checked here and is exactly 12
                                                            // characters long.
                                                            if (!bda.equals("FFFFFFFFFFFF") && bda.length() == 12) {
                                                                // Sensors already known locally by bda are skipped,
                                                                // so they are left out of this in-car's maps and
                                                                // item list as well.
                                                                if (!Sensor.getSensorList().containsKey(bda)) {

                                                                    int pressure = object.getInt("pressure");
                                                                    int battery = object.getInt("battery");
                                                                    int temperature = object.getInt("temperature");
                                                                    // The timestamp is read as a string and parsed as a
                                                                    // long, which accepts plain digit values; a value
                                                                    // with a decimal point or exponent throws and aborts
                                                                    // the whole import.
                                                                    long lastSeen = Long.parseLong(object.getString("lastSeenTimestamp"));

                                                                    // As in migrateFromInternet, readings from 0 to 30
                                                                    // become 0 and other values are kept.
                                                                    if (pressure <= 30 && pressure >= 0) {
                                                                        pressure = 0;
                                                                    }

                                                                    Sensor sensor = new Sensor();
                                                                    sensor.setBda(bda);
                                                                    sensor.setKey("");
                                                                    sensor.setVersion(1);

                                                                    sensor.setAirpair(object.getString("airpair"));
                                                                    sensor.setFirmware(object.getString("firmware"));
                                                                    sensor.setHardware(object.getString("hardware"));
                                                                    sensor.setIncarId(object.getString("incarId"));
                                                                    sensor.setIsSpare(object.getBoolean("isSpare"));
                                                                    sensor.setOwner(object.getString("owner"));
                                                                    sensor.setMode(object.getInt("mode"));
                                                                    sensor.setPressure(pressure);
                                                                    sensor.setStatus(object.getInt("status"));
                                                                    sensor.setTemperature(temperature);

                                                                    sensor.setTireId(object.getInt("tireId"));
                                                                    sensor.setTirePosition(object.getInt("tirePosition"));
                                                                    sensor.setType(object.getString("type"));
                                                                    sensor.setBattery(battery);
                                                                    sensor.setCreatedTimestamp(Long.parseLong(object.getString("createdTimestamp")));
                                                                    sensor.setLastSeenTimestamp(lastSeen);
                                                                    sensor.setLastSync("");
                                                                    sensor.setId("");

                                                                    if (object.has("isRotating") && !object.isNull("isRotating")) {
                                                                        sensor.setIsRotating(object.getInt("isRotating"));
                                                                    } else {
                                                                        sensor.setIsRotating(0);
                                                                    }

                                                                    if (object.has("secret") && !object.isNull("secret")) {
                                                                        sensor.setSecretKey(object.getString("secret"));
                                                                    } else {
                                                                        sensor.setSecretKey("");
                                                                    }

                                                                    // A missing key is filled by rule: FT2 in-cars
                                                                    // always use the first fixed literal; for other
                                                                    // types a spare takes the in-car's secret, or the
                                                                    // second literal when that is empty; an in-wheel
                                                                    // sensor uses the first literal.
                                                                    if (sensor.getSecretKey().isEmpty()) {
                                                                        if (incar.getIncarType().equals("FT2")) {
                                                                            sensor.setSecretKey("0000000000000000");
                                                                        } else {
                                                                            if (sensor.getIsSpare()) {
                                                                                if (!incar.getSecretKey().isEmpty()) {
                                                                                    sensor.setSecretKey(incar.getSecretKey());
                                                                                } else {
                                                                                    sensor.setSecretKey("YOUR_SENSOR_KEY_");
                                                                                }
                                                                            } else {
                                                                                sensor.setSecretKey("0000000000000000");
                                                                            }
                                                                        }
                                                                    }

                                                                    if (object.has("signalPlus") && !object.isNull("signalPlus")) {
                                                                        sensor.setSignalPlus(object.getBoolean("signalPlus"));
                                                                    } else {
                                                                        sensor.setSignalPlus(false);
                                                                    }

                                                                    // The wheel label for this sensor's tire position is
                                                                    // the key for both the alert lookup and the in-car's
                                                                    // position-to-bda map.
                                                                    String pos = Sensor.getTirePositionLabel(sensor.getTirePosition());
                                                                    if (!sensor.getIsSpare()) {
                                                                        if (alertList.containsKey(pos)) {
                                                                            // Alert values were stored as Integer, so the cast
                                                                            // unboxes them; a wheel without an alert entry
                                                                            // defaults to 4.
                                                                            sensor.setAlertType((int) alertList.get(pos));
                                                                        } else {
                                                                            sensor.setAlertType(4);
                                                                        }
                                                                        // Keyed by wheel label, so two sensors reporting the
                                                                        // same position keep only the later bda.
                                                                        sensors.put(pos, bda);
                                                                    } else {
                                                                        sensor.setName(object.getString("name"));

                                                                        // Spares look up their alert by bda, matching the
                                                                        // keys copied from hasAlert.spareTires, and default
                                                                        // to 4.
                                                                        if (alertList.containsKey(bda)) {
                                                                            sensor.setAlertType((int) alertList.get(bda));
                                                                        } else {
                                                                            sensor.setAlertType(4);
                                                                        }
                                                                        spareTires.add(bda);
                                                                    }

                                                                    // The sensor is queued before its item map is built,
                                                                    // so the queued Sensor and the item carry the same
                                                                    // values.
                                                                    CacheMemoryHelper.storeSensorMigratePost(sensor);

                                                                    Map<String, Object> item = new HashMap<>();
                                                                    item.put("bda", bda);
                                                                    item.put("airpair", sensor.getAirpair());
                                                                    item.put("tireId", sensor.getTireId());
                                                                    item.put("tirePosition", sensor.getTirePosition());
                                                                    item.put("firmware", sensor.getFirmware());
                                                                    item.put("hardware", sensor.getHardware());
                                                                    item.put("pressure", pressure);
                                                                    item.put("temperature", temperature);
                                                                    item.put("battery", battery);
                                                                    item.put("createdTimestamp", sensor.getCreatedTimestamp());
                                                                    item.put("lastSeenTimestamp", lastSeen);
                                                                    item.put("type", sensor.getType());
                                                                    item.put("mode", sensor.getMode());
                                                                    item.put("status", sensor.getStatus());
                                                                    item.put("alertType", sensor.getAlertType());
                                                                    item.put("isSpare", sensor.getIsSpare());
                                                                    item.put("signalPlus", sensor.isSignalPlus());
                                                                    item.put("isRotating", sensor.getIsRotating());
                                                                    item.put("secretKey", sensor.getSecretKey());

                                                                    if (!sensor.getIsSpare()) {
                                                                        item.put("position", pos);
                                                                    } else {
                                                                        item.put("position", "ST");
                                                                        item.put("name", sensor.getName());
                                                                    }

                                                                    inCarSensors.add(item);
                                                                    Log.e("MigrationHelper", "postHubMigrationLogin: end sensor " + bda);

                                                                } else {
                                                                    Log.e("MigrationHelper", "postHubMigrationLogin: sensor exist");
                                                                }
                                                            } else {
                                                                Log.e("MigrationHelper", "postHubMigrationLogin: sensor invalid");
                                                            }
                                                        }

                                                        // Replaces the empty collections set earlier, but
                                                        // only when the sensor array was non-empty; a
                                                        // non-empty array whose sensors were all skipped
                                                        // still leaves empty collections.
                                                        incar.setSensors(sensors);
                                                        incar.setInCarSensors(inCarSensors);
                                                        incar.setSpareTires(spareTires);
                                                    }
                                                }

                                                Log.e("MigrationHelper", "postHubMigrationLogin: onResponse: end get sensors");
                                                // The in-car is queued after its sensors and
                                                // services, and only when it was not already known
                                                // locally.
                                                CacheMemoryHelper.storeInCarMigratePost(incar);
                                                Log.e("MigrationHelper", "postHubMigrationLogin: " + incar.getAirpair() + " end");
                                            } else {
                                                Log.e("MigrationHelper", "postHubMigrationLogin: incar exist");
                                            }
                                        }

                                    } else {
                                        Log.e("MigrationHelper", "postHubMigrationLogin: no incars");
                                    }
                                } else {
                                    Log.e("MigrationHelper", "postHubMigrationLogin: no incars");
                                }

                                // Called once after every vehicle has been handled, including when
                                // the reply carried no vehicle list or an empty one.
                                callback.onSuccess();
                            }
                        } else {
                            // A reply with success false gives onFailure and leaves the hub flag
                            // untouched, since it is only raised on the success path.
                            callback.onFailure();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e("MigrationHelper", "postHubMigrationLogin On Catch Error, message: " + ex.getMessage());
                        // Undoes the partial import: queued migrate posts are cleared and the
                        // per-email flag is removed, so a later successful reply parses everything
                        // again.
                        CacheMemoryHelper.clearMigratePost();
                        FoboApplication.instance.removePreference(UserPrefs.getEmail() + "_IS_MIGRATED_HUB");
                        callback.onFailure();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("MigrationHelper", "postHubMigrationLogin: onErrorResponse: ");
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        int responseCode = response.statusCode;
                        try {
                            String responseJSON = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            Log.e("MigrationHelper", "postHubMigrationLogin: onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + responseJSON);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Every error response ends in onFailure; the decoded body is only logged and
                    // never inspected.
                    callback.onFailure();
                }
            });
        } catch (Exception ex) {
            // Covers exceptions raised while building the payload or sending, including a release
            // string that cannot be parsed.
            ex.printStackTrace();
            Log.e("MigrationHelper", "postHubMigrationLogin: Exception e " + ex.getMessage());
            callback.onFailure();
        }
    }

    /**
     * Tells the older service that the account was migrated, posting the same email as both from
     * and to. Only a done field equal to migration done gives success; an err field equal to Email
     * Not Found, other texts, a missing field and network errors all go to errorCallback with a
     * message describing which case occurred.
     */
    public static void postMigratedStatus(Context context, String email, SuccessCallback callback, ErrorCallback errorCallback) {

        JSONObject object = new JSONObject();
        try {
            object.put("from", email);
            object.put("to", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike migrateFromInternet, this call goes through sendPost with the caller's context
        // and the older service's address.
        ApiClient.sendPost(
                context,
                getMigrationUrl() + "/tireMigrated",
                object,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        parseResponse(response);
                    }

                    public void parseResponse(JSONObject response) {
                        // A null reply invokes neither callback, leaving the caller waiting.
                        if (response != null) {
                            try {
                                Log.e("MigrationHelper", "postMigratedStatus: return = " + response.toString());
                                // getString throws when done is absent, so a reply that carries
                                // only err is reported as the JSONException message rather than
                                // reaching the Email Not Found branch.
                                if (response.getString("done").equals("migration done")) {
                                    Log.e("MigrationHelper", "postMigratedStatus: migration done");
                                    callback.onSuccess();
                                } else {
                                    // Reached only when done exists but holds some other text; err
                                    // must then also be present, or the read throws into the
                                    // catch.
                                    if (response.getString("err").equals("Email Not Found")) {
                                        Log.e("MigrationHelper", "postMigratedStatus: migration not done due to email not found");
                                        errorCallback.onError("err: Email Not Found");
                                    } else {
                                        Log.e("MigrationHelper", "postMigratedStatus: unknown response");
                                        errorCallback.onError("unknown response");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("MigrationHelper", "postMigratedStatus: JSONException: ");
                                errorCallback.onError("JSONException: ");
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("MigrationHelper", "postMigratedStatus: onErrorResponse: " + error.getMessage());
                        NetworkResponse response = error.networkResponse;
                        // With an HTTP response the decoded body is passed to errorCallback;
                        // without one, only Volley's message is, which may be null.
                        if (response != null) {
                            int responseCode = response.statusCode;
                            try {
                                // The body is decoded with the charset from the response headers,
                                // defaulting to UTF-8, and a decoding failure is reported with the
                                // exception's message instead.
                                String responseJSON = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                Log.e("MigrationHelper", "postMigratedStatus: onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + responseJSON);
                                errorCallback.onError("onErrorResponse: " + responseJSON);
                            } catch (Exception e) {
                                e.printStackTrace();
                                errorCallback.onError("onErrorResponse: " + e.getMessage());
                            }
                        } else {
                            errorCallback.onError("onErrorResponse: " + error.getMessage());
                        }
                    }
                }
        );
    }
}
