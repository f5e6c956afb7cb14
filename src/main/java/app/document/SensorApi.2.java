package app.document;

import android.util.Log;

import app.http.CharsetUtils;
import app.retry.HttpResponseData;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import java.util.Arrays;
import java.util.List;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import org.json.JSONObject;

/**
 * Static helpers that post sensor, ownership, rotation, app-version and country data to the hub
 * and report the outcome through callbacks. Every request carries APP_TOKEN as a query parameter,
 * and logged URLs replace the "token=<value>" part with "token=***".
 */
public abstract class SensorApi {

    // Callback for document operations
    public interface ResultCallback {
        /**
         * The onError2 text is either the server's "message" or a localized fallback string, so it
         * is never null.
         */
        void onSuccess();
        void onUnauthorized();
        void onError2(String error);
        /** Called when the request got no network response. */
        void onNoInternetConnection();
    }

    /**
     * Used by saveAppVersion. onError means no request was sent because the version was empty.
     * onCancel means a 403 reply. onFailure carries the server message or a localized fallback.
     */
    public interface AppVersionCallback {
        void onSuccess();
        void onCancel();
        void onError();
        void onFailure(String message);
        /** Called when the request got no network response. */
        void onNoInternetConnection();
    }

    // Callback for user country updates
    public interface StatusCallback {
        void onSuccess();
        void onCancel();
        void onError6(String message);
        /** Called when the request got no network response. */
        void onNoInternetConnection();
    }

    // ---- Static fields ----
    private static PreferenceUpdateListener listener;
    private static final String[] tirePositions = { "FR", "RR", "RL", "FL" };
    private static final String[] tireTypes = { "FT", "RT" };
    private static boolean enabled = true;
    public static String lastError = "";
    /**
     * Empty while no sensor repost is waiting for a reply. repostFailedSensors sets it to the
     * first BDA it reposts and skips its whole pass while it is non-empty. Every outcome of
     * repostSensorDocument (success, failure, error reply, exception, invalid sensor) clears it
     * back to "".
     */
    public static String lastError2 = "";
    public static boolean repostInProgress = false;
    public static boolean loading = false;


    /**
     * Re-sends one pending sensor record. The record is dropped from PendingRecords on success,
     * when the sensor lacks a BDA or id, or when the server says the record is outdated or the car
     * is gone. Any other failure keeps it so a later pass retries it.
     */
    public static void repostSensorDocument(Sensor sensor) {
        Log.e("DocumentHelper", "repostSaveSensorDocument " + sensor.getBda());
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        // The URL is built and logged before the BDA/id check, so an invalid sensor still produces
        // these log lines.
        String url = FoboApplication.hubUrl + "/v1/tire/sensor?token=" + token + "&key=" + sensor.getKey();

        Log.e("DocumentHelper", "repostSaveSensorDocument: url = " + url.replace("token=" + token, "token=***"));
        Log.e("DocumentHelper", "repostSaveSensorDocument: _id = " + sensor.getId());

        // A record without both a BDA and an _id cannot be matched on the server. The else branch
        // discards it and moves on through checkRepostData instead of sending it.
        if (sensor.getBda() != null && !sensor.getBda().isEmpty() && sensor.getId() != null && !sensor.getId().isEmpty()) {
            try {

                JSONObject js = new JSONObject();
                js.put("_id", sensor.getId());
                js.put("version", sensor.getVersion());
                js.put("key", sensor.getKey());
                js.put("version", sensor.getVersion());
                js.put("sensorBda", sensor.getBda());
                js.put("airpair", sensor.getAirpair());
                js.put("tireId", sensor.getTireId());
                js.put("tirePosition", sensor.getTirePosition());
                js.put("position", Sensor.getTirePositionLabel(sensor.getTirePosition()));
                js.put("type", sensor.getType());
                js.put("lastSeen", sensor.getLastSeenTimestamp());
                js.put("isRotating", sensor.getIsRotating());
                js.put("isSpare", sensor.getIsSpare());
                js.put("pressure", sensor.getPressure());
                js.put("battery", sensor.getBattery());
                js.put("temperature", sensor.getTemperature());
                js.put("alertType", sensor.getAlertType());
                js.put("secretKey", sensor.getSecretKey());
                js.put("status", sensor.getStatus());
                js.put("firmware", sensor.getFirmware());
                js.put("hardware", sensor.getHardware());
                js.put("owner", sensor.getOwner());
                js.put("mode", sensor.getMode());
                js.put("signalPlus", sensor.isSignalPlus());
                
                // "name" is sent only for spare sensors. For mounted sensors the key is left out
                // of the body entirely, not sent as null.
                if (sensor.getIsSpare()) {
                    js.put("name", sensor.getName());
                }

                // The logged copy hides the sensor's secret key
                JSONObject logged = new JSONObject(js.toString());
                logged.put("secretKey", "***");
                Log.e("DocumentHelper", "repostSaveSensorDocument: postDataParams = " + logged);

                // The request helper is prepared with the current activity first; the request
                // itself is sent with the application context.
                RequestHelper.prepareWithContext(FoboApplication.instance.getCurrentActivity());

                RequestHelper.sendPost(FoboApplication.instance.getApplicationContext(), url, js,
                        new Response.Listener<JSONObject>(){
                            @Override
                            public void onResponse(JSONObject response) {
                                try {

                                    Log.e("DocumentHelper", "repostSaveSensorDocument: onResponse: " + response.toString());
                                    // getBoolean throws if "success" is missing or not a boolean.
                                    // The catch below then clears the repost state without
                                    // removing the pending record.
                                    boolean success = response.getBoolean("success");

                                    if (response.has("message")) {
                                        Log.e("DocumentHelper", "repostSaveSensorDocument: success save sensor message: " + response.getString("message"));
                                    }

                                    // On success the pending entry is removed before
                                    // checkRepostData runs, so the next check does not pick this
                                    // sensor up again. The car list is then reloaded.
                                    if (success) {
                                        Log.e("DocumentHelper", "repostSaveSensorDocument: success save sensor " + sensor.getBda());
                                        PendingRecords.removeSensorRepost(sensor.getBda());
                                        lastError2 = "";
                                        repostInProgress = false;
                                        checkRepostData();
                                        getInCarList(null);

                                    } else {
                                        Log.e("DocumentHelper", "repostSaveSensorDocument: save sensor failed");
                                        if (response.has("message")) {
                                            String err = response.getString("message");
                                            // The matches are case-insensitive substrings of the
                                            // server text. "server version is" means the server
                                            // already holds the same or a newer version, so
                                            // resending cannot succeed and the record is dropped.
                                            if (err.toLowerCase().contains("server version is")) {
                                                Log.e("DocumentHelper", "repostSaveSensorDocument: skip repost as version is same or lower");
                                                PendingRecords.removeSensorRepost(sensor.getBda());

                                            } else if (err.toLowerCase().contains("car no longer exist")) {
                                                Log.e("DocumentHelper", "repostSaveSensorDocument: skip repost as car no longer exist");
                                                PendingRecords.removeSensorRepost(sensor.getBda());
                                                getInCarList( null);
                                            }

                                        }
                                        // The repost state is cleared for every failure, matched
                                        // or not. Unmatched failures keep their pending record for
                                        // a later pass.
                                        lastError2 = "";
                                        repostInProgress = false;
                                        checkRepostData();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    lastError2 = "";
                                    repostInProgress = false;

                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // When error.n is null there was no HTTP reply. The else branch
                                // only clears the repost state and keeps the record.
                                HttpResponseData data = error.n;
                                String err;
                                if (data != null) {
                                    int responseCode = data.statusCode;
                                    // The state is cleared before the body is parsed, so a body
                                    // that is not JSON still leaves the repost guard open.
                                    lastError2 = "";
                                    repostInProgress = false;
                                    try {
                                        String res = new String(data.data, CharsetUtils.parseCharset(data.headers, "utf-8"));
                                        Log.e("DocumentHelper", "repostSaveSensorDocument: onErrorResponse: sensor ResponseCode = " + responseCode + ", JSON = " + res);
                                        JSONObject response = new JSONObject(res);
                                        if (response.has("message")) {
                                            err = response.getString("message");
                                            // These are the same message rules as in the success
                                            // listener, applied to error replies.
                                            if (err.toLowerCase().contains("server version is")) {
                                                Log.e("DocumentHelper", "repostSaveSensorDocument: onErrorResponse: skip repost as version is same or lower");
                                                PendingRecords.removeSensorRepost(sensor.getBda());

                                            } else if (err.toLowerCase().contains("car no longer exist")) {
                                                Log.e("DocumentHelper", "repostSaveSensorDocument: onErrorResponse: skip repost as car no longer exist");
                                                PendingRecords.removeSensorRepost(sensor.getBda());
                                                getInCarList(null);
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    lastError2 = "";
                                    repostInProgress = false;

                                }

                            }
                        });

            } catch (Exception e) {
                lastError2 = "";
                repostInProgress = false;
                e.printStackTrace();
            }

        } else {
            // getBda() may be null or empty here. The removal call receives it as is.
            PendingRecords.removeSensorRepost(sensor.getBda());
            lastError2 = "";
            repostInProgress = false;
            checkRepostData();
        }
    }

    /**
     * Walks the comma-separated BDA list stored in SENSOR_FAILED_POST and reposts each valid
     * entry. Empty entries, for example from "a,,b" or a trailing comma, are skipped. All matching
     * sensors are sent in one pass; only the first BDA is stored in lastError2.
     */
    public static void repostFailedSensors() {
        String sensors = FoboApplication.instance.getStringPreference("SENSOR_FAILED_POST", "");
        boolean retry = false;

        // Nothing runs while a repost is still outstanding (lastError2 non-empty) or while the
        // list is empty.
        if (!sensors.equals("") && lastError2.equals("")) {
            List<String> sensorKeys = Arrays.asList(sensors.split(","));
            for (int i = 0; i < sensorKeys.size(); i++) {
                if (!sensorKeys.get(i).equals("")) {
                    String bda = sensorKeys.get(i);
                    // A BDA with no stored record, a car missing from the in-car list, or a key
                    // that differs from the car's current key is removed from the pending records
                    // instead of being sent.
                    Sensor sensor = PendingRecords.getSensorRepost(bda);
                    if (sensor != null) {
                        if (InCar.getIncarList().containsKey(sensor.getIncarId())) {
                            InCar inCar = InCar.getInstance(sensor.getIncarId());
                            if (sensor.getKey().equals(inCar.getKey())) {
                                // The alert type is recomputed and stored again before sending, so
                                // the posted "alertType" reflects the sensor's current readings
                                // rather than the value saved at failure time.
                                sensor.setAlertType(Sensor.checkAlertType(sensor));
                                PendingRecords.storeSensorRepost(sensor);
                                if (lastError2.equals("")) lastError2 = bda;
                                retry = true;
                                repostSensorDocument(sensor);

                            } else PendingRecords.removeSensorRepost(bda);

                        } else PendingRecords.removeSensorRepost(bda);

                    } else PendingRecords.removeSensorRepost(bda);
                }

            }

            // If nothing was sent, the guard is released here and the chain continues. Otherwise
            // the repost callbacks do that.
            if (!retry) {
                lastError2 = "";
                repostInProgress = false;
                checkRepostData();
            }

        }

    }


    public interface OwnershipCallback {
        void onSuccess2(String message);
        void onError9(String error);
    }

    /**
     * Sends a transfer request for the car identified by createdCarKey, or by fallbackKey when
     * createdCarKey is empty. Every failure path ends in onError9, and "" means no server message
     * was available. A missing reply also reports onError9(""), not a separate no-connection
     * callback.
     */
    public static void requestOwnershipTransfer(String createdCarKey, String fallbackKey, String email, OwnershipCallback callback) {
        Log.e("DocumentHelper", "requestOwnershipTransfer " + createdCarKey + " " + fallbackKey);
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/ownership-transfer?token=" + token;

        if (!createdCarKey.isEmpty()) {
            url += "&key=" + createdCarKey;
        } else {
            url += "&key=" + fallbackKey;
        }
        
        Log.e("DocumentHelper", "Url " + url.replace("token=" + token, "token=***"));

        try {
            JSONObject js = new JSONObject();
            js.put("email", email);

            Log.e("DocumentHelper", "requestOwnershipTransfer: postDataParams = " + js);

            RequestHelper.prepareWithContext(FoboApplication.instance.getCurrentActivity());

            RequestHelper.sendPost(FoboApplication.instance.getApplicationContext(), url, js,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.e("DocumentHelper", "requestOwnershipTransfer: onResponse: " + response.toString());
                                boolean success = response.getBoolean("success");

                                if (success) {
                                    Log.e("DocumentHelper", "requestOwnershipTransfer: success request ownership transfer");
                                    // getString throws if a successful reply has no "message". The
                                    // catch then reports onError9("") even though the server
                                    // reported success.
                                    String message = response.getString("message");
                                    callback.onSuccess2(message);
                                } else {
                                    Log.e("DocumentHelper", "requestOwnershipTransfer: request ownership transfer failed");
                                    if (response.has("message")) {
                                        String msg = response.getString("message");
                                        callback.onError9(msg);
                                    } else {
                                        callback.onError9("");
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("DocumentHelper", "requestOwnershipTransfer: Exception e " + e.getMessage());
                                callback.onError9("");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("DocumentHelper", "requestOwnershipTransfer: onErrorResponse ");
                            HttpResponseData response = error.n;

                            if (response != null) {
                                int responseCode = response.statusCode;
                                try {
                                    String res = new String(response.data, CharsetUtils.parseCharset(response.headers, "utf-8"));
                                    Log.e("DocumentHelper", "requestOwnershipTransfer: onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + res);
                                    JSONObject obj = new JSONObject(res);
                                    if (obj.has("message")) {
                                        String msg = obj.getString("message");
                                        callback.onError9(msg);
                                    } else {
                                        callback.onError9("");
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "requestOwnershipTransfer: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                    callback.onError9("");
                                }

                            } else {
                                callback.onError9("");
                            }

                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
            callback.onError9("");
        }
    }

    /**
     * Sends a tire rotation to the server.
     */
    public static void rotateSensorDocument(Sensor sensor, int oldTirePosition, String oldPosition,
                                            int newTirePosition, String newPosition, ResultCallback callback) {
        Log.e("DocumentHelper", "rotateSensorDocument " + sensor.getBda() + " from " + oldPosition + " to " + newPosition);
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        // The key is read again at the check below; here it is only used to build and log the URL.
        String url = FoboApplication.hubUrl + "/v1/tire/rotate?token=" + token + "&key=" + sensor.getKey();
        
        Log.e("DocumentHelper", "rotateSensorDocument: url = " + url.replace("token=" + token, "token=***"));
        
        if (sensor.getKey() == null || sensor.getKey().isEmpty() || sensor.getBda() == null || sensor.getBda().isEmpty()) {
            callback.onError2(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
            return;
        }

        try {
            JSONObject js = new JSONObject();
            js.put("bda", sensor.getBda());
            js.put("oldTirePosition", oldTirePosition);
            js.put("oldPosition", oldPosition);
            js.put("tirePosition", newTirePosition);
            js.put("position", newPosition);

            Log.e("DocumentHelper", "rotateSensorDocument: postDataParams = " + js);

            RequestHelper.prepareWithContext(FoboApplication.instance.getCurrentActivity());

            RequestHelper.sendPost(FoboApplication.instance.getApplicationContext(), url, js,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                boolean success = response.getBoolean("success");

                                if (response.has("message")) {
                                    Log.e("DocumentHelper", "rotateSensorDocument: success rotate sensor message: " + response.getString("message"));
                                }

                                if (success) {
                                    Log.e("DocumentHelper", "rotateSensorDocument: success rotate sensor " + sensor.getBda());
                                    callback.onSuccess();
                                } else {
                                    Log.e("DocumentHelper", "rotateSensorDocument: rotate sensor failed");
                                    if (response.has("message")) {
                                        String err = response.getString("message");
                                        callback.onError2(err);
                                    } else {
                                        callback.onError2(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                callback.onError2(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            HttpResponseData data = error.n;
                            if (data != null) {
                                int responseCode = data.statusCode;
                                try {
                                    String res = new String(data.data, CharsetUtils.parseCharset(data.headers, "utf-8"));
                                    Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + res);
                                    // The body is parsed before the status is checked. A body that
                                    // is not JSON therefore ends in the catch with the generic
                                    // failure text, even for a 403 or 5xx reply.
                                    JSONObject response = new JSONObject(res);

                                    // 403 maps to onUnauthorized. Any 5xx, for example 503, maps
                                    // to the "retry" text and ignores the server message. Any
                                    // other status passes the server message through when present.
                                    if (responseCode == 403) {
                                        callback.onUnauthorized();
                                    } else if (responseCode >= 500 && responseCode <= 599) {
                                        callback.onError2(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail_retry));
                                    } else {
                                        if (response.has("message")) {
                                            String err = response.getString("message");
                                            callback.onError2(err);
                                        } else {
                                            callback.onError2(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
                                        }
                                    }

                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "saveInCarDocument: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                    callback.onError2(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
                                }

                            } else {
                                // No network response
                                callback.onNoInternetConnection();
                            }
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
            callback.onError2(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
        }
    }

    // ---- App Version ----

    public static void saveAppVersion(String version, AppVersionCallback callback) {
        Log.e("DocumentHelper", "saveAppVersion " + version);
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String fcmToken = FoboApplication.instance.getStringPreference("NOTIFICATION_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/app-version?token=" + token;
        Log.e("DocumentHelper", "Url " + url.replace("token=" + token, "token=***"));

        if (!version.equals("")) {
            try {
                JSONObject js = new JSONObject();
                js.put("app_version", version);
                js.put("identity", fcmToken);

                Log.e("DocumentHelper", "saveAppVersion: postDataParams = " + js);

                RequestHelper.prepareWithContext(FoboApplication.instance.getCurrentActivity());

                RequestHelper.sendPost(FoboApplication.instance.getApplicationContext(), url, js,
                        new Response.Listener<JSONObject>(){
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    if (response.getBoolean("success")) {
                                        callback.onSuccess();
                                    } else {
                                        if (response.has("message")) {
                                            String err = response.getString("message");
                                            Log.e("DocumentHelper", "save app version Failed: " + err);
                                            callback.onFailure(err);
                                        } else {
                                            String err = FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail);
                                            callback.onFailure(err);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    String err = FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail);
                                    callback.onFailure(err);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("DocumentHelper", "onErrorResponse 2");
                                HttpResponseData data = error.n;
                                if (data != null) {
                                    int responseCode = data.statusCode;
                                    try {
                                        String res = new String(data.data, CharsetUtils.parseCharset(data.headers, "utf-8"));
                                        Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + res);
                                        JSONObject response = new JSONObject(res);
                                        // The same status mapping as rotateSensorDocument, except
                                        // that a 403 reports onCancel.
                                        if (responseCode == 403) {
                                            callback.onCancel();
                                        } else if (responseCode >= 500 && responseCode <= 599) {
                                            String err = FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail_retry);
                                            callback.onFailure(err);
                                        } else {
                                            if (response.has("message")) {
                                                String err = response.getString("message");
                                                callback.onFailure(err);
                                            } else {
                                                String err = FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail);
                                                callback.onFailure(err);
                                            }
                                        }

                                    } catch (Exception e) {
                                        Log.e("DocumentHelper", "saveAppVersion: On Catch Error 2, message: " + e.getMessage());
                                        e.printStackTrace();
                                        String err = FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail);
                                        callback.onFailure(err);
                                    }

                                } else {
                                    // No network response
                                    callback.onNoInternetConnection();
                                }
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
                callback.onFailure(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
            }

        } else {
            callback.onError();
        }

    }

    /**
     * Posts the user's country. Unlike the other senders, it does not call prepareWithContext
     * before sending.
     */
    public static void updateUserCountry(String email, String country, StatusCallback callback) {

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/user/update-country?token=" + token;

        try {

            JSONObject js = new JSONObject();
            js.put("email", email);
            js.put("country", country);

            Log.d("DocumentHelper", "saveFlag >> postDataParams : " + js);

            RequestHelper.sendPost(FoboApplication.instance.getApplicationContext(), url, js,
                    new Response.Listener<JSONObject>(){
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.e("DocumentHelper", "saveFlag: onResponse: " + response.toString());
                                boolean success = response.getBoolean("success");
                                Log.e("DocumentHelper", "Full response " + response);

                                if (success) {
                                    callback.onSuccess();
                                } else {
                                    // optString returns "" when "message" is absent, so the empty
                                    // check routes that case to the generic failure text.
                                    String errorMessage = response.optString("message");
                                    if (errorMessage != null && !errorMessage.isEmpty()) {
                                        callback.onError6(errorMessage);
                                    } else {
                                        callback.onError6(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                callback.onError6(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            HttpResponseData data = error.n;

                            if (data != null) {

                                int responseCode = data.statusCode;
                                Log.e("DocumentHelper", "onErrorResponse: code = " + responseCode);

                                try {

                                    String res = new String(error.n.data,
                                            CharsetUtils.parseCharset(error.n.headers, "utf-8"));

                                    Log.e("DocumentHelper", "replaceSensorDocument: onErrorResponse: replace sensor ResponseCode = " + responseCode + ", JSON = " + res);

                                    JSONObject response = new JSONObject(res);

                                    // 403 reports onCancel and 500–599 reports the "retry" text.
                                    // Since parsing comes first, a body that is not JSON reaches
                                    // the catch instead.
                                    if (responseCode == 403) {
                                        callback.onCancel();
                                    } else if (responseCode <= 599 && responseCode >= 500) {
                                        callback.onError6(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail_retry));
                                    } else {
                                        if (response.has("message")) {
                                            callback.onError6(response.getString("message"));
                                        } else {
                                            callback.onError6(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callback.onError6(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
                                }

                            } else {
                                // No network response
                                callback.onNoInternetConnection();
                            }

                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DocumentHelper", "e: message" + e.getMessage());
            callback.onError6(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
        }
    }




}
