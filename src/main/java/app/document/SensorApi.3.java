package app.document;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import java.util.HashMap;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;

import app.text.CharsetUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that post in-car, sensor and share records as JSON to FoboApplication.hubUrl. The
 * APP_TOKEN preference goes in the query string, and every outcome comes back through a callback
 * rather than a return value.
 */
public abstract class SensorApi {
    private static DocumentListener documentListener;
    private static final String[] tirePositions = new String[]{"FR", "RR", "RL", "FL"};
    private static final String[] tireTypes = new String[]{"FT", "RT"};

    private static boolean enabled = true;
    public static String lastError = "";
    public static String lastError2 = "";
    public static boolean busy = false;


    /**
     * Creates (isNew) or updates the in-car record on the hub. On success it stores the returned
     * key, updates the in-car list, cache and BLE saved flag, then reports through callback.
     */
    public static void saveInCarDocument(final InCar inCar, final boolean isNew, final InCarSaveListener callback) {
        Log.e("DocumentHelper", "saveInCarDocument " + inCar.getAirpair());

        // A missing token preference yields an empty token, and the request is still built and
        // sent with it.
        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        final String endpoint = FoboApplication.hubUrl + "/v1/tire?token=" + APP_TOKEN;

        boolean bError = false;
        String url = endpoint;
        // An update needs the existing key. Without one, bError skips the request and the caller
        // gets generic_error2 straight away.
        if (!isNew) {
            if (inCar.getKey() == null || inCar.getKey().isEmpty()) {
                Log.e("DocumentHelper", "saveInCarDocument: error missing key for existing incar");
                bError = true;
            } else {
                url += "&key=" + inCar.getKey();
            }
        }

        // the token is masked in the log
        Log.e("DocumentHelper", "saveInCarDocument: url = " + url.replace("token=" + APP_TOKEN, "token=***"));
        if (!bError) {
            try {
                JSONObject postDataParams = new JSONObject();

                // "action" 1 and "version" are sent only for updates. A create posts the record
                // without them.
                if (!isNew) {
                    postDataParams.put("action", 1);
                    postDataParams.put("version", inCar.getVersion());
                }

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

                // details
                JSONObject details = new JSONObject();
                details.put("vehicleMake", inCar.getVehicleMake());
                details.put("vehicleModel", inCar.getVehicleModel());
                details.put("vehicleYear", inCar.getVehicleYear());
                postDataParams.put("details", details);

                // pressureSettings
                if (inCar.getPressureSettings() != null && inCar.getPressureSettings().size() > 0) {
                    JSONObject pressureSettings = new JSONObject();
                    for (int i = 0; i < tireTypes.length; i++) {
                        final String cTire = tireTypes[i];
                        // Once pressureSettings is non-empty, both "FT" and "RT" must be present
                        // as maps. A missing one makes setting null, the get below throws, and the
                        // outer catch reports generic_error2 without sending anything.
                        Map<String, Object> setting = (Map<String, Object>) inCar.getPressureSettings().get(cTire);

                        JSONObject pressureSetting = new JSONObject();
                        pressureSetting.put("max", setting.get("max"));
                        pressureSetting.put("maxL2", setting.get("maxL2"));
                        pressureSetting.put("maxL3", setting.get("maxL3"));
                        pressureSetting.put("min", setting.get("min"));
                        pressureSetting.put("minL2", setting.get("minL2"));
                        pressureSetting.put("minL3", setting.get("minL3"));
                        pressureSetting.put("rec", setting.get("rec"));
                        pressureSettings.put(cTire, pressureSetting);
                    }

                    if (inCar.getPressureSettings().containsKey("spareTires")) {
                        // Spare tires are keyed by their own names in the same object as FT and
                        // RT. A spare named "FT" or "RT" would replace that entry, because
                        // JSONObject.put overwrites.
                        Map<String, Map<String, Object>> spareTireSettings = (Map<String, Map<String, Object>>) inCar.getPressureSettings().get("spareTires");
                        for (Map.Entry<String, Map<String, Object>> oEntry : spareTireSettings.entrySet()) {
                            final String cSpareTyre = oEntry.getKey();
                            final Map<String, Object> setting = oEntry.getValue();

                            JSONObject pressureSetting = new JSONObject();
                            pressureSetting.put("max", setting.get("max"));
                            pressureSetting.put("maxL2", setting.get("maxL2"));
                            pressureSetting.put("maxL3", setting.get("maxL3"));
                            pressureSetting.put("min", setting.get("min"));
                            pressureSetting.put("minL2", setting.get("minL2"));
                            pressureSetting.put("minL3", setting.get("minL3"));
                            pressureSetting.put("rec", setting.get("rec"));
                            pressureSettings.put(cSpareTyre, pressureSetting);
                        }
                    }

                    postDataParams.put("pressureSettings", pressureSettings);
                } else {
                    // An empty object is sent instead of leaving the field out when there are no
                    // settings.
                    postDataParams.put("pressureSettings", new JSONObject());
                }


                // offRoadSettings
                if (inCar.getOffRoadSettings() != null && inCar.getOffRoadSettings().size() > 0) {
                    JSONObject offRoadSettings = new JSONObject();
                    for (int i = 0; i < tireTypes.length; i++) {
                        final String cTire = tireTypes[i];
                        // Same rule as pressureSettings: both "FT" and "RT" must exist once
                        // offRoadSettings is non-empty. Unlike pressureSettings, spare tires are
                        // not copied here.
                        Map<String, Object> setting = (Map<String, Object>) inCar.getOffRoadSettings().get(cTire);

                        JSONObject offSetting = new JSONObject();
                        offSetting.put("max", setting.get("max"));
                        offSetting.put("maxL2", setting.get("maxL2"));
                        offSetting.put("maxL3", setting.get("maxL3"));
                        offSetting.put("min", setting.get("min"));
                        offSetting.put("minL2", setting.get("minL2"));
                        offSetting.put("minL3", setting.get("minL3"));
                        offSetting.put("rec", setting.get("rec"));
                        offRoadSettings.put(cTire, offSetting);
                    }
                    postDataParams.put("offRoadSettings", offRoadSettings);
                } else {
                    postDataParams.put("offRoadSettings", new JSONObject());
                }

                // sensors
                if (isNew && inCar.getInCarSensors() != null && inCar.getInCarSensors().size() > 0) {
                    JSONArray sensors = new JSONArray();
                    for (Map<String, Object> inCarSensor : inCar.getInCarSensors()) {
                        JSONObject sensor = new JSONObject();
                        sensor.put("bda", inCarSensor.get("bda"));

                        // tyre and position
                        sensor.put("tireId", inCarSensor.get("tireId"));
                        sensor.put("tirePosition", inCarSensor.get("tirePosition"));
                        sensor.put("position", inCarSensor.get("position"));


                        // pressure / battery / temperature
                        sensor.put("pressure", inCarSensor.get("pressure"));
                        sensor.put("battery", inCarSensor.get("battery"));
                        sensor.put("temperature", inCarSensor.get("temperature"));

                        // time
                        sensor.put("lastSeenTimestamp", inCarSensor.get("lastSeenTimestamp"));

                        // others
                        sensor.put("isSpare", inCarSensor.get("isSpare"));
                        sensor.put("airpair", inCarSensor.get("airpair"));
                        sensor.put("secretKey", inCarSensor.get("secretKey"));

                        sensors.put(sensor);
                    }

                    postDataParams.put("sensors", sensors);
                }

                Log.e("DocumentHelper", "saveInCarDocument: postDataParams = " + postDataParams);

                RequestHelper.prepareWithContext(FoboApplication.instance.getCurrentActivity());

                RequestHelper.sendPost(
                        FoboApplication.instance.getApplicationContext(),
                        url,
                        postDataParams,
                        new Response.Listener() {

                            @Override
                            public void onResponse(Object response) {
                                handleResponse((JSONObject) response);
                            }

                            public void handleResponse(JSONObject responseJSON) {
                                try {

                                    Log.e("DocumentHelper", "saveInCarDocument: onResponse: " + responseJSON.toString());
                                    // getBoolean throws when "success" is absent. The catch then
                                    // reports generic_error2.
                                    boolean success = responseJSON.getBoolean("success");

                                    if (success) {
                                        // The new key is read from the response field "secret". If
                                        // it is missing, getString throws and the caller gets
                                        // generic_error2, even though the server reported success.
                                        final String key = responseJSON.getString("secret");
                                        // The key is set before the in-car list and cache are
                                        // updated, so both hold the key returned by the server.
                                        inCar.setKey(key);
                                        InCar.putInCarList(inCar.getAirpair(), inCar);

                                        CacheMemoryHelper.storeInCar(inCar);

                                        BleUtils.setInCarSaved(inCar.getBda(), true);

                                        // Only on update: every sensor listed in
                                        // inCar.getSensors() has its alert type recomputed. Only
                                        // those whose result differs are updated, cached and
                                        // reposted.
                                        if (!isNew) {
                                            if (inCar.getSensors() != null && inCar.getSensors().size() > 0) {
                                                for (String sensorBda : inCar.getSensors().values()) {
                                                    final Sensor sensor = Sensor.getInstance(sensorBda);
                                                    final int sensorAlert = sensor.getAlertType();
                                                    final int checkSensorAlert = Sensor.checkAlertType(sensor);

                                                    if (checkSensorAlert != sensorAlert) {
                                                        Log.e("DocumentHelper", "saveInCarDocument: after success, sensor " + sensor.getBda() + " new sensorAlert " + checkSensorAlert + " vs " + sensorAlert);
                                                        sensor.setAlertType(checkSensorAlert);
                                                        // lastSeenTimestamp is posted as "lastSeen", so the
                                                        // reposted sensor carries a value exactly one higher
                                                        // than before. For example, 1000 becomes 1001.
                                                        sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() + 1);
                                                        CacheMemoryHelper.storeSensor(sensor);

                                                        // The repost's result never reaches the in-car
                                                        // callback. Error and no-connection outcomes queue
                                                        // the sensor through storeSensorRepost, while
                                                        // success and unauthorized do nothing.
                                                        saveSensorDocument(sensor, false, new ResultCallback() {
                                                            @Override
                                                            public void onSuccess() {

                                                            }

                                                            @Override
                                                            public void onError(String message) {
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
                                        }

                                        Log.e("DocumentHelper", "saveInCarDocument: success save incar " + inCar.getAirpair() + " " + inCar.getKey());
                                        // Success is reported as onProgress with the airpair, not
                                        // through a dedicated success method.
                                        callback.onProgress(inCar.getAirpair());
                                    } else {
                                        Log.e("DocumentHelper", "saveInCarDocument: save incar failed");
                                        if (responseJSON.has("message")) {
                                            String message = responseJSON.getString("message");
                                            callback.onError(message);
                                        } else {
                                            String message = FoboApplication.instance.getString(R.string.validation_generic_error2);
                                            callback.onError(message);
                                        }
                                    }

                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "saveInCarDocument: Exception e " + e.getMessage());
                                    e.printStackTrace();

                                    String message = FoboApplication.instance.getString(R.string.validation_generic_error2);
                                    callback.onError(message);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // Without error.n the request is reported as
                                // onNoInternetConnection. With it, the status code and body decide
                                // the outcome: 403 gives onRetry, 5xx gives generic_error, a body
                                // "message" is passed on as is, and anything else gives
                                // generic_error2.
                                if (error.n != null) {

                                    int ResponseCode = error.n.statusCode;

                                    try {
                                        // The error body is decoded with the charset from the
                                        // response headers, falling back to utf-8.
                                        String responseError = new String(error.n.data, CharsetUtils.parseCharset(error.n.headers, "utf-8"));

                                        Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + ResponseCode + ", JSON = " + responseError);
                                        // The error body must parse as JSON before the status is
                                        // checked. A 403 or 5xx with a non-JSON body lands in the
                                        // catch below and is reported as generic_error2 through
                                        // onError.
                                        JSONObject responseJSON = new JSONObject(responseError);

                                        if (ResponseCode == 403) { // auth failed
                                            callback.onRetry();
                                        } else if (ResponseCode >= 500 && ResponseCode <= 599) {
                                            String message = FoboApplication.instance.getString(R.string.validation_generic_error);
                                            callback.onError(message);
                                        } else if (responseJSON.has("message")) {
                                            final String message = responseJSON.getString("message");
                                            // This is a case-insensitive substring match on the
                                            // server message. The in-car list is refreshed, and
                                            // the same message is still passed to onError.
                                            if (message.toLowerCase().contains("user cannot proceed this function")) {
                                                // user no longer has permission to change this incar, pull new list
                                                getInCarList(null);
                                            }

                                            callback.onError(message);
                                        } else {
                                            String message = FoboApplication.instance.getString(R.string.validation_generic_error2);
                                            callback.onError(message);
                                        }
                                    } catch (Exception e) {
                                        Log.e("DocumentHelper", "saveInCarDocument: onErrorResponse: Exception e " + e.getMessage());
                                        e.printStackTrace();

                                        String message = FoboApplication.instance.getString(R.string.validation_generic_error2);
                                        callback.onError(message);
                                    }

                                } else {
                                    Log.e("DocumentHelper", "saveInCarDocument: onErrorResponse:");
                                    callback.onNoInternetConnection();
                                }

                            }
                        }
                );

            } catch (Exception e) {
                Log.e("DocumentHelper", "saveInCarDocument: Exception e " + e.getMessage());
                e.printStackTrace();

                String message = FoboApplication.instance.getString(R.string.validation_generic_error2);
                callback.onError(message);
            }

        } else {
            Log.e("DocumentHelper", "saveInCarDocument: bError");
            String message = FoboApplication.instance.getString(R.string.validation_generic_error2);
            callback.onError(message);
        }
    }

    /**
     * Creates or updates one sensor record, keyed by the sensor's key in the URL. On success it
     * caches the sensor and marks it saved.
     */
    public static void saveSensorDocument(final Sensor sensor, final boolean isNew, final ResultCallback callback) {
        Log.e("DocumentHelper", "saveSensorDocument " + sensor.getBda());

        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        final String url = FoboApplication.hubUrl + "/v1/tire/sensor?token=" + APP_TOKEN + "&key=" + sensor.getKey();

        // the token is masked in the log
        Log.e("DocumentHelper", "saveSensorDocument: url = " + url.replace("token=" + APP_TOKEN, "token=***"));

        // Both the key and the BDA must be non-empty. Otherwise the caller gets generic_error2 and
        // no request is sent.
        if ((sensor.getKey() == null || sensor.getKey().isEmpty()) || (sensor.getBda() == null || sensor.getBda().isEmpty())) {
            String message = FoboApplication.instance.getString(R.string.validation_generic_error2);
            callback.onError(message);
            return;
        }

        try {
            JSONObject postDataParams = new JSONObject();

            // "_id" and "version" identify an existing record, so they are posted only for
            // updates. A create receives its id in the response instead.
            if (!isNew) {
                postDataParams.put("_id", sensor.getId());
                postDataParams.put("version", sensor.getVersion());
            }

            // basic
            postDataParams.put("key", sensor.getKey());
            postDataParams.put("sensorBda", sensor.getBda());
            postDataParams.put("airpair", sensor.getAirpair());
            postDataParams.put("tireId", sensor.getTireId());

            // position
            postDataParams.put("tirePosition", sensor.getTirePosition());
            // The label is derived from tirePosition, so both values are sent together and stay
            // consistent.
            postDataParams.put("position", Sensor.getTirePositionLabel(sensor.getTirePosition()));
            postDataParams.put("type", sensor.getType());

            // status
            postDataParams.put("lastSeen", sensor.getLastSeenTimestamp());
            postDataParams.put("isRotating", sensor.getIsRotating());
            postDataParams.put("isSpare", sensor.getIsSpare());
            postDataParams.put("pressure", sensor.getPressure());
            postDataParams.put("battery", sensor.getBattery());
            postDataParams.put("temperature", sensor.getTemperature());
            postDataParams.put("alertType", sensor.getAlertType());
            postDataParams.put("secretKey", sensor.getSecretKey());
            postDataParams.put("status", sensor.getStatus());
            postDataParams.put("firmware", sensor.getFirmware());
            postDataParams.put("hardware", sensor.getHardware());
            postDataParams.put("owner", sensor.getOwner());
            postDataParams.put("mode", sensor.getMode());
            postDataParams.put("signalPlus", sensor.isSignalPlus());

            // spare tire
            if (sensor.getIsSpare()) {
                // "name" is posted only for spare sensors.
                postDataParams.put("name", sensor.getName());
            }

            Log.e("DocumentHelper", "saveSensorDocument: postDataParams = " + postDataParams);

            RequestHelper.prepareWithContext(FoboApplication.instance.getCurrentActivity());

            RequestHelper.sendPost(
                    FoboApplication.instance.getApplicationContext(),
                    url,
                    postDataParams,
                    new Response.Listener() {

                        @Override
                        public void onResponse(Object response) {
                            handleResponse((JSONObject) response);
                        }

                        public void handleResponse(JSONObject responseJSON) {
                            try {

                                Log.e("DocumentHelper", "saveSensorDocument: onResponse: " + responseJSON.toString());
                                boolean success = responseJSON.getBoolean("success");
                                // The server message is logged even when success is true.
                                if (responseJSON.has("message")) {
                                    Log.e("DocumentHelper", "saveSensorDocument: success save sensor message: " + responseJSON.getString("message"));
                                }

                                if (success) {
                                    Log.e("DocumentHelper", "saveSensorDocument: success save sensor " + sensor.getBda());

                                    // store the sensor ID returned for a new sensor
                                    if (isNew) {
                                        final String id = responseJSON.getString("sensor_id");
                                        sensor.setId(id);
                                    }

                                    // store sensor
                                    CacheMemoryHelper.storeSensor(sensor);
                                    Sensor.putSensorList(sensor.getBda(), sensor);

                                    BleUtils.setSensorSaved(sensor.getBda(), true);

                                    // notify callback
                                    callback.onSuccess();
                                } else {
                                    Log.e("DocumentHelper", "saveSensorDocument: save sensor failed");
                                    if (responseJSON.has("message")) {

                                        String message = responseJSON.getString("message");
                                        callback.onError(message);
                                    } else {
                                        String message = FoboApplication.instance.getString(R.string.validation_generic_error2);
                                        callback.onError(message);
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                String message = FoboApplication.instance.getString(R.string.validation_generic_error2);
                                callback.onError(message);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("DocumentHelper", "saveSensorDocument: onErrorResponse: ");

                            if (error.n != null) {

                                int ResponseCode = error.n.statusCode;

                                try {
                                    String responseError = new String(error.n.data, CharsetUtils.parseCharset(error.n.headers, "utf-8"));
                                    Log.e("DocumentHelper", "saveSensorDocument: onErrorResponse: ResponseCode = " + ResponseCode + ", JSON = " + responseError);
                                    JSONObject responseJSON = new JSONObject(responseError);

                                    // For sensors a 403 maps to onUnauthorized, where the in-car
                                    // save maps it to onRetry.
                                    if (ResponseCode == 403) { // auth failed
                                        callback.onUnauthorized();
                                    } else if (ResponseCode >= 500 && ResponseCode <= 599) {
                                        String message = FoboApplication.instance.getString(R.string.validation_generic_error);
                                        callback.onError(message);
                                    } else if (responseJSON.has("message")) {
                                        final String message = responseJSON.getString("message");
                                        // Case-insensitive substring match. The in-car list is
                                        // refreshed, and the message is still reported through
                                        // onError.
                                        if (message.toLowerCase().contains("car no longer exist")) {
                                            // incar no longer exists, get the latest in-car list
                                            getInCarList(null);
                                        }

                                        callback.onError(message);
                                    } else {
                                        String message = FoboApplication.instance.getString(R.string.validation_generic_error2);
                                        callback.onError(message);

                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "saveSensorDocument: onErrorResponse: Exception e " + e.getMessage());

                                    e.printStackTrace();
                                    String message = FoboApplication.instance.getString(R.string.validation_generic_error2);
                                    callback.onError(message);
                                }

                            } else {
                                callback.onNoInternetConnection();
                            }

                        }
                    }
            );

        } catch (
                Exception e) {
            e.printStackTrace();
            callback.onError(FoboApplication.instance.getString(R.string.validation_generic_error2));
        }

    }

    /**
     * Posts a share change for the in-car identified by key. isAdd selects action 1, otherwise
     * action 2.
     */
    public static void saveShare(final String key, final String email, final boolean isAdd, final MapResultCallback callback) {
        Log.e("DocumentHelper", "saveSharee " + email + " @ " + key + ", isAdd = " + isAdd);

        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        final String url = FoboApplication.hubUrl + "/v1/fobo-share?token=" + APP_TOKEN;

        // the token is masked in the log
        Log.e("DocumentHelper", "saveSharee: url = " + url.replace("token=" + APP_TOKEN, "token=***"));

        try {
            JSONObject postDataParams = new JSONObject();

            // Adding sends only the key and action 1, without the email. Removal sends action 2
            // together with the email.
            if (isAdd) {
                postDataParams.put("key", key);
                postDataParams.put("action", 1);
            } else {
                postDataParams.put("key", key);
                postDataParams.put("action", 2);
                postDataParams.put("email", email);
            }

            Log.e("DocumentHelper", "saveSharee: postDataParams = " + postDataParams);

            RequestHelper.prepareWithContext(FoboApplication.instance.getCurrentActivity());

            RequestHelper.sendPost(
                    FoboApplication.instance.getApplicationContext(),
                    url,
                    postDataParams,
                    new Response.Listener() {

                        @Override
                        public void onResponse(Object response) {
                            handleResponse((JSONObject) response);
                        }

                        public void handleResponse(JSONObject responseJSON) {
                            try {

                                Log.e("DocumentHelper", "saveSharee: " + responseJSON.toString());
                                boolean success = responseJSON.getBoolean("success");

                                if (success) {
                                    Log.e("DocumentHelper", "saveSharee: success " + email);

                                    // A successful response must carry both "name" and "airpair".
                                    // If either is missing, the caller gets generic_error2 instead
                                    // of onDataLoaded.
                                    final String name = responseJSON.getString("name");
                                    final String airpair = responseJSON.getString("airpair");
                                    final Map<String, Object> resultMap = new HashMap<>();
                                    resultMap.put("name", name);
                                    resultMap.put("airpair", airpair);

                                    callback.onDataLoaded(resultMap);
                                } else {
                                    Log.e("DocumentHelper", "saveSharee: failed");
                                    if (responseJSON.has("message")) {

                                        String message = responseJSON.getString("message");
                                        callback.onError(message);
                                    } else {
                                        String message = FoboApplication.instance.getString(R.string.validation_generic_error2);
                                        callback.onError(message);
                                    }
                                }

                            } catch (Exception e) {
                                Log.e("DocumentHelper", "saveSharee: Exception e " + e.getMessage());

                                e.printStackTrace();
                                String message = FoboApplication.instance.getString(R.string.validation_generic_error2);
                                callback.onError(message);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            if (error.n != null) {

                                int ResponseCode = error.n.statusCode;

                                try {
                                    String responseError = new String(error.n.data, CharsetUtils.parseCharset(error.n.headers, "utf-8"));

                                    Log.e("DocumentHelper", "saveSharee: onErrorResponse: ResponseCode = " + ResponseCode + ", JSON = " + responseError);
                                    JSONObject responseJSON = new JSONObject(responseError);

                                    // For shares a 403 maps to onCancel.
                                    if (ResponseCode == 403) { // auth failed
                                        callback.onCancel();

                                    } else if (ResponseCode >= 500 && ResponseCode <= 599) {
                                        String message = FoboApplication.instance.getString(R.string.validation_generic_error);
                                        callback.onError(message);
                                    } else if (responseJSON.has("message")) {
                                        final String message = responseJSON.getString("message");
                                        callback.onError(message);
                                    } else {
                                        String message = FoboApplication.instance.getString(R.string.validation_generic_error2);
                                        callback.onError(message);

                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "saveSharee: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                    String message = FoboApplication.instance.getString(R.string.validation_generic_error2);
                                    callback.onError(message);
                                }

                            } else {
                                callback.onNoInternetConnection();
                            }

                        }
                    }
            );

        } catch (Exception e) {
            Log.e("DocumentHelper", "saveSharee: Exception e " + e.getMessage());
            e.printStackTrace();
            callback.onError(FoboApplication.instance.getString(R.string.validation_generic_error2));
        }

    }

    /**
     * Outcomes of saveInCarDocument. onProgress means the in-car was saved, and onRetry follows a
     * 403 whose body was JSON.
     */
    public interface InCarSaveListener {
        public void onProgress(String airpair);
        public void onRetry();
        public void onNoInternetConnection();
        public void onError(String message);
    }

    /**
     * Outcomes of saveSensorDocument. onUnauthorized follows a 403 whose body was JSON.
     */
    public interface ResultCallback {
        public void onSuccess();
        public void onError(String message);
        public void onUnauthorized();
        public void onNoInternetConnection();
    }

    /**
     * Outcomes of saveShare. onDataLoaded receives "name" and "airpair", and onCancel follows a
     * 403 whose body was JSON.
     */
    public interface MapResultCallback {
        public void onDataLoaded(final Map<String, Object> resultMap);
        public void onError(String message);
        public void onCancel();
        public void onNoInternetConnection();
    }
}
