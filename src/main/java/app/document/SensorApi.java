package app.document;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.Service;
import my.com.valletra.fobotire2.models.TimeLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper: all state lives in static fields, and results arrive later through Volley
 * listeners on the callbacks passed in.
 */
public abstract class SensorApi {

    private static final String[] tirePositions = {
            "FR",
            "RR",
            "RL",
            "FL"
    };

    private static final String[] tireTypes = {
            "FT",
            "RT"
    };

    private static final String[] profileTypes = {
            "personal",
            "share"
    };

    private static ActionCallback2 listener;
    private static boolean enabled = true;

    public static String lastError = "", lastError2 = "";

    /**
     * Shared static flags read and written across the calls below without any synchronization.
     */
    public static boolean repostInProgress = false, inCarSynced = false, loading = false;

    /**
     * Exactly one of these methods is called for each release request, whether it succeeds or
     * fails.
     */
    public interface ResultCallback {
        void onSuccess();
        void onError2(String msg);
        void onUnauthorized();
        void onNoInternetConnection();
    }

    public interface FinishedCallback {
        void onFinished();
    }

    public interface DoneCallback {
        void onDone();
    }

    public interface ActionCallback2 {
        void onComplete();
    }

    public static void migrateService(final Service serviceData) {
        Log.e("DocumentHelper", "postMigrateService " + serviceData.getItem());
        String appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/insert_service?token=" + appToken;
        Log.e("DocumentHelper", "Url " + url);
        try {
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("incar", serviceData.getInCarId());
            postDataParams.put("next", serviceData.getNextService());
            postDataParams.put("previous", serviceData.getLastService());
            postDataParams.put("item", serviceData.getItem());
            postDataParams.put("description", serviceData.getDescription());
            postDataParams.put("alert_receive", serviceData.isAlertService());
            postDataParams.put("alert_before", serviceData.getAlertBefore());
            // The project field is always sent as 1.
            postDataParams.put("project", 1);
            Log.e("DocumentHelper", "postMigrateService: postDataParams = " + postDataParams);

            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.e("DocumentHelper", "postMigrateService: onResponse: " + response.toString());
                        if (response.getBoolean("success")) {
                            Log.e("DocumentHelper", "postMigrateService: success save service ");
                            // The service is removed from the migrate-post cache by its record id,
                            // as a string, before the next pending post is checked.
                            CacheMemoryHelper.removeServiceMigratePost(String.valueOf(serviceData.getRecordId()));
                            // inCarSynced is cleared on every outcome of this request.
                            inCarSynced = false;
                            // Only a successful save continues to the next pending post. A
                            // success:false reply stops here with inCarSynced cleared.
                            checkMigratePost();
                        } else {
                            Log.e("DocumentHelper", "postMigrateService: save service failed");
                            inCarSynced = false;
                        }

                    } catch (Exception e) {
                        Log.e("DocumentHelper", "postMigrateService: Exception e " + e.getMessage());
                        // A parse failure still continues with checkMigratePost, unlike a
                        // success:false reply.
                        inCarSynced = false;
                        checkMigratePost();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("DocumentHelper", "postMigrateService: onErrorResponse ");
                    // A network error clears inCarSynced but does not continue with the next
                    // pending post.
                    inCarSynced = false;
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
            inCarSynced = false;
            checkMigratePost();
        }

    }

    public static void migrateSharees(final String airpair) {
        Log.e("DocumentHelper", "postMigrateSharee: " + airpair);
        InCar incar = CacheMemoryHelper.getInCarMigratePost(airpair);
        if (incar != null) {
            // Only a cached in-car already flagged as migrated moves on to the sharee step;
            // otherwise nothing happens.
            if (incar.isMigrated()) {
                // A null sharee list and an empty one are handled the same: nothing left to post,
                // so the migration for this airpair is completed.
                if (incar.getSharees() != null && incar.getSharees().size() > 0) {
                    //migrate sharee
                    inCarSynced = true;
                    postInCarSharees(incar, incar.getSharees());
                } else {
                    Log.e("DocumentHelper","postMigrateSharee: "+ airpair+" complete migration");
                    CacheMemoryHelper.removeInCarMigratePost(airpair);
                    getInCarList(null);
                }
            }
        }

    }

    /**
     * Posts to the same endpoint as postInCarSharees, but takes the secret directly and does no
     * migrate-post bookkeeping. inCarSynced is left untouched.
     */
    public static void postOldTireSharees(final String key, final ArrayList<String> sharees) {
        Log.e("DocumentHelper", "postMigrateShareeDocument (from old tire) " + sharees.toString());
        String appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/migration-sharee?token=" + appToken;
        Log.e("DocumentHelper", "Url " + url);
        try {
            JSONObject postDataParams = new JSONObject();
            JSONArray shareeArray = new JSONArray();
            for (String sh : sharees) {
                shareeArray.put(sh);
            }
            // Every sharee email is sent as one JSON array under "email", with the secret
            // identifying the record.
            postDataParams.put("email", shareeArray);
            postDataParams.put("secret", key);

            Log.e("DocumentHelper", "postMigrateShareeDocument: postDataParams = " + postDataParams);

            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.e("DocumentHelper", "postMigrateShareeDocument: onResponse: " + response.toString());
                        if (response.getBoolean("success")) {
                            Log.e("DocumentHelper", "postMigrateShareeDocument: success save sharee ");
                            // Success only refreshes the in-car list; a failure is logged and
                            // nothing else happens.
                            getInCarList(null);
                        } else {
                            Log.e("DocumentHelper", "postMigrateShareeDocument: save sharee failed");
                        }

                    } catch (Exception e) {
                        Log.e("DocumentHelper", "postMigrateShareeDocument: Exception e " + e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("DocumentHelper", "postMigrateShareeDocument: onErrorResponse ");
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	public static void postInCarSharees(final InCar incar, ArrayList<String> sharees) {
        Log.e("DocumentHelper", "postMigrateShareeDocument " + sharees.toString());
        String appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/migration-sharee?token=" + appToken;
        Log.e("DocumentHelper", "Url " + url);
        try {
            JSONObject postDataParams = new JSONObject();
            JSONArray shareeArray = new JSONArray();
            for (String sh : sharees) {
                shareeArray.put(sh);
            }
            postDataParams.put("email", shareeArray);
            // The in-car key is sent as the secret for the sharee migration.
            postDataParams.put("secret", incar.getKey());

            Log.e("DocumentHelper", "postMigrateShareeDocument: postDataParams = " + postDataParams);

            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.e("DocumentHelper", "postMigrateShareeDocument: onResponse: " + response.toString());
                        if (response.getBoolean("success")) {
                            Log.e("DocumentHelper", "postMigrateShareeDocument: success save sharee ");
                            // Sharees are cleared and stored before the re-entry below. That way
                            // migrateSharees takes its completion branch instead of posting the
                            // same emails again.
                            incar.setSharees(new ArrayList<String>());
                            CacheMemoryHelper.storeInCarMigratePost(incar);
                            inCarSynced = false;
                            // Re-entry finishes the migration for this airpair: with no sharees
                            // left it removes the migrate-post entry and reloads the in-car list.
                            migrateSharees(incar.getAirpair());
                        } else {
                            Log.e("DocumentHelper", "postMigrateShareeDocument: save sharee failed");
                            // On success:false the sharees stay in the cache and the migration for
                            // this airpair does not advance.
                            inCarSynced = false;
                        }

                    } catch (Exception e) {
                        Log.e("DocumentHelper", "postMigrateShareeDocument: Exception e " + e.getMessage());
                        inCarSynced = false;
                        checkMigratePost();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("DocumentHelper", "postMigrateShareeDocument: onErrorResponse ");
                    inCarSynced = false;
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
            inCarSynced = false;
            checkMigratePost();
        }

    }

    /**************  ALL Method for local memory cache **********************/
    public static void loadFromLocalMemory(final DoneCallback callback) {

        Log.e("DocumentHelper", "readFromLocalMemory ");
        // The in-car map is replaced with an empty one before cached entries are read back.
        InCar.setIncarList(new HashMap<String, InCar>());
        //1. get local list
        String localInCarKey = FoboApplication.instance.getStringPreference("INCAR_LIST_LOCAL_MEMORY", "");
        String localSensorKey = FoboApplication.instance.getStringPreference("SENSOR_LIST_LOCAL_MEMORY", "");

        // get migratePost
        String migrateIncarKey = FoboApplication.instance.getStringPreference("INCAR_MIGRATE_POST", "");
        String migrateSensorKey = FoboApplication.instance.getStringPreference("SENSOR_MIGRATE_POST", "");

        //2. merge local list
        String mergeSensorKey = CacheMemoryHelper.mergeLists(localSensorKey, migrateSensorKey);

        if (!mergeSensorKey.isEmpty()) {
            // The empty check above is required because splitting an empty string on "," yields
            // one empty key instead of none.
            List<String> sensorKey = Arrays.asList(mergeSensorKey.split(","));
            List<String> sensorBda = new ArrayList<String>();
            //3.1 get each sensor
            for (int i = 0; i < sensorKey.size(); i++) {
                Sensor sensor = CacheMemoryHelper.getSensor(sensorKey.get(i));
                Sensor sensorRepost = CacheMemoryHelper.getSensorRepost(sensorKey.get(i));

                if (sensorRepost != null) {
                    //compare LastSeenTimestamp
                    if (sensor == null || sensorRepost.getLastSeenTimestamp() > sensor.getLastSeenTimestamp()) {
                        // use repost
                        CacheMemoryHelper.storeSensor(sensorRepost);
                        sensorBda.add(sensorRepost.getBda());
                    } else {
                        // use stored sensor
                        CacheMemoryHelper.storeSensor(sensor);
                        sensorBda.add(sensor.getBda());
                    }
                } else {
                    // A key with neither a stored sensor nor a repost copy is skipped, so its BDA
                    // never reaches the list passed to BleUtils.
                    if (sensor != null) {
                        //3.2 store sensor
                        CacheMemoryHelper.storeSensor(sensor);
                        sensorBda.add(sensor.getBda());
                    }
                }
            }
            //3.3 pass the sensor bda list on
            BleUtils.setSensorBdaList(sensorBda, true);
            BleUtils.notifySensorListChanged();
        }

        //4. merge local list for incar
        String mergeIncarKey = CacheMemoryHelper.mergeLists(localInCarKey, migrateIncarKey);

        //5. proceed if len(list) >0
        if (!mergeIncarKey.isEmpty()) {
            // Same guard as for sensors: the merged in-car key string is only split when
            // non-empty.
            List<String> incarKey = Arrays.asList(mergeIncarKey.split(","));
            //6.1 get each incar
            for (int i = 0; i < incarKey.size(); i++) {
                InCar incar = CacheMemoryHelper.getInCar(incarKey.get(i));
                if (incar != null) {
                    //6.2 store incar
                    CacheMemoryHelper.storeInCar(incar);
                    BleUtils.addInCarBda(incar.getBda(), true);
                    // Service lists are fetched only for in-cars this user owns (not sharee) that
                    // have a key, and only while enabled is still true.
                    if (!incar.isSharee()) {
                        if (enabled && !incar.getKey().isEmpty())
                            getServiceList(incar.getAirpair(), null);
                    }
                }
            }
        }
        // enabled is cleared after the first load and never set back in this class, so later loads
        // do not fetch service lists again.
        if (enabled) enabled = false;
        // Progress tracking starts only while the time log has not been extracted.
        if (!TimeLog.isExtracted()) {
            ProgressTracker.start(1);
        }
        // The callback runs before clearUnusedCache, so it still sees the cache as it was right
        // after loading.
        if (callback != null)
            callback.onDone();
        clearUnusedCache();
    }

    public static void loadServicesFromLocalMemory(final FinishedCallback callback) {

        Log.e("DocumentHelper", "readServiceFromLocalMemory ");
        // The service map is replaced with an empty one before the cached services are read back.
        Service.setServiceList(new HashMap<String, Service>());
        //1. get local list
        String localServiceKey = FoboApplication.instance.getStringPreference("SERVICE_LIST_LOCAL_MEMORY", "");
        // Service keys come only from the local list; no migrate-post list is merged here.
        if (!localServiceKey.equals("")) {
            List<String> serviceKey = Arrays.asList(localServiceKey.split(","));
            //3.1 get each service
            for (int i = 0; i < serviceKey.size(); i++) {
                Service service = CacheMemoryHelper.getService(serviceKey.get(i));
                if (service != null) {
                    //3.2 store service
                    CacheMemoryHelper.storeService(service);

                }
            }
        }
        if (callback != null)
            callback.onFinished();

    }

    /*-----------------------------------Release InCar and Sensor methods----------------------------------------*/
    public static void releaseInCar(final InCar incar, final ResultCallback callback) {
        Log.e("DocumentHelper", "releaseInCarDocument " + incar.getAirpair());
        String appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/tire?token=" + appToken;
        boolean error = true;
        // Both the key and the id must be non-empty. Only the key goes into the URL; the id is
        // logged but not sent.
        if (incar.getKey() != null && !incar.getKey().isEmpty()) {
            if (incar.getId() != null && !incar.getId().isEmpty()) {
                url = url + "&key=" + incar.getKey();
                error = false;
            } else {
                Log.e("DocumentHelper", "releaseInCarDocument: error missing id for existing incar");
            }
        } else {
            Log.e("DocumentHelper", "releaseInCarDocument: error missing key for existing incar");
        }

        Log.e("DocumentHelper", "releaseInCarDocument: url = " + url);
        Log.e("DocumentHelper", "releaseInCarDocument: _id = " + incar.getId());

        if (!error) {
            try {
                JSONObject postDataParams = new JSONObject();
                // The release is requested through the action field of the body rather than a
                // separate endpoint.
                postDataParams.put("action", 2);
                Log.e("DocumentHelper", "releaseInCarDocument: postDataParams = " + postDataParams);

                ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
                ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Reading "success" throws when the field is missing, which ends in
                            // the catch with the generic message.
                            if (response.getBoolean("success")) {
                                Log.e("DocumentHelper", "releaseInCarDocument: success release incar " + incar.getKey());
                                callback.onSuccess();
                            } else {
                                Log.e("DocumentHelper", "releaseInCarDocument: release incar failed");
                                if (response.has("message")) {
                                    String errorMsg = response.getString("message");
                                    callback.onError2(errorMsg);
                                } else {
                                    String errorMsg = FoboApplication.instance.getString(2131886951);
                                    callback.onError2(errorMsg);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("DocumentHelper", "releaseInCarDocument: Exception e " + e.getMessage());
                            e.printStackTrace();
                            String errorMsg = FoboApplication.instance.getString(2131886951);
                            callback.onError2(errorMsg);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A null networkResponse means no HTTP response arrived, which is reported
                        // as no internet rather than as an error message.
                        NetworkResponse errorResponse = error.networkResponse;
                        if (errorResponse != null) {
                            int responseCode = errorResponse.statusCode;
                            try {
                                // Decode with the charset from the response headers, falling back
                                // to utf-8 when none is given.
                                String jsonString = new String(errorResponse.data, HttpHeaderParser.parseCharset(errorResponse.headers, "utf-8"));
                                Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + jsonString);
                                JSONObject jsonObject = new JSONObject(jsonString);
                                // The body is parsed as JSON before the status is checked. A
                                // non-JSON body therefore lands in the catch and reports the
                                // generic message, even for 403.
                                if (responseCode == 403) {
                                    callback.onUnauthorized();
                                } else if (responseCode >= 500 && responseCode <= 599) {
                                    String errorMsg = FoboApplication.instance.getString(2131886950);
                                    callback.onError2(errorMsg);
                                } else {
                                    if (jsonObject.has("message")) {
                                        String errorMsg = jsonObject.getString("message");
                                        callback.onError2(errorMsg);
                                    } else {
                                        String errorMsg = FoboApplication.instance.getString(2131886951);
                                        callback.onError2(errorMsg);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("DocumentHelper", "saveInCarDocument: onErrorResponse: Exception e " + e.getMessage());
                                e.printStackTrace();
                                String errorMsg = FoboApplication.instance.getString(2131886951);
                                callback.onError2(errorMsg);
                            }
                        } else {
                            Log.e("DocumentHelper", "releaseInCarDocument: onErrorResponse:");
                            callback.onNoInternetConnection();
                        }
                    }
                });


            } catch (Exception e) {
                Log.e("DocumentHelper", "releaseInCarDocument: Exception e " + e.getMessage());
                e.printStackTrace();
                String errorMsg = FoboApplication.instance.getString(2131886951);
                callback.onError2(errorMsg);
            }

        } else {
            String errorMsg = FoboApplication.instance.getString(2131886951);
            callback.onError2(errorMsg);
        }
    }

    public static void releaseSensor(final Sensor sensor, final ResultCallback callback) {
        Log.e("DocumentHelper", "releaseSensorDocument " + sensor.getBda());
        String appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");

        // The URL is built before the key is checked; with a null or empty key it is never sent
        // because the check below fails first.
        String url = FoboApplication.hubUrl + "/v1/tire/sensor?token=" + appToken + "&key=" + sensor.getKey();

        Log.e("DocumentHelper", "releaseSensorDocument: url = " + url);
        Log.e("DocumentHelper", "releaseSensorDocument: _id = " + sensor.getId());

        // The BDA must be present even though only _id and released go into the body.
        if (sensor.getKey() != null && !sensor.getKey().isEmpty() && sensor.getBda() != null
                && !sensor.getBda().isEmpty()) {

            try {
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("_id", sensor.getId());
                postDataParams.put("released", true);
                Log.e("DocumentHelper", "releaseSensorDocument: postDataParams = " + postDataParams);

                ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
                ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (response.getBoolean("success")) {
                                Log.e("DocumentHelper", "releaseSensorDocument: success release sensor " + sensor.getBda());
                                callback.onSuccess();
                            } else {
                                Log.e("DocumentHelper", "releaseSensorDocument: release sensor failed");
                                if (response.has("message")) {
                                    String errorMsg = response.getString("message");
                                    callback.onError2(errorMsg);
                                } else {
                                    String errorMsg = FoboApplication.instance.getString(2131886951);
                                    callback.onError2(errorMsg);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            String errorMsg = FoboApplication.instance.getString(2131886951);
                            callback.onError2(errorMsg);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse errorResponse = error.networkResponse;
                        if (errorResponse != null) {
                            int responseCode = errorResponse.statusCode;
                            try {
                                String jsonString = new String(errorResponse.data, HttpHeaderParser.parseCharset(errorResponse.headers, "utf-8"));
                                Log.e("DocumentHelper", "releaseSensorDocument: onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + jsonString);
                                JSONObject jsonObject = new JSONObject(jsonString);
                                if (responseCode == 403) {
                                    callback.onUnauthorized();
                                } else if (responseCode >= 500 && responseCode <= 599) {
                                    String errorMsg = FoboApplication.instance.getString(2131886950);
                                    callback.onError2(errorMsg);
                                } else {
                                    if (jsonObject.has("message")) {
                                        String errorMsg = jsonObject.getString("message");
                                        callback.onError2(errorMsg);
                                    } else {
                                        String errorMsg = FoboApplication.instance.getString(2131886951);
                                        callback.onError2(errorMsg);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("DocumentHelper", "releaseSensorDocument: onErrorResponse: Exception e " + e.getMessage());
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
                String errorMsg = FoboApplication.instance.getString(2131886951);
                callback.onError2(errorMsg);
            }

        } else {
            String errorMsg = FoboApplication.instance.getString(2131886951);
            callback.onError2(errorMsg);
        }
    }
}
