package app.document;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.CharsetUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.widgets.ChangeVehicleWidgetActivity;
import my.com.valletra.fobotire2.widgets.TireWidgetProvider;
import org.json.JSONObject;

/**
 * Static helpers that push in-car and sensor records to the hub and retry failed posts. All state
 * is static and shared, so at most one repost chain runs at a time.
 */
public abstract class DocumentHelper {
    private static PreferenceUpdateListener listener;
    private static final String[] tirePositions = { "FR", "RR", "RL", "FL" };
    private static final String[] tireTypes = { "FT", "RT" };
    private static boolean enabled = true;
    /**
     * Holds the airpair of the record being reposted. While it is non-empty, retryMileagePosts and
     * retryInCarPosts return at once. Both retries share this one guard.
     */
    public static String lastError = "";
    public static String lastError2 = "";
    /**
     * Every completion path shown here resets this to false together with lastError.
     */
    public static boolean repostInProgress = false;
    public static boolean loading = false;

    public interface ResultCallback {
        void onError2(String message);

        void onUnauthorized();

        void onNoInternetConnection();

        void onSuccess();
    }

    public interface MileageCallback {
        void onError8(String message);

        void onCancel();

        void onNoInternetConnection();

        void onSuccess();
    }

    /**
     * Compares the previous in-car id list with the current one. Ids that appear only in the
     * previous list have their sensors, notifications, widget binding, profile image and cached
     * records removed. An empty current list means every previous id is removed. The previous list
     * is then dropped, so each snapshot is processed once. checkRepostData runs either way.
     */
    public static void clearUnusedCache() {
        Log.e("DocumentHelper", "removeExtraDataFromCacheMemory: start remove none use data from memory");
        String mapListMemory = FoboApplication.instance.getStringPreference("INCAR_LIST_LOCAL_MEMORY", "");
        List<String> incarListMemory = new ArrayList<>();

        // String.split on "" returns one empty element. Without this check the list would hold ""
        // instead of staying empty. Arrays.asList gives a fixed-size list; it is only read through
        // contains.
        if (!mapListMemory.equals("")) {
            incarListMemory = Arrays.asList(mapListMemory.split(","));
        }

        String mapListMemoryPrev = FoboApplication.instance.getStringPreference("PREVIOUS_INCAR_LIST_LOCAL_MEMORY", "");
        if (!mapListMemoryPrev.equals("")) {
            for (String id: mapListMemoryPrev.split(",")) {
                if (!incarListMemory.contains(id)) {
                    String sensorListMemory = FoboApplication.instance.getStringPreference("PREVIOUS_SENSOR_LIST_LOCAL_MEMORY" + id, "");

                    if (!sensorListMemory.equals("")) {
                        String[] mapData = sensorListMemory.split(",");
                        List<String> list = new ArrayList<>();

                        // Each sensor is removed from cache, database and notifications one by
                        // one. The collected ids then go to BleUtils in a single call, followed by
                        // one refresh.
                        for (String str : mapData) {
                            CacheMemoryHelper.removeSensorRecords(str);
                            Sensor.deleteSensor(str);
                            list.add(str);
                            NotificationHelper.removeNotification(str);
                        }

                        BleUtils.removeSensors(list, false);
                        BleUtils.refreshSensors();
                    }

                    String widgetId = FoboApplication.instance.getStringPreference("WIDGET_INCAR_ID", "");
                    // The widget is showing a vehicle that no longer exists, so it is flagged as
                    // released and redrawn. The update result is set on the current activity, so
                    // one must be in the foreground here.
                    if (widgetId.equals(id)) {
                        FoboApplication.instance.putBooleanPreference("WIDGET_INCAR_RELEASE", true);

                        // Release widget
                        ChangeVehicleWidgetActivity.appWidgetManager = AppWidgetManager.getInstance(FoboApplication.instance.getApplicationContext());
                        TireWidgetProvider.updateAppWidget2(FoboApplication.instance.getApplicationContext(), ChangeVehicleWidgetActivity.appWidgetManager, TireWidgetProvider.widgetId);
                        Intent resultValue = new Intent();
                        resultValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { TireWidgetProvider.widgetId });
                        resultValue.putExtra("EXIT", false);
                        FoboApplication.instance.getCurrentActivity().setResult(Activity.RESULT_OK, resultValue);
                    }

                    String image_url = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + id, "");
                    if (!image_url.equals("")) {
                        FoboApplication.instance.removePreference("PROFILE_IMAGE_URL" + id);
                    }

                    String image_name = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + id, "");
                    if (!image_name.equals("")) {
                        // The image file is named after the stored value with ".png" appended,
                        // inside the app's external files dir. The preference is removed even when
                        // the file does not exist.
                        File f = new File(FoboApplication.instance.getExternalFilesDir(null), image_name + ".png");
                        if (f.exists())
                            f.delete();
                        FoboApplication.instance.removePreference("PROFILE_IMAGE" + id);
                    }

                    FoboApplication.instance.removePreference("PREVIOUS_SENSOR_LIST_LOCAL_MEMORY" + id);
                    CacheMemoryHelper.removeInCarRecords(id);
                    InCar.deleteInCar(id);
                }
            }
            FoboApplication.instance.removePreference("PREVIOUS_INCAR_LIST_LOCAL_MEMORY");
        }

        checkRepostData();
    }

    /**
     * sensor2 is the sensor being replaced: its key addresses the request and its BDA goes in
     * "sensor". sensor1 supplies the new BDA and all readings. Each path ends in exactly one
     * callback.
     */
    public static void replaceSensor(Sensor sensor1, Sensor sensor2, ResultCallback callback) {
        Log.e("DocumentHelper", "replaceSensorDocument " + sensor2.getBda() + " with new " + sensor1.getBda());
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/tire/replace?token=" + token + "&key=" + sensor2.getKey();

        // Same URL with the token masked, so it can be logged.
        Log.e("DocumentHelper", "replaceSensorDocument: url = " + FoboApplication.hubUrl + "/v1/tire/replace?token=***&key=" + sensor2.getKey());

        // This check runs after the URL is built but before any request. A missing key or BDA
        // reports the generic error and sends nothing.
        if (sensor2.getKey() == null || sensor2.getKey().isEmpty() ||
                sensor2.getBda() == null || sensor2.getBda().isEmpty() ||
                sensor1.getBda() == null || sensor1.getBda().isEmpty()) {
            callback.onError2(FoboApplication.instance.getString(R.string.err_occurr));
            return;
        }

        try {
            JSONObject postDataParams = new JSONObject();

            postDataParams.put("sensor", sensor2.getBda());
            postDataParams.put("replaceSensor", sensor1.getBda());
            postDataParams.put("battery", sensor1.getBattery());
            postDataParams.put("temperature", sensor1.getTemperature());
            postDataParams.put("pressure", sensor1.getPressure());
            postDataParams.put("alertType", sensor1.getAlertType());
            postDataParams.put("lastSeen", sensor1.getLastSeenTimestamp());
            postDataParams.put("firmware", sensor1.getFirmware());
            postDataParams.put("hardware", sensor1.getHardware());

            Log.e("DocumentHelper", "replaceSensorDocument: postDataParams = " + postDataParams);

            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<Object>() {
                @Override
                public void onResponse(Object result) {
                    handleResponse((JSONObject) result);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        // If "success" is missing, getBoolean throws and the catch reports the
                        // generic error.
                        boolean success = response.getBoolean("success");

                        if (response.has("message")) {
                            Log.e("DocumentHelper", "replaceSensorDocument: success replace sensor message: " + response.getString("message"));
                        }

                        if (success) {
                            Log.e("DocumentHelper", "replaceSensorDocument: success replace sensor " + sensor1.getBda());
                            callback.onSuccess();
                        } else {
                            Log.e("DocumentHelper", "replaceSensorDocument: replace sensor failed");
                            String message;

                            if (response.has("message")) {
                                message = response.getString("message");
                                callback.onError2(message);
                            } else {
                                message = FoboApplication.instance.getString(R.string.err_occurr);
                                callback.onError2(message);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        String message = FoboApplication.instance.getString(R.string.err_occurr);
                        callback.onError2(message);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String message;

                    // With no value here the failure is reported as no connection, whatever the
                    // status.
                    if (error.n != null) {
                        int responseCode = error.n.statusCode;
                        try {
                            String jsonError = new String(error.n.data, CharsetUtils.parseCharset(error.n.headers, "utf-8"));
                            Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + jsonError);
                            // The body is parsed before the status is checked. A non-JSON body on
                            // any status therefore lands in the catch with the generic message,
                            // even for 403 or 5xx.
                            JSONObject object = new JSONObject(jsonError);

                            // 403 maps to onUnauthorized. 500–599 maps to the server error string.
                            // Any other status shows the server's "message" if present, else the
                            // generic error.
                            if (responseCode == 403) {
                                callback.onUnauthorized();
                            }
                            else if (responseCode >= 500 && responseCode <= 599) {
                                message = FoboApplication.instance.getString(R.string.err_server);
                                callback.onError2(message);
                            }
                            else {
                                if (object.has("message")) {
                                    message = object.getString("message");
                                    callback.onError2(message);
                                }
                                else {
                                    message = FoboApplication.instance.getString(R.string.err_occurr);
                                    callback.onError2(message);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("DocumentHelper", "saveInCarDocument: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                            message = FoboApplication.instance.getString(R.string.err_occurr);
                            callback.onError2(message);
                        }
                    } else {
                        callback.onNoInternetConnection();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            String message = FoboApplication.instance.getString(R.string.err_occurr);
            callback.onError2(message);
        }
    }

    /**
     * Walks the comma-separated failed-mileage list. Empty entries are skipped. Entries with no
     * cached record, or with a record older than the database, are dropped. The first remaining
     * entry is posted and the method returns, so there is one post per call. When nothing remains,
     * the flags are cleared and checkRepostData runs.
     */
    public static void retryMileagePosts() {
        String inCarFailedPostList = FoboApplication.instance.getStringPreference("INCAR_MILEAGE_FAILED_POST", "");

        if (inCarFailedPostList.equals("") || !lastError.equals("")) {
            return;
        }

        List<String> inCarFailedPostListAirpair = Arrays.asList(inCarFailedPostList.split(","));
        for (int i = 0; i < inCarFailedPostListAirpair.size(); i++) {
            if (inCarFailedPostListAirpair.get(i).equals("")) {
                continue;
            }

            InCar inCarMileage = CacheMemoryHelper.getInCarMileageRepost(inCarFailedPostListAirpair.get(i));

            if (inCarMileage == null) {
                CacheMemoryHelper.removeInCarMileageRepost(inCarFailedPostListAirpair.get(i));
                continue;
            }

            InCar db_value = InCar.getInstance(inCarMileage.getAirpair());
            // Either field being older drops the entry. Example: cached version 3 against database
            // version 4 is dropped. Equal versions with a cached lastSeen of 200 against 150 are
            // posted.
            if (inCarMileage.getVersion() < db_value.getVersion() || inCarMileage.getLastSeenTimestamp() < db_value.getLastSeenTimestamp()) {
                CacheMemoryHelper.removeInCarMileageRepost(inCarFailedPostListAirpair.get(i));
                continue;
            }

            // The guard at the top means this is always empty here. It records the airpair now
            // being posted.
            if (lastError.equals("")) {
                lastError = inCarFailedPostListAirpair.get(i);
            }
            postMileage(inCarMileage);
            return;
        }

        lastError = "";
        repostInProgress = false;
        checkRepostData();
    }

    /**
     * Mileage is stored as long but sent as int. Values above 2147483647 wrap; 3000000000 becomes
     * -1294967296.
     */
    public static void postMileage(
            InCar inCarMileageRepost
    ) {
        long factoryMileage = inCarMileageRepost.getFactoryMileage();
        long totalMileage = inCarMileageRepost.getTotalMileage();
        updateMileage(
                inCarMileageRepost,
                false,
                (int)inCarMileageRepost.getCurrentMileage(),
                (int)totalMileage,
                (int)factoryMileage,
                new MileageCallback() {
                    // On any failure the repost entry stays cached and is retried later. Only the
                    // flags are cleared, so the next retry can start.
                    @Override
                    public void onError8(String message) {
                        lastError = "";
                        repostInProgress = false;
                    }

                    @Override
                    public void onCancel() {
                        lastError = "";
                        repostInProgress = false;
                    }

                    @Override
                    public void onNoInternetConnection() {
                        lastError = "";
                        repostInProgress = false;
                    }

                    @Override
                    public void onSuccess() {
                        // Only success removes the entry. checkRepostData then continues the
                        // chain, and the in-car list is refreshed.
                        CacheMemoryHelper.removeInCarMileageRepost(inCarMileageRepost.getAirpair());

                        lastError = "";
                        repostInProgress = false;
                        checkRepostData();
                        getInCarList(null);
                    }
                }
        );
    }

    /**
     * Same one-per-call walk as retryMileagePosts, over INCAR_FAILED_POST and the in-car repost
     * cache.
     */
    public static void retryInCarPosts() {
        String inCarFailedPostList = FoboApplication.instance.getStringPreference("INCAR_FAILED_POST", "");

        if (inCarFailedPostList.equals("") || !lastError.equals("")) {
            return;
        }

        List<String> inCarFailedPostListAirpair = Arrays.asList(inCarFailedPostList.split(","));
        for (int i = 0; i < inCarFailedPostListAirpair.size(); i++) {
            if (inCarFailedPostListAirpair.get(i).equals("")) {
                continue;
            }

            InCar inCarRepost = CacheMemoryHelper.getInCarRepost(inCarFailedPostListAirpair.get(i));

            if (inCarRepost == null) {
                CacheMemoryHelper.removeInCarRepost(inCarFailedPostListAirpair.get(i));
                continue;
            }

            InCar db_value = InCar.getInstance(inCarRepost.getAirpair());
            if (inCarRepost.getVersion() < db_value.getVersion() || inCarRepost.getLastSeenTimestamp() < db_value.getLastSeenTimestamp()) {
                CacheMemoryHelper.removeInCarRepost(inCarFailedPostListAirpair.get(i));
                continue;
            }

            if (lastError.equals("")) {
                lastError = inCarFailedPostListAirpair.get(i);
            }
            repostInCar(inCarRepost);
            return;
        }

        lastError = "";
        repostInProgress = false;
        checkRepostData();
    }

    /**
     * Posts a full cached in-car record. Every path shown either clears lastError and
     * repostInProgress, or leaves them as they are for the cases noted below.
     */
    public static void repostInCar(
            InCar inCar
    ) {
        Log.e("DocumentHelper", "repostInCarRecord " + inCar.getAirpair());
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");

        // A record with no key cannot be addressed. It is dropped from the repost cache and the
        // chain continues.
        if (inCar.getKey() == null || inCar.getKey().isEmpty()) {
            lastError = "";
            repostInProgress = false;
            CacheMemoryHelper.removeInCarRepost(inCar.getAirpair());
            checkRepostData();
            return;
        }

        String url = FoboApplication.hubUrl + "/v1/tire?token=" + token + "&key=" + inCar.getKey();

        try {
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("action", 1);
            postDataParams.put("version", inCar.getVersion());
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

            // Both FT and RT must be present as maps. A missing one makes data.get throw; the
            // outer catch clears the flags and the entry stays cached.
            if (inCar.getPressureSettings() != null && inCar.getPressureSettings().size() > 0) {
                JSONObject temp = new JSONObject();

                for (int i = 0; i < tireTypes.length; i++) {
                    String position = tireTypes[i];
                    Map<String, Object> data = (Map<String, Object>) inCar.getPressureSettings().get(position);

                    JSONObject object = new JSONObject();
                    object.put("max", data.get("max"));
                    object.put("maxL2", data.get("maxL2"));
                    object.put("maxL3", data.get("maxL3"));
                    object.put("min", data.get("min"));
                    object.put("minL2", data.get("minL2"));
                    object.put("minL3", data.get("minL3"));
                    object.put("rec", data.get("rec"));

                    temp.put(position, object);
                }

                // Spare tires are written under their own keys, next to FT and RT.
                if (inCar.getPressureSettings().containsKey("spareTires")) {
                    Map<String, Object> data = (Map<String, Object>) inCar.getPressureSettings().get("spareTires");
                    for (Map.Entry<String, Object> tire : data.entrySet()) {
                        Map<String, Object> tireData = (Map<String, Object>)tire.getValue();

                        JSONObject object = new JSONObject();
                        object.put("max", tireData.get("max"));
                        object.put("maxL2", tireData.get("maxL2"));
                        object.put("maxL3", tireData.get("maxL3"));
                        object.put("min", tireData.get("min"));
                        object.put("minL2", tireData.get("minL2"));
                        object.put("minL3", tireData.get("minL3"));
                        object.put("rec", tireData.get("rec"));

                        temp.put(tire.getKey(), object);
                    }
                }

                postDataParams.put("pressureSettings", temp);
            } else {
                // An empty object is sent rather than omitting the key.
                postDataParams.put("pressureSettings", new JSONObject());
            }

            // Same shape as pressureSettings, but spare tires are not included here.
            if (inCar.getOffRoadSettings() != null && inCar.getOffRoadSettings().size() > 0) {
                JSONObject temp = new JSONObject();

                for (int i = 0; i < tireTypes.length; i++) {
                    String position = tireTypes[i];
                    Map<String, Object> data = (Map<String, Object>) inCar.getOffRoadSettings().get(position);

                    JSONObject object = new JSONObject();
                    object.put("max", data.get("max"));
                    object.put("maxL2", data.get("maxL2"));
                    object.put("maxL3", data.get("maxL3"));
                    object.put("min", data.get("min"));
                    object.put("minL2", data.get("minL2"));
                    object.put("minL3", data.get("minL3"));
                    object.put("rec", data.get("rec"));

                    temp.put(position, object);
                }

                postDataParams.put("offRoadSettings", temp);
            } else {
                postDataParams.put("offRoadSettings", new JSONObject());
            }

            // Log a copy with the secret key masked
            JSONObject loggedParams = new JSONObject(postDataParams.toString());
            loggedParams.put("secretKey", "***");
            Log.e("DocumentHelper", "repostInCarRecord: postDataParams = " + loggedParams);

            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<Object>() {
                @Override
                public void onResponse(Object result) {
                    handleResponse((JSONObject) result);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        Log.e("DocumentHelper", "repostInCarRecord: onResponse: " + response.toString());
                        boolean success = response.getBoolean("success");

                        if (success) {
                            Log.e("DocumentHelper", "repostInCarRecord: save incar success");

                            // Each linked sensor is re-saved only if its database copy is at least
                            // as recent as any cached repost copy. The alert type is recomputed
                            // first. Results of these saves are ignored.
                            if (inCar.getSensors() != null && inCar.getSensors().size() > 0) {
                                for (String sensorId : inCar.getSensors().values()) {
                                    Sensor db_sensor = Sensor.getInstance(sensorId);
                                    Sensor cache_sensor = CacheMemoryHelper.getSensorRepost(sensorId);

                                    if (db_sensor != null && (cache_sensor == null ||
                                            db_sensor.getLastSeenTimestamp() >= cache_sensor.getLastSeenTimestamp())) {
                                        int sensorAlertType = Sensor.checkAlertType(db_sensor);
                                        Log.e("DocumentHelper", "repostInCarRecord: after success, sensor " + db_sensor.getBda() + " new sensorAlert " + sensorAlertType + " vs " + db_sensor.getAlertType());
                                        db_sensor.setAlertType(sensorAlertType);
                                        CacheMemoryHelper.storeSensor(db_sensor);
                                        saveSensorDocument(
                                                db_sensor,
                                                false,
                                                new ResultCallback() {
                                                    @Override
                                                    public void onSuccess() {}

                                                    @Override
                                                    public void onError2(String message) {}

                                                    @Override
                                                    public void onNoInternetConnection() {}

                                                    @Override
                                                    public void onUnauthorized() {}
                                                }
                                        );
                                    }
                                }
                            }

                            // The in-car entry is removed only after its sensors have been
                            // handled.
                            CacheMemoryHelper.removeInCarRepost(inCar.getAirpair());

                            lastError = "";
                            repostInProgress = false;
                            checkRepostData();
                            getInCarList(null);
                        } else {
                            Log.e("DocumentHelper", "repostInCarRecord: save incar failed");

                            // If "message" is missing, getString throws and the catch clears the
                            // flags. An empty message returns with the flags unchanged.
                            String message = response.getString("message");
                            if (message == null || message.isEmpty() || message.equals("")) {
                                return;
                            }

                            Log.e("DocumentHelper", "repostInCarRecord: save incar message = " + message);

                            // Only these two messages change state. Any other failure message
                            // leaves the entry cached and the flags as they are.
                            if (message.toLowerCase().contains("server version is")) {
                                CacheMemoryHelper.removeInCarRepost(inCar.getAirpair());

                                lastError = "";
                                repostInProgress = false;
                                checkRepostData();
                            }

                            else if (message.toLowerCase().contains("user cannot proceed this function")) {
                                CacheMemoryHelper.removeInCarRepost(inCar.getAirpair());

                                lastError = "";
                                repostInProgress = false;
                                getInCarList(null);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("DocumentHelper", "repostInCarRecord: Exception e " + e.getMessage());

                        lastError = "";
                        repostInProgress = false;
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error.n != null) {
                        int responseCode = error.n.statusCode;
                        try {
                            String jsonError = new String(error.n.data, CharsetUtils.parseCharset(error.n.headers, "utf-8"));

                            Log.e("DocumentHelper", "repostInCarRecord: onErrorResponse: save incar ResponseCode = " + responseCode + ", JSON = " + jsonError);

                            // Flags are cleared before the body is inspected, so every outcome
                            // below leaves the guard open. Matching is case-insensitive on the raw
                            // body text, not on parsed JSON.
                            lastError = "";
                            repostInProgress = false;

                            if (jsonError.equals("")) {
                                return;
                            }

                            if (jsonError.toLowerCase().contains("server version is")) {
                                CacheMemoryHelper.removeInCarRepost(inCar.getAirpair());
                            }

                            else if (jsonError.toLowerCase().contains("user cannot proceed this function")) {
                                CacheMemoryHelper.removeInCarRepost(inCar.getAirpair());
                                getInCarList(null);
                            }
                        } catch (Exception e) {
                            lastError = "";
                            repostInProgress = false;

                            Log.e("DocumentHelper", "repostInCarRecord: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        // No response: the flags are cleared and the entry stays cached for a
                        // later retry.
                        lastError = "";
                        repostInProgress = false;
                    }
                }
            });
        } catch (Exception e) {
            Log.e("DocumentHelper", "repostInCarRecord: Exception e " + e.getMessage());

            lastError = "";
            repostInProgress = false;
            e.printStackTrace();
        }
    }

}
