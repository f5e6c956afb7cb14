package helpers;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.retry.HttpResponseData;
import util.CharsetUtils;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.Service;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that rebuild in-car and sensor records from preferences, load them from the
 * server, and post service records. All server calls put the APP_TOKEN preference in the query
 * string.
 */
public abstract class SensorApi {
    private static final String[] tirePositions = new String[]{"FR", "RR", "RL", "FL"};
    private static final String[] tireTypes = new String[]{"FT", "RT"};
    private static final String[] profileTypes = new String[]{"personal", "share"};

    private static boolean enabled = true;

    public static String lastError = "";
    public static String lastError2 = "";
    public static boolean repostInProgress = false;
    public static boolean inCarSynced = false;
    private static PreferenceUpdateListener listener;
    public static boolean loading = false;

    /**
     * Rebuilds the in-memory in-car and sensor maps from the two stored in-car lists. Both maps
     * are emptied first, so nothing from an earlier load survives even when storage holds nothing.
     */
    public static void initReadFromLocalMemory() {
        Log.e("DocumentHelper", "initReadFromLocalMemory: ");

        // clear all memory
        InCar.setIncarList(new HashMap<>());
        Sensor.setSensorList(new HashMap<>());

        // Get all in car from local memory
        HashMap<String, InCar> incarList = new HashMap<>();
        HashMap<String, Sensor> sensorList = new HashMap<>();

        String incars = FoboApplication.instance.getStringPreference("INCAR_LIST_LOCAL_MEMORY", "");
        String incars1 = FoboApplication.instance.getStringPreference("INCAR_MIGRATE_POST", "");
        // Both preference values are comma-separated id lists, and the merged result is split the
        // same way below.
        String combined = PendingRecords.mergeLists(incars, incars1);

        if (!combined.isEmpty()) {
            List<String> string_array = Arrays.asList(combined.split(","));

            for (int i = 0; i < string_array.size(); i++) {
                // Skips empty entries, such as the one a trailing comma or ",," leaves after
                // split.
                if (!string_array.get(i).equals("")) {
                    InCar inCar = PendingRecords.getInCar(string_array.get(i));
                    if (inCar != null) {
                        incarList.put(string_array.get(i), inCar);

                        if (inCar.getSensors() != null && !inCar.getSensors().isEmpty()) {
                            // Get all Sensor from local memory
                            List<String> sensorToRefresh = new ArrayList<>();
                            // Values of the in-car sensor map are the ids looked up in the two
                            // pending stores.
                            for (String sensorId : inCar.getSensors().values()) {
                                Sensor sensor = PendingRecords.getSensor(sensorId);
                                Sensor sensorRepost = PendingRecords.getSensorRepost(sensorId);
                                // A repost copy wins if there is no stored copy or if its
                                // lastSeenTimestamp is later. On a tie the stored copy is kept.
                                // For example, repost 1700 against stored 1700 keeps the stored
                                // one.
                                if (sensorRepost != null) {
                                    sensorToRefresh.add(sensorId);

                                    // Is more updated
                                    if (sensor == null || sensorRepost.getLastSeenTimestamp() > sensor.getLastSeenTimestamp()) {
                                        sensorList.put(sensorId, sensorRepost);
                                    } else {
                                        sensorList.put(sensorId, sensor);
                                    }

                                    // Skips the plain-sensor branch so the same id is not added to
                                    // sensorToRefresh twice.
                                    continue;
                                }
                                if (sensor != null) {
                                    sensorToRefresh.add(sensorId);
                                    sensorList.put(sensorId, sensor);
                                }
                            }

                            // Runs once per in-car, each time with only that car's sensor ids, not
                            // the full list.
                            BluetoothHelper.updateSensorList(sensorToRefresh, true);
                            BluetoothHelper.refresh();
                        }
                    }
                }
            }

            // incarList exists in local memory
            if (incarList.size() > 0) {
                InCar.setIncarList(incarList);
            }

            // sensorList exists in local memory
            if (sensorList.size() > 0) {
                Sensor.setSensorList(sensorList);
            }
        }
    }

    /**
     * Fetches the in-car list with its sensors and reports through the callback. Exactly one of
     * onLoaded or onError is called on every path, including an empty token, which sends no
     * request.
     */
    public static void loadInCarList(InCarListCallback callback) {
        Log.e("DocumentHelper", "getWidgetInCarList ");

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String baseUrl = FoboApplication.hubUrl + "/v1/tire/list";
        String url = baseUrl + "?token=" + token;
        // Logs baseUrl rather than url, so the token does not appear in the log.
        Log.e("DocumentHelper", "getWidgetInCarList: url = " + baseUrl);

        if (!token.isEmpty()) {
            try {
                JSONObject postDataParams = new JSONObject();
                RequestHelper.prepareWithContext(FoboApplication.instance.getCurrentActivity());
                RequestHelper.sendGet(FoboApplication.instance.getApplicationContext(), url, postDataParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Any JSONException inside falls to the catch below and ends in
                                // onError, so one bad record drops the whole list. object.get
                                // throws on a missing key, and getJSONArray throws if either the
                                // personal or the share array is absent.
                                try {
                                    boolean success = response.getBoolean("success");
                                    if (success) {
                                        Log.e("DocumentHelper", "getWidgetInCarList: success");

                                        ArrayList<InCar> incarList = new ArrayList<>();
                                        HashMap<String, Object> data = new HashMap<>();
                                        JSONObject jsonObject = response.getJSONObject("result");

                                        // List all in-cars in each profile type (personal, share)
                                        for (int i = 0; i < profileTypes.length; i++) {
                                            String profileType = profileTypes[i];
                                            JSONArray list = jsonObject.getJSONArray(profileType);

                                            for (int j = 0; j < list.length(); j++) {
                                                JSONObject object = list.getJSONObject(j);
                                                String st = ValueConverter.asNonNullString(object.get("s_n"));
                                                String incart = ValueConverter.asNonNullString(object.get("incarType"));

                                                // FTLite in-cars are left out of the result
                                                // entirely, sensors included.
                                                if (incart.equals("FTLite")) {
                                                    continue;
                                                }

                                                InCar inCar = InCar.getInstance(st);
                                                inCar.setProfileType(profileType.toLowerCase());
                                                inCar.setAirpair(st);
                                                inCar.setSecretKey(ValueConverter.asNonNullString(object.get("secretKey")));
                                                inCar.setKey(ValueConverter.asNonNullString(object.get("secret")));
                                                inCar.setId(ValueConverter.asNonNullString(object.get("_id")));
                                                inCar.setName(ValueConverter.asNonNullString(object.get("name")));
                                                inCar.setOwner(ValueConverter.asNonNullString(object.get("owner")));
                                                inCar.setLastSync(ValueConverter.asNonNullString(object.get("last_sync")));
                                                inCar.setLastScanned(ValueConverter.asLong(object.get("lastScanned")));
                                                inCar.setLastSeenTimestamp(ValueConverter.asLong(object.get("lastSeenTimestamp")));
                                                inCar.setCreatedTimestamp(ValueConverter.asLong(object.get("createdTimestamp")));
                                                inCar.setCurrentMileage(ValueConverter.asInt(object.get("currentMileage")));
                                                inCar.setFactoryMileage(ValueConverter.asInt(object.get("factoryMileage")));
                                                inCar.setTotalMileage(ValueConverter.asInt(object.get("totalMileage")));
                                                inCar.setFirmware(ValueConverter.asNonNullString(object.get("firmware")));
                                                inCar.setHardware(ValueConverter.asNonNullString(object.get("hardware")));
                                                inCar.setBda(ValueConverter.asString(object.get("bda")));
                                                inCar.setMode(ValueConverter.asInt(object.get("mode")));
                                                inCar.setSensitivity(ValueConverter.asInt(object.get("sensitivity")));
                                                inCar.setVersion(ValueConverter.asInt(object.get("version")));
                                                inCar.setIsPending(ValueConverter.asBoolean(object.get("isPending"), false));
                                                inCar.setShowTotal(ValueConverter.asBoolean(object.get("showTotal"), false));
                                                inCar.setIncarType(ValueConverter.asNonNullString(object.get("incarType")));
                                                inCar.setMileageAlert(ValueConverter.asInt(object.get("mileageAlert")));
                                                inCar.setBattery(ValueConverter.asInt(object.get("battery")));
                                                inCar.setShareeLink(ValueConverter.asNonNullString(object.get("invitation_key")));
                                                // Only entries from the share array are marked as
                                                // sharee.
                                                inCar.setIsSharee(profileType.equals("share"));

                                                // isNull is also true for a missing key, so the
                                                // alert defaults to on whether the field is null or
                                                // absent.
                                                if (object.isNull("getZeroAlert")) {
                                                    inCar.setGetZeroAlert(true);
                                                } else {
                                                    inCar.setGetZeroAlert(ValueConverter.asBoolean(object.get("getZeroAlert"), true));
                                                }

                                                // Reset first so an in-car with a null or empty
                                                // sensor array ends with an empty map, not one from
                                                // an earlier load.
                                                inCar.setSensors(new HashMap<>());
                                                if (!object.isNull("sensor")) {
                                                    if (object.getJSONArray("sensor").length() > 0) {

                                                        HashMap<String, String> sensors = new HashMap<>();

                                                        JSONArray sensorArray = object.getJSONArray("sensor");
                                                        for (int k = 0; k < sensorArray.length(); k++) {
                                                            JSONObject sObject = sensorArray.getJSONObject(k);

                                                            String sBda = ValueConverter.asString(sObject.get("bda"));
                                                            Sensor sensor = Sensor.getInstance(sBda);
                                                            sensor.setId(ValueConverter.asNonNullString(sObject.get("_id")));
                                                            sensor.setKey(ValueConverter.asNonNullString(sObject.get("secret")));
                                                            sensor.setVersion(ValueConverter.asInt(sObject.get("version")));
                                                            sensor.setBda(sBda);
                                                            // Links the sensor by the serial number s_n, the
                                                            // same value used as airpair, not by the record _id.
                                                            sensor.setIncarId(st);
                                                            sensor.setTireId(ValueConverter.asInt(sObject.get("tireId")));
                                                            sensor.setTirePosition(ValueConverter.asInt(sObject.get("tirePosition")));
                                                            sensor.setCreatedTimestamp(ValueConverter.asLong(sObject.get("createdTimestamp")));
                                                            int pressure = ValueConverter.asInt(sObject.get("lastPressure"));
                                                            // Readings from 0 to 30 inclusive are stored as 0.
                                                            // For example, 25 becomes 0, while 31 and negative
                                                            // values pass through unchanged.
                                                            if (pressure <= 30 && pressure >= 0) {
                                                                pressure = 0;
                                                            }
                                                            sensor.setLastSeenTimestamp(ValueConverter.asLong(sObject.get("lastSeenTimestamp")));
                                                            sensor.setPressure(pressure);
                                                            sensor.setBattery(ValueConverter.asInt(sObject.get("battery")));
                                                            sensor.setTemperature(ValueConverter.asInt(sObject.get("lastTemperature")));
                                                            sensor.setAlertType(ValueConverter.asInt(sObject.get("alertType")));
                                                            sensor.setStatus(ValueConverter.asInt(sObject.get("status")));
                                                            sensor.setIsRotating(ValueConverter.asInt(sObject.get("isRotating")));
                                                            sensor.setIsSpare(ValueConverter.asBoolean(sObject.get("isSpare"), false));
                                                            sensor.setType(ValueConverter.asNonNullString(sObject.get("type")));
                                                            sensor.setOwner(ValueConverter.asNonNullString(sObject.get("owner")));
                                                            sensor.setLastSync(ValueConverter.asNonNullString(sObject.get("last_sync")));
                                                            sensor.setSecretKey(ValueConverter.asNonNullString(sObject.get("secretKey")));

                                                            // firmware and hardware are the only sensor fields
                                                            // allowed to be missing. Any other absent key throws
                                                            // and fails the whole load.
                                                            if (sObject.has("firmware"))
                                                                sensor.setFirmware(ValueConverter.asNonNullString(sObject.get("firmware")));
                                                            else
                                                                sensor.setFirmware("");

                                                            if (sObject.has("hardware"))
                                                                sensor.setHardware(ValueConverter.asNonNullString(sObject.get("hardware")));
                                                            else
                                                                sensor.setHardware("");

                                                            // Keyed by position label, so two sensors that map
                                                            // to the same label leave only the later one in the
                                                            // map.
                                                            sensors.put(Sensor.getTirePositionLabel(sensor.getTirePosition()), sBda);
                                                            Log.e("DocumentHelper", "onResponse: end sensor " + sBda);
                                                        }

                                                        inCar.setSensors(sensors);
                                                    }
                                                }

                                                Log.e("DocumentHelper", "getWidgetInCarList: " + inCar.getAirpair() + " end");
                                                incarList.add(inCar);
                                            }

                                        }

                                        callback.onLoaded(incarList);
                                    } else {
                                        Log.e("DocumentHelper", "getWidgetInCarList: failed");
                                        // getString throws if message is absent, and the catch
                                        // then calls onError instead, so onError still runs once.
                                        String message = response.getString("message");
                                        if (message != null && !message.isEmpty() && !message.equals("")) {
                                            Log.e("DocumentHelper", "getWidgetInCarList: message = " + message);
                                        }
                                        callback.onError();
                                    }
                                } catch (Exception e) {

                                    Log.e("DocumentHelper", "getWidgetInCarList: e " + e.getMessage());
                                    e.printStackTrace();
                                    callback.onError();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Any HTTP failure ends in onError. The status and body are only
                                // logged, and a body that fails to decode still reaches onError.
                                HttpResponseData networkResponse = error.n;
                                if (networkResponse != null) {
                                    int statusCode = networkResponse.statusCode;

                                    try {
                                        String json = new String(networkResponse.data, CharsetUtils.parseCharset(networkResponse.headers, "utf-8"));
                                        Log.e("DocumentHelper", "getWidgetInCarList: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + json);

                                    } catch (Exception e) {
                                        Log.e("DocumentHelper", "getWidgetInCarList: onErrorResponse: e " + e.getMessage());
                                        e.printStackTrace();
                                    }
                                    callback.onError();
                                } else {
                                    Log.e("DocumentHelper", "getWidgetInCarList: onErrorResponse: error " + error.getMessage() + ", " + error.getLocalizedMessage());
                                    callback.onError();
                                }
                            }
                        },
                        null);

            } catch (Exception e) {
                Log.e("DocumentHelper", "getWidgetInCarList: e " + e.getMessage());
                e.printStackTrace();
                callback.onError();
            }
        } else {
            Log.e("DocumentHelper", "getWidgetInCarList: empty token");
            callback.onError();
        }
    }

    /**
     * Posts one service record. The callback gets exactly one of onSuccess, onUnauthorized,
     * onError2 or onNoInternetConnection.
     */
    public static void insertService(Service service, ResultCallback callback) {
        Log.e("DocumentHelper", "insertService " + service.getItem());
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");

        String baseUrl = FoboApplication.hubUrl + "/v1/insert_service";
        String url = baseUrl + "?token=" + token;
        Log.e("DocumentHelper", "Url " + baseUrl);

        //POST DATA
        JSONObject postDataParams = new JSONObject();

        try {
            postDataParams.put("incar", service.getInCarId());
            postDataParams.put("next", service.getNextService());
            postDataParams.put("previous", service.getLastService());
            postDataParams.put("item", service.getItem());
            postDataParams.put("description", service.getDescription());
            postDataParams.put("alert_receive", service.isAlertService());
            postDataParams.put("alert_before", service.getAlertBefore());
            postDataParams.put("project", 1);

            Log.e("DocumentHelper", "insertService: postDataParams = " + postDataParams);

            RequestHelper.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            RequestHelper.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                boolean mainSuccess = response.getBoolean("success");
                                if (mainSuccess) {
                                    // getString throws if message is missing. The catch then
                                    // reports onError2 with the generic message, even though
                                    // success was true.
                                    String message = response.getString("message");
                                    Log.e("DocumentHelper", "insertService Success: " + message);
                                    callback.onSuccess();
                                } else {
                                    String errorMsg = "";
                                    if (response.has("message")) {
                                        errorMsg = response.getString("message");
                                    } else {
                                        // Generic error text, used whenever the server supplies no
                                        // message or the response cannot be read.
                                        errorMsg = FoboApplication.instance.getString(2131886951);
                                    }

                                    callback.onError2(errorMsg);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("DocumentHelper", "insertService On Catch Error, message: " + e.getMessage());


                                String errorMsg = FoboApplication.instance.getString(2131886951);
                                callback.onError2(errorMsg);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Without a network response, the failure is reported as no
                            // connection.
                            HttpResponseData networkResponse = error.n;
                            if (networkResponse != null) {
                                int statusCode = networkResponse.statusCode;
                                try {
                                    String json = new String(networkResponse.data, CharsetUtils.parseCharset(networkResponse.headers, "utf-8"));
                                    Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + json);
                                    // The body must parse as JSON before the status is checked. A
                                    // non-JSON body, even with a 403, goes to the catch and gets
                                    // the generic message rather than onUnauthorized.
                                    JSONObject obj = new JSONObject(json);

                                    if (statusCode == 403) {
                                        callback.onUnauthorized();
                                    } else if (statusCode >= 500 && statusCode <= 599) {
                                        String errorMsg = FoboApplication.instance.getString(2131886950);
                                        callback.onError2(errorMsg);
                                    } else {
                                        String errorMsg;
                                        if (obj.has("message")) {
                                            errorMsg = obj.getString("message");
                                        } else {
                                            errorMsg = FoboApplication.instance.getString(2131886951);
                                        }
                                        callback.onError2(errorMsg);
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "saveInCarDocument: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                    String errorMsg = FoboApplication.instance.getString(2131886951);
                                    callback.onError2(errorMsg);
                                }
                            } else {
                                callback.onNoInternetConnection();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError2(FoboApplication.instance.getString(2131886951));
        }
    }

    /**
     * Outcome of insertService. Exactly one method is called per request.
     */
    public interface ResultCallback {
        void onSuccess();

        void onUnauthorized();

        void onError2(String errorMsg);

        void onNoInternetConnection();
    }

    /**
     * Outcome of loadInCarList. onLoaded may receive an empty list when both profile arrays are
     * empty or hold only FTLite entries.
     */
    public interface InCarListCallback {
        void onLoaded(ArrayList<InCar> inCars);

        void onError();

    }
}
