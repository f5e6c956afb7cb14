package document;

import android.util.Log;

import com.android.volley.VolleyError;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import http.CharsetUtils;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Service;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SensorApi {

    private static boolean enabled = true;
    public static String lastError2 = "";
    /**
     * Single in-flight guard shared by the incar and service migration posts. It is set before a
     * post starts, and every response path of postMigrateInCarDocument clears it again. While it
     * is true, a new pass posts nothing.
     */
    public static boolean inCarSynced = false;
    public static boolean loading = false;
    private static final String[] tirePositions = {"FR", "RR", "RL", "FL"};
    /**
     * Keys expected in the pressure and off-road settings maps, in the order they are written to
     * the body.
     */
    private static final String[] tireTypes = {"FT", "RT"};
    public static String lastError = "";

    public interface InCarSaveListener
    {

        void onProgress(String message);
        void onError7(String errorMessage);
        void onNoInternetConnection();
        void onRetry();

    }
    public interface InCarListCallback {
        void onLoaded(ArrayList inCars);
        void onError();
    }
    public interface SimpleCallback {
        void onFailure();
    }

    public interface ResultCallback {
        void onSuccess();
        void onError2(String message);
        void onUnauthorized();
        void onNoInternetConnection();
    }

    public interface BooleanCallback {
        void onResult(boolean value);
        void onCancel();
        void onNoInternetConnection();
        void onFailure(String message);
    }

    public interface FirmwareDownloadListener {
        void onSuccess();
        void onError5(String message);
        void onNoInternetConnection();
    }

    public interface FirmwareListCallback {
        void onDataReceived(String batch, String batchName, String release, String version);
        void onFailure(String message);
        void onNoInternetConnection();
    }

    public interface ActionCallback {
        void onSuccess();
        void onFailure();
        void onCancel();
    }

    public interface DeactivateAccountListener {
        void onDeactivated(String message);
        void onError3(String message);
        void onAuthFailed();
        void onNoInternetConnection();
    }

    public interface AdvertisementListener {
        void onSuccess();
        void onFailure();
    }

    public interface PairCallback {
        void onPairReceived(String airpair, String incarType);
        void onFailure(String errorMessage);
        void onNoInternetConnection();
    }

    public interface OwnershipCallback {
        void onSuccess2(String airpair);
        void onError9(String errorMessage);
    }

    public interface MileageCallback {
        void onSuccess();
        void onError8(String errorMessage);
        void onCancel();
        void onNoInternetConnection();
    }

    public interface StatusCallback {
        void onSuccess();
        void onError6(String errorMessage);
        void onCancel();
        void onNoInternetConnection();
    }
    public interface AppVersionCallback {
        void onSuccess();
        void onError();
        void onFailure(String errorMessage);
        void onCancel();
        void onNoInternetConnection();
    }

    public interface MapResultCallback {
        void onDataLoaded(Map data);
        void onError4(String message);
        void onCancel();
        void onNoInternetConnection();
    }

    public interface FinishedCallback {
        void onFinished();
    }

    public interface DoneCallback {
        void onDone();
    }


    private static ActionCallback2 listener = null;
    public interface ActionCallback2 {
        void onComplete();
    }

    /**
     * Exactly one listener method is called per outcome. Non-success replies, parse errors, error
     * responses and no connection all map to onFailure, so the listener must be non-null.
     */
    public static void postAdvertisement(String token, boolean ad, final AdvertisementListener listener) {

        final String TAG = "DocumentHelper";

        String POST_URL = FoboApplication.adAuthUrl;

        Log.e(TAG, "Url " + POST_URL);

        Log.e(TAG, "postAdvertisement " + POST_URL);


        try {

            JSONObject postDataParams;

            postDataParams = new JSONObject();
            postDataParams.put("key", token);
            postDataParams.put("response", ad);
            postDataParams.put("email", UserPrefs.getEmail());

            Log.e(TAG, "postAdvertisement: postDataParams = " + postDataParams);

            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), POST_URL, postDataParams,
                    new com.android.volley.Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response)
                        {

                            try {

                                Log.e(TAG, "postAdvertisement: onResponse: " + response.toString());

                                // A reply without a boolean "success" throws into the catch below
                                // and is reported as a failure.
                                if(response.getBoolean("success")) {
                                    Log.e(TAG, "postAdvertisement: success");

                                    listener.onSuccess();

                                } else {

                                    Log.e(TAG, "postAdvertisement: not success");

                                    listener.onFailure();

                                }

                            } catch (Exception e)
                            {
                                Log.e(TAG, "postAdvertisement: Exception e " + e.getMessage());
                                listener.onFailure();
                            }

                        }
                    }, new com.android.volley.Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error)
                        {

                            // A null networkResponse means no HTTP reply arrived, for example no
                            // connection or a timeout.
                            if (error.networkResponse != null)
                            {

                                int statusCode = error.networkResponse.statusCode;
                                try {
                                    // Decodes the body with the charset from the response headers,
                                    // falling back to UTF-8.
                                    String json = new String(error.networkResponse.data, CharsetUtils.getCharset(error.networkResponse.headers, "utf-8"));
                                    Log.e(TAG, "postAdvertisement: onErrorRespons ResponseCode = " + statusCode + ", JSON = " + json);

                                    JSONObject response = new JSONObject(json);

                                    listener.onFailure();

                                } catch (Exception e) {

                                    Log.e(TAG, "postAdvertisement: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                    listener.onFailure();

                                }

                            } else {

                                Log.e(TAG, "postAdvertisement: onErrorResponse: no internet");
                                listener.onFailure();

                            }

                        }
                    });

        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "postAdvertisement: Exception e " + e.getMessage());
            listener.onFailure();
        }

    }

    /**
     * Works through the comma-separated airpair ids in "INCAR_MIGRATE_POST" in order.
     * Already-migrated incars have their services migrated, and the pass stops at the first
     * unmigrated one.
     */
    public static void postMigrateInCar() {
        // Convert the string to an array
        String inCarRecord = FoboApplication.instance.getStringPreference("INCAR_MIGRATE_POST", "");

        Log.e("DocumentHelper", "postMigrateInCar: inCarRecord = " + inCarRecord);

        if (!inCarRecord.equals("")) {

            // split drops trailing empty strings but keeps leading and middle ones. For example,
            // ",A,,B" gives ["", "A", "", "B"], which is why empty ids are skipped below. The list
            // is a local copy, so removals from the preference during the loop do not change it.
            List<String> items = Arrays.asList(inCarRecord.split(","));
            for (int i=0 ; i < items.size() ; i++) {
                if (!items.get(i).equals("")) {
                    InCar inCar = CacheMemoryHelper.getInCar(items.get(i));
                    if (inCar != null) {
                        if (!inCar.isMigrated()) {
                            if (InCar.getIncarList().containsKey(inCar.getAirpair())) {
                                InCar inCar2 = InCar.getInstance(inCar.getAirpair());
                                if (inCar2.getKey() != null ) {
                                    // Combined with the null check above, this requires a
                                    // non-empty key. An incar already in the live list with a key
                                    // takes that key instead of being posted again.
                                    if (inCar2.getKey() == null || !inCar2.getKey().isEmpty()) {
                                        // Store the migrated incar record
                                        inCar.setKey(inCar2.getKey());
                                        inCar.setMigrated(true);
                                        CacheMemoryHelper.storeInCarMigratePost(inCar);
                                        // Save the service migrate record
                                        postMigrateService(inCar.getAirpair());
                                        // Returns from the whole pass, so any ids after this one
                                        // wait for a later call to postMigrateInCar.
                                        return;
                                    }
                                }
                            }

                            // Save the incar migrate record
                            // Avoid duplicate processing
                            if (!inCarSynced) {
                                inCarSynced = true;
                                postMigrateInCarDocument(inCar);
                            }
                            // Stops at the first unmigrated incar even when the guard skipped the
                            // post, so only one incar is handled per pass.
                            break;
                        } else {
                            // Save the service migrate record
                            postMigrateService(inCar.getAirpair());
                        }
                    } else {
                        // Ids with no cached incar record are dropped from the pending list.
                        CacheMemoryHelper.removeInCarMigratePost(items.get(i));
                    }
                }
            }

        }

    }

    public static void postMigrateInCarDocument(InCar inCar) {
        Log.e("DocumentHelper", "postMigrateInCarDocument " + inCar.getKey());

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        // The token travels as a query parameter and is empty when none is stored. The log line
        // below prints the URL without it.
        String POST_URL = FoboApplication.hubUrl + "/v1/tire?token=" + token;

        Log.e("DocumentHelper", "postMigrateInCarDocument: url = " + FoboApplication.hubUrl + "/v1/tire");

        try {


            JSONObject postDataParams;
            postDataParams = new JSONObject();

                postDataParams.put("name", inCar.getName());
                postDataParams.put("getZeroAlert", inCar.isGetZeroAlert());
                postDataParams.put("airpair", inCar.getAirpair());
                postDataParams.put("battery", inCar.getBattery());
                postDataParams.put("bda", inCar.getBda());
                postDataParams.put("currentMileage", inCar.getCurrentMileage());
                postDataParams.put("factoryMileage", inCar.getFactoryMileage());
                postDataParams.put("firmware", inCar.getFirmware());
                postDataParams.put("hardware", inCar.getHardware());
                postDataParams.put("incarType", inCar.getIncarType());
                postDataParams.put("lastScanned", inCar.getLastScanned());
                postDataParams.put("createdTimestamp", inCar.getCreatedTimestamp());
                postDataParams.put("lastSeenTimestamp", inCar.getLastSeenTimestamp());
                postDataParams.put("secretKey", inCar.getSecretKey());
                postDataParams.put("sensitivity", inCar.getSensitivity());
                postDataParams.put("mode", inCar.getMode());
                postDataParams.put("owner", inCar.getOwner());
                postDataParams.put("isPending", inCar.getIsPending());
                postDataParams.put("mileageAlert", inCar.getMileageAlert());
                postDataParams.put("showTotal", inCar.isShowTotal());
                JSONObject details = new JSONObject();
                details.put("vehicleMake", inCar.getVehicleMake());
                details.put("vehicleModel", inCar.getVehicleModel());
                details.put("vehicleYear", inCar.getVehicleYear());
                postDataParams.put("details", details);
                // Null or empty settings still send an empty object, so "pressureSettings" is
                // always present in the body.
                if (inCar.getPressureSettings() != null && inCar.getPressureSettings().size() > 0) {
                    JSONObject pressureSettings = new JSONObject();
                    // When the map is non-empty, both "FT" and "RT" entries must be present. A
                    // missing one makes settings null, and the outer catch then clears the guard
                    // and calls checkMigratePost without posting.
                    for (int j = 0; j < tireTypes.length; j++) {
                        String tireType = tireTypes[j];
                        Map<String, Object> settings = inCar.getPressureSettings().get(tireType);
                        JSONObject pressure = new JSONObject();
                        pressure.put("max", settings.get("max"));
                        pressure.put("maxL2", settings.get("maxL2"));
                        pressure.put("maxL3", settings.get("maxL3"));
                        pressure.put("min", settings.get("min"));
                        pressure.put("minL2", settings.get("minL2"));
                        pressure.put("minL3", settings.get("minL3"));
                        pressure.put("rec", settings.get("rec"));
                        pressureSettings.put(tireType, pressure);
                    }
                    // Spare entries form a nested map of spare id to a settings map with the same
                    // seven keys. Each value must be a Map, otherwise the cast fails into the
                    // outer catch. Spare ids equal to "FT" or "RT" would replace those entries.
                    if (inCar.getPressureSettings().containsKey("spareTires")) {
                        Map<String, Object> tireSettings = inCar.getPressureSettings().get("spareTires");
                        Set<Map.Entry<String, Object>> entrySet = tireSettings.entrySet();
                        for (Map.Entry<String, Object> entry : entrySet) {
                            Map<String, Object> settings = (Map<String, Object>) entry.getValue();
                            JSONObject pressure = new JSONObject();
                            pressure.put("max", settings.get("max"));
                            pressure.put("maxL2", settings.get("maxL2"));
                            pressure.put("maxL3", settings.get("maxL3"));
                            pressure.put("min", settings.get("min"));
                            pressure.put("minL2", settings.get("minL2"));
                            pressure.put("minL3", settings.get("minL3"));
                            pressure.put("rec", settings.get("rec"));
                            pressureSettings.put(entry.getKey(), pressure);
                        }
                    }
                    postDataParams.put("pressureSettings", pressureSettings);
                } else {
                    JSONObject pressureSettings = new JSONObject();
                    postDataParams.put("pressureSettings", pressureSettings);
                }
                // Same rule as the pressure settings: both "FT" and "RT" are required, and null or
                // empty sends an empty object. Spare tires are not included here.
                if (inCar.getOffRoadSettings() != null && inCar.getOffRoadSettings().size() > 0) {
                    JSONObject offRoadSettings = new JSONObject();
                    for (int j = 0; j < tireTypes.length; j++) {
                        String tireType = tireTypes[j];
                        Map<String, Object> settings = inCar.getOffRoadSettings().get(tireType);
                        JSONObject pressure = new JSONObject();
                        pressure.put("max", settings.get("max"));
                        pressure.put("maxL2", settings.get("maxL2"));
                        pressure.put("maxL3", settings.get("maxL3"));
                        pressure.put("min", settings.get("min"));
                        pressure.put("minL2", settings.get("minL2"));
                        pressure.put("minL3", settings.get("minL3"));
                        pressure.put("rec", settings.get("rec"));
                        offRoadSettings.put(tireType, pressure);
                    }
                    postDataParams.put("offRoadSettings", offRoadSettings);
                } else {
                    JSONObject offRoadSettings = new JSONObject();
                    postDataParams.put("offRoadSettings", offRoadSettings);
                }

                JSONArray jsonSensors = new JSONArray();

                // The sensor list must be non-null. Each map's values are copied as they are, and
                // null values leave the key out of the JSON.
                for (Map<String, Object> s: inCar.getInCarSensors()) {

                    JSONObject sensor = new JSONObject();
                    sensor.put("bda", s.get("bda"));
                    sensor.put("airpair", s.get("airpair"));
                    sensor.put("tireId", s.get("tireId"));
                    sensor.put("tirePosition", s.get("tirePosition"));
                    sensor.put("position", s.get("position"));
                    sensor.put("firmware", s.get("firmware"));
                    sensor.put("hardware", s.get("hardware"));
                    sensor.put("pressure", s.get("pressure"));
                    sensor.put("temperature", s.get("temperature"));
                    sensor.put("battery", s.get("battery"));
                    sensor.put("createdTimestamp", s.get("createdTimestamp"));
                    sensor.put("lastSeenTimestamp", s.get("lastSeenTimestamp"));
                    sensor.put("type", s.get("type"));
                    sensor.put("mode", s.get("mode"));
                    sensor.put("status", s.get("status"));
                    sensor.put("alertType", s.get("alertType"));
                    sensor.put("isSpare", s.get("isSpare"));
                    sensor.put("signalPlus", s.get("signalPlus"));
                    sensor.put("isRotating", s.get("isRotating"));
                    sensor.put("secretKey", s.get("secretKey"));
                    // getBoolean throws if "isSpare" is absent, because a null value is never
                    // stored by put, or if it is not a boolean or "true"/"false". The outer catch
                    // then clears the guard and calls checkMigratePost. A sensor name is sent only
                    // for spares.
                    if (sensor.getBoolean("isSpare")) {
                        sensor.put("name", s.get("name"));
                    }
                    jsonSensors.put(sensor);

                }

                postDataParams.put("sensors", jsonSensors);

            Log.e("DocumentHelper", "postMigrateInCarDocument: postDataParams = " + postDataParams);

            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), POST_URL, postDataParams,
                    new com.android.volley.Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response)
                        {

                            try {

                                Log.e("DocumentHelper", "postMigrateInCarDocument: onResponse: " + response.toString());

                                if(response.getBoolean("success")) {
                                    Log.e("DocumentHelper", "postMigrateInCarDocument: success save incar " + inCar.getAirpair() + " " + inCar.getKey());

                                    // A success without "secret" throws into the catch. The guard
                                    // is then cleared and checkMigratePost runs, but the incar is
                                    // not marked migrated.
                                    String secretKey = response.getString("secret");
                                    inCar.setKey(secretKey);
                                    inCar.setMigrated(true);
                                    CacheMemoryHelper.storeInCarMigratePost(inCar);
                                    // Cleared before the list refresh so that a later pass can
                                    // start the next post.
                                    inCarSynced = false;
                                    InCar.putInCarList(inCar.getAirpair(), inCar);
                                    CacheMemoryHelper.storeInCar(inCar);
                                    BleUtils.setBdaActive(inCar.getBda(), true);
                                    getInCarList(null);

                                } else {

                                    Log.e("DocumentHelper", "postMigrateInCarDocument: save incar failed");
                                    inCarSynced = false;
                                    if (response.has("message")) {
                                        String message = response.getString("message");
                                        // Matched by substring on the server message. Only this
                                        // case removes the pending entry, and other failures leave
                                        // it for a later pass.
                                        if (message.contains("belong to other")) {

                                            // Remove migrate post
                                            CacheMemoryHelper.removeInCarMigratePost(inCar.getAirpair());
                                            checkMigratePost();

                                        }
                                    }

                                }

                            } catch (Exception e)
                            {
                                Log.e("DocumentHelper", "postMigrateInCarDocument: Exception e " + e.getMessage());
                                inCarSynced = false;
                                checkMigratePost();

                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {

                            Log.e("DocumentHelper", "postMigrateInCarDocument: onErrorResponse ");
                            // Cleared first so that every error path, including ones that throw,
                            // leaves the guard false.
                            inCarSynced = false;

                            // With no HTTP response, nothing else happens and the incar stays
                            // pending.
                            if (error.networkResponse != null)
                            {

                                int statusCode = error.networkResponse.statusCode;
                                try {
                                    String json = new String(error.networkResponse.data, CharsetUtils.getCharset(error.networkResponse.headers, "utf-8"));
                                    Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + json);

                                    JSONObject response = new JSONObject(json);
                                    if (response.has("message")) {
                                        String message = response.getString("message");
                                        if (message.contains("belong to other")) {
                                            // Remove migrate post
                                            CacheMemoryHelper.removeInCarMigratePost(inCar.getAirpair());
                                            checkMigratePost();
                                        }
                                    }

                                } catch (Exception e) {

                                    e.printStackTrace();

                                }

                            }

                        }
                    });

        } catch (Exception e)
        {
            e.printStackTrace();
            inCarSynced = false;
            checkMigratePost();

        }

    }

    /**
     * Scans "SERVICE_MIGRATE_POST" for services of the given incar. Each service is posted,
     * dropped as done, or left pending. Sharees are migrated only if none of these services stays
     * in play.
     */
    public static void postMigrateService(String inCarAirpair) {
        // Convert the string to an array
        String serviceRecord = FoboApplication.instance.getStringPreference("SERVICE_MIGRATE_POST", "");
        Log.e("DocumentHelper", "postMigrateService: serviceRecord = " + serviceRecord);
        boolean inCarExist = false;

        if (!serviceRecord.equals("")) {

            List<String> items = Arrays.asList(serviceRecord.split(","));
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).equals("")) {
                    Service service = CacheMemoryHelper.getServiceMigratePost(items.get(i));
                    if (service != null) {
                        if (service.getInCarId().equals(inCarAirpair)) {
                            boolean inCar1 = false;
                            boolean service1 = false;
                            if (InCar.getIncarList().containsKey(service.getInCarId())) {
                                InCar inCar = InCar.getInstance(service.getInCarId());
                                // A live incar without a key sets neither flag, so its services
                                // stay pending and sharee migration is held back.
                                if (inCar.getKey() == null || inCar.getKey().isEmpty()) {

                                } else {
                                    // Services already in the live list, keyed by record id as a
                                    // string, count as migrated and are dropped rather than
                                    // posted.
                                    if (!Service.getServiceList().containsKey(String.valueOf(service.getRecordId()))) {
                                        service1 = true;
                                    } else {
                                        inCar1 = true;
                                    }

                                }
                            } else {
                                // The incar is not live. Its services are dropped unless the incar
                                // itself is still listed as pending migration.
                                String inCarRecord = FoboApplication.instance.getStringPreference("INCAR_MIGRATE_POST", "");
                                if (inCarRecord.isEmpty() || !inCarRecord.contains(service.getInCarId())) {
                                    inCar1 = true;
                                }
                            }

                            // Any matching service that is posted or kept pending marks the incar
                            // as still in play.
                            if (!inCar1) {
                                inCarExist = true;
                            }

                            if (service1) {
                                if (!inCarSynced) {
                                    inCarSynced = true;
                                    migrateService(service);
                                }
                                // Only one service is posted per pass, and later services wait for
                                // a later call.
                                break;
                            } else if (inCar1) {
                                CacheMemoryHelper.removeServiceMigratePost(items.get(i));
                            }

                        }
                    } else {
                        CacheMemoryHelper.removeServiceMigratePost(items.get(i));
                    }
                }
            }
        }

        // Runs when nothing was found in the list, or when every matching service was dropped.
        if (!inCarExist) {
            migrateSharees(inCarAirpair);
        }

    }
}
