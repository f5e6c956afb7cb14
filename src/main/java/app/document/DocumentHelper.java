/*
 * Moves in-car, sensor, service, support, sharing and account data between the app and several
 * remote endpoints over Volley. Model objects become JSON bodies, and replies are written back
 * into the shared InCar, Sensor, Service and Support registries and the preference-backed cache.
 * Outcomes reach callers through the listener interfaces declared here; some fire synchronously
 * when validation fails, and a few calls report nothing and only update preferences or registries.
 * A list refresh runs getInCarList, then loadFromLocalMemory, then clearUnusedCache, which ends in
 * checkRepostData; that method drives hub migration and starts one of three retry queues, whose
 * successful completions call it again. The static flags repostInProgress, loading, inCarSynced,
 * lastError and lastError2 are the only coordination between these chains, so moving where any of
 * them is set or cleared changes which posts can start.
 */
package app.document;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.retry.RetryPolicy;
import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.activities.FoboMainActivity;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Sensor;
import my.com.valletra.fobotire2.models.Service;
import my.com.valletra.fobotire2.models.Support;
import my.com.valletra.fobotire2.models.TimeLog;
import my.com.valletra.fobotire2.widgets.ChangeVehicleWidgetActivity;
import my.com.valletra.fobotire2.widgets.TireWidgetProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that push in-car and sensor records to the hub and retry failed posts. All state
 * is static and shared, so at most one repost chain runs at a time. Every request carries
 * APP_TOKEN as a query parameter, and results arrive later through Volley listeners on the
 * callbacks passed in, never as return values.
 */
public abstract class DocumentHelper {

    private static final String TAG = "DocumentHelper";

    private static final String[] tirePositions = { "FR", "RR", "RL", "FL" };
    /**
     * Keys of the two top-level limit tables. Every save path requires both in a non-empty
     * pressure or off-road map, and getInCarList files any other pressureSettings key as a spare
     * tire under "spareTires".
     */
    private static final String[] tireTypes = { "FT", "RT" };
    /**
     * The two arrays read from the list reply, in this order. A car from "share" is marked as a
     * sharee copy, and loadFromLocalMemory skips the service request for it.
     */
    private static final String[] profileTypes = { "personal", "share" };

    /**
     * Only one listener is held: it is told when getUserPreference has stored the user's units.
     */
    private static ActionCallback2 listener;
    /**
     * Starts true and is set false at the end of the first loadFromLocalMemory. Per-car service
     * lists are therefore requested only during the first load in the process.
     */
    private static boolean enabled = true;
    /**
     * Holds the airpair of the in-car or mileage entry being reposted. While it is non-empty,
     * retryInCarPosts and retryMileagePosts return at once, so the two queues share one slot;
     * every completion resets it to "".
     */
    public static String lastError = "";
    /**
     * The sensor counterpart of lastError. It holds a bda set by repostFailedSensors and blocks
     * another sensor pass until a completion resets it to "".
     */
    public static String lastError2 = "";
    /**
     * While true, checkRepostData starts no further repost. Every completion path resets it to
     * false together with lastError.
     */
    public static boolean repostInProgress = false;
    /**
     * Single in-flight guard shared by the incar and service migration posts and the hub
     * migration. It is set before a post starts and cleared again on every outcome.
     */
    public static boolean inCarSynced = false;
    /**
     * Set by checkRepostData while the per-account post-hub migration flag is still 0, and cleared
     * only when the hub accepts the finish call in checkMigratePost. While true, no repost queue
     * starts.
     */
    public static boolean loading = false;
    public static boolean busy = false;

    /**
     * Exactly one of these methods is called for each request, whether it succeeds or fails. The
     * onError text is either the server's "message" or a localized fallback string, so it is
     * never null. onUnauthorized follows a 403 whose body was JSON.
     */
    public interface ResultCallback {
        void onSuccess();
        void onError(String message);
        void onUnauthorized();
        /** Called when the request got no network response. */
        void onNoInternetConnection();
    }

    /**
     * Used by updateMileage and postMileage. onCancel follows a 403 whose body was JSON. onError
     * gets the server message or a localized fallback. onNoInternetConnection means Volley got no
     * HTTP reply.
     */
    public interface MileageCallback {
        void onSuccess();
        void onError(String error);
        void onCancel();
        void onNoInternetConnection();
    }

    /**
     * loadServicesFromLocalMemory calls onFinished after it rebuilds the Service registry.
     * getServiceList passes its own callback through, and loadFromLocalMemory passes null, so
     * implementations must not expect a call for every request.
     */
    public interface FinishedCallback {
        void onFinished();
    }

    /**
     * loadFromLocalMemory calls onDone after the registries are rebuilt, before the main screen
     * refresh and before clearUnusedCache. getInCarList always forwards here except on its
     * certificate-trust failure path.
     */
    public interface DoneCallback {
        void onDone();
    }

    /**
     * The single listener slot used by getUserPreference. It is installed or cleared through
     * setUserPreferenceListener and called only after the units have been stored.
     */
    public interface ActionCallback2 {
        void onComplete();
    }

    /**
     * getSupportCase and getSupportList call onComplete only when the reply succeeds and parses.
     * Every failure is only logged, so a caller waiting for completion gets no call in those
     * cases.
     */
    public interface SimpleCallback {
        void onComplete();
    }

    /**
     * getFirmwareList passes every field of onDataReceived as a string, with "" for any field that
     * was missing or empty. onFailure carries a server message, "" or a localized fallback.
     */
    public interface FirmwareListCallback {
        void onFailure(String error);
        void onDataReceived(String version, String description, String bin, String uploadedAt);
        void onNoInternetConnection();
    }

    /**
     * saveAppVersion calls onError() only when the version string is empty, before any request. A
     * 403 whose body was JSON maps to onCancel, and every other server-side failure maps to
     * onFailure with text.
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
        /**
         * In updateUserCountry, onCancel follows a 403 whose body was JSON. onError carries the
         * server message, the retry wording for 5xx, or a generic update-failure string.
         */
        void onSuccess();
        void onCancel();
        void onError(String message);
        /** Called when the request got no network response. */
        void onNoInternetConnection();
    }

    /**
     * requestOwnershipTransfer calls exactly one of these. onSuccess receives the server's
     * message; onError receives a message or "".
     */
    public interface OwnershipCallback {
        void onSuccess(String message);
        void onError(String error);
    }

    /**
     * saveInCarDocument reports success through onProgress with the car's airpair, after the
     * returned key is stored and the car is registered. A 403 whose body was JSON maps to onRetry
     * rather than to an unauthorized callback.
     */
    public interface InCarSaveListener {
        public void onProgress(String airpair);
        public void onRetry();
        public void onNoInternetConnection();
        public void onError(String message);
    }

    /**
     * saveShare fills the map with exactly two entries, "name" and "airpair", taken from a
     * successful reply. onCancel follows a 403 whose body was JSON.
     */
    public interface MapResultCallback {
        public void onDataLoaded(final Map<String, Object> resultMap);
        public void onError(String message);
        public void onCancel();
        public void onNoInternetConnection();
    }

    /**
     * checkInstall passes the reply's "installed" flag to onResult. onCancel follows a 403 whose
     * body was JSON; onFailure carries text.
     */
    public interface BooleanCallback {
        void onResult(boolean value);
        void onFailure(String error);
        void onCancel();
        void onNoInternetConnection();
    }

    /**
     * saveSupport passes the reply's supportId and logId, both read as strings, to onPairReceived.
     * Without an HTTP reply it calls onNoInternetConnection.
     */
    public interface PairCallback {
        void onPairReceived(String supportID, String logID);
        void onFailure(String error);
        void onNoInternetConnection();
    }

    /**
     * checkTokenStatus calls exactly one of these per request. onSuccess means the reply's
     * "success" was true. onCancel means a body carried a "token" key. onFailure covers everything
     * else, including a missing reply.
     */
    public interface ActionCallback {
        void onSuccess();
        void onFailure();
        void onCancel();
    }

    /**
     * downloadFirmware calls onSuccess only after the archive bytes are written and the file
     * stream is closed.
     */
    public interface FirmwareDownloadListener {
        void onSuccess();
        void onError(String error);
        void onNoInternetConnection();
    }

    /**
     * getAdvertisement and postAdvertisement call exactly one of these per request. For
     * getAdvertisement, onSuccess means a new advert id was stored.
     */
    public interface AdvertisementListener {
        void onSuccess();
        void onFailure();
    }

    /**
     * getDeactivateAccount calls onAuthFailed for a 403 whose body was JSON. onError3 receives a
     * server message or a localized fallback.
     */
    public interface DeactivateAccountListener {
        void onDeactivated(String message);
        void onError3(String message);
        void onAuthFailed();
        void onNoInternetConnection();
    }

    /**
     * loadInCarList passes the parsed cars to onLoaded. Any failure, and an empty token, gives
     * onError with no detail.
     */
    public interface InCarListCallback {
        void onLoaded(ArrayList<InCar> inCars);

        void onError();

    }

    /**
     * Deletes every trace of cars that were in the previous list but are missing from the current
     * one. collectAllPreviousData writes PREVIOUS_INCAR_LIST_LOCAL_MEMORY before getInCarList
     * rewrites INCAR_LIST_LOCAL_MEMORY, so the difference is the set of cars the server stopped
     * returning. For example, previous "A,B," and current "B," purges A: its sensors,
     * notifications, widget binding, profile image and cached records. The method always ends in
     * checkRepostData, even when there is nothing to purge.
     */
    public static void clearUnusedCache() {
        Log.e("DocumentHelper", "removeExtraDataFromCacheMemory: start remove none use data from memory");
        String mapListMemory = FoboApplication.instance.getStringPreference("INCAR_LIST_LOCAL_MEMORY", "");
        List<String> incarListMemory = new ArrayList<>();

        // An empty current list leaves incarListMemory empty, so every previous id counts as
        // removed. Arrays.asList returns a fixed-size view, which is only read here.
        if (!mapListMemory.equals("")) {
            incarListMemory = Arrays.asList(mapListMemory.split(","));
        }

        String mapListMemoryPrev = FoboApplication.instance.getStringPreference("PREVIOUS_INCAR_LIST_LOCAL_MEMORY", "");
        if (!mapListMemoryPrev.equals("")) {
            // String.split drops trailing empty strings, so a stored list such as "A,B," yields
            // only A and B.
            for (String id: mapListMemoryPrev.split(",")) {
                if (!incarListMemory.contains(id)) {
                    // The per-car sensor list uses the same id as its key suffix.
                    // collectAllPreviousData wrote it from the values of the car's sensor map.
                    String sensorListMemory = FoboApplication.instance.getStringPreference("PREVIOUS_SENSOR_LIST_LOCAL_MEMORY" + id, "");

                    if (!sensorListMemory.equals("")) {
                        String[] mapData = sensorListMemory.split(",");
                        List<String> list = new ArrayList<>();

                        // Each sensor is dropped from the sensor cache, the Sensor registry and
                        // the notification area. Its bda is collected so BleUtils receives one
                        // batched update with false, followed by a single refresh.
                        for (String bda : mapData) {
                            CacheMemoryHelper.removeSensorRecords(bda);
                            Sensor.deleteSensor(bda);
                            list.add(bda);
                            AlertUtils.removeNotification(bda);
                        }

                        BleUtils.updateSensors(list, false);
                        BleUtils.refreshSensors();
                    }

                    // When the home-screen widget is bound to the removed car,
                    // WIDGET_INCAR_RELEASE is set and the widget id held by TireWidgetProvider is
                    // redrawn. The current activity's result then carries ACTION_APPWIDGET_UPDATE
                    // for that id, with EXIT set to false.
                    String widgetId = FoboApplication.instance.getStringPreference("WIDGET_INCAR_ID", "");
                    if (widgetId.equals(id)) {
                        FoboApplication.instance.putBooleanPreference("WIDGET_INCAR_RELEASE", true);

                        // Release widget
                        ChangeVehicleWidgetActivity.appWidgetManager = AppWidgetManager.getInstance(FoboApplication.instance.getApplicationContext());
                        TireWidgetProvider.updateAppWidget(FoboApplication.instance.getApplicationContext(), ChangeVehicleWidgetActivity.appWidgetManager, TireWidgetProvider.widgetId);
                        Intent resultValue = new Intent();
                        resultValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { TireWidgetProvider.widgetId });
                        resultValue.putExtra("EXIT", false);
                        FoboApplication.instance.getCurrentActivity().setResult(Activity.RESULT_OK, resultValue);
                    }

                    // The image URL and the image name are both stored per car id. The file is
                    // image_name plus ".png" in the app's external files directory, and the name
                    // preference is removed whether or not the file existed.
                    String image_url = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + id, "");
                    if (!image_url.equals("")) {
                        FoboApplication.instance.removePreference("PROFILE_IMAGE_URL" + id);
                    }

                    String image_name = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + id, "");
                    if (!image_name.equals("")) {
                        File f = new File(FoboApplication.instance.getExternalFilesDir(null), image_name + ".png");
                        if (f.exists())
                            f.delete();
                        FoboApplication.instance.removePreference("PROFILE_IMAGE" + id);
                    }

                    // These three removals run for every purged id, including one that never had
                    // sensors or an image.
                    FoboApplication.instance.removePreference("PREVIOUS_SENSOR_LIST_LOCAL_MEMORY" + id);
                    CacheMemoryHelper.removeInCarRecords(id);
                    InCar.deleteInCar(id);
                }
            }
            // The previous list is removed only inside this branch. A second call therefore purges
            // nothing until collectAllPreviousData takes a new snapshot.
            FoboApplication.instance.removePreference("PREVIOUS_INCAR_LIST_LOCAL_MEMORY");
        }

        // Reached on every path, so each list refresh continues into the migration checks and the
        // retry queues.
        checkRepostData();
    }

    /**
     * Asks the hub to replace sensor2 with sensor1. sensor2's key goes in the query and its bda as
     * "sensor"; sensor1 supplies "replaceSensor" and the battery, temperature, pressure, alert,
     * lastSeen, firmware and hardware values. A missing key, or a missing bda on either side,
     * reports onError with err_occurr before any request. A 403 gives onUnauthorized, 5xx gives
     * err_server, other statuses give the body message or err_occurr, and no reply gives
     * onNoInternetConnection.
     */
    public static void replaceSensor(Sensor sensor1, Sensor sensor2, ResultCallback callback) {
        Log.e("DocumentHelper", "replaceSensorDocument " + sensor2.getBda() + " with new " + sensor1.getBda());
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        // The URL is built before the checks below. A null key becomes the text "null" in the
        // string, but the method returns before the URL is used.
        String url = FoboApplication.hubUrl + "/v1/tire/replace?token=" + token + "&key=" + sensor2.getKey();

        Log.e("DocumentHelper", "replaceSensorDocument: url = " + FoboApplication.hubUrl + "/v1/tire/replace?token=***&key=" + sensor2.getKey());

        // Only sensor2's key is checked. sensor1 contributes its bda and readings only.
        if (sensor2.getKey() == null || sensor2.getKey().isEmpty() ||
                sensor2.getBda() == null || sensor2.getBda().isEmpty() ||
                sensor1.getBda() == null || sensor1.getBda().isEmpty()) {
            callback.onError(FoboApplication.instance.getString(R.string.err_occurr));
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

            // prepareWithContext receives the current activity, while the send call receives the
            // application context. Most requests in this class use this same pair of calls.
            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            // The listener is a raw Response.Listener, so the reply arrives as Object and is cast
            // to JSONObject before handleResponse runs.
            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener() {
                @Override
                public void onResponse(Object result) {
                    handleResponse((JSONObject) result);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        // getBoolean throws when "success" is missing or not a boolean. The catch
                        // below then reports err_occurr.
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
                                callback.onError(message);
                            } else {
                                message = FoboApplication.instance.getString(R.string.err_occurr);
                                callback.onError(message);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        String message = FoboApplication.instance.getString(R.string.err_occurr);
                        callback.onError(message);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String message;

                    // Volley leaves networkResponse null when no HTTP reply arrived, for example
                    // on a timeout or with no connection. Only that case maps to
                    // onNoInternetConnection.
                    if (error.networkResponse != null) {
                        int responseCode = error.networkResponse.statusCode;
                        try {
                            String jsonError = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + jsonError);
                            // The body is parsed before the status check, so a non-JSON body sends
                            // every status, 403 and 5xx included, to the catch and err_occurr. For
                            // example, a 502 with an HTML page reports err_occurr, not err_server.
                            JSONObject object = new JSONObject(jsonError);

                            // Once the body parses, a 403 reports onUnauthorized whatever the body
                            // says.
                            if (responseCode == 403) {
                                callback.onUnauthorized();
                            }
                            else if (responseCode >= 500 && responseCode <= 599) {
                                message = FoboApplication.instance.getString(R.string.err_server);
                                callback.onError(message);
                            }
                            else {
                                if (object.has("message")) {
                                    message = object.getString("message");
                                    callback.onError(message);
                                }
                                else {
                                    message = FoboApplication.instance.getString(R.string.err_occurr);
                                    callback.onError(message);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("DocumentHelper", "saveInCarDocument: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                            message = FoboApplication.instance.getString(R.string.err_occurr);
                            callback.onError(message);
                        }
                    } else {
                        callback.onNoInternetConnection();
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions while building the body or queuing the request report err_occurr
            // synchronously, before replaceSensor returns.
            e.printStackTrace();

            String message = FoboApplication.instance.getString(R.string.err_occurr);
            callback.onError(message);
        }
    }

    /**
     * Re-sends the first usable entry of INCAR_MILEAGE_FAILED_POST and returns; postMileage's
     * completion decides whether the chain goes on. Nothing happens while another in-car or
     * mileage repost holds lastError. Entries with no cached record, or older than the registry
     * copy, are removed and skipped. When the list yields nothing to post, the flags are cleared
     * and checkRepostData is called so the next queue can start.
     */
    public static void retryMileagePosts() {
        String inCarFailedPostList = FoboApplication.instance.getStringPreference("INCAR_MILEAGE_FAILED_POST", "");

        if (inCarFailedPostList.equals("") || !lastError.equals("")) {
            return;
        }

        // Airpair ids are comma separated. Empty items from doubled commas are skipped below.
        List<String> inCarFailedPostListAirpair = Arrays.asList(inCarFailedPostList.split(","));
        for (int i = 0; i < inCarFailedPostListAirpair.size(); i++) {
            if (inCarFailedPostListAirpair.get(i).equals("")) {
                continue;
            }

            InCar inCarMileage = CacheMemoryHelper.getInCarMileageRepost(inCarFailedPostListAirpair.get(i));

            // A missing cached record cannot be sent, so its id is taken out of the queue and the
            // walk continues.
            if (inCarMileage == null) {
                CacheMemoryHelper.removeInCarMileageRepost(inCarFailedPostListAirpair.get(i));
                continue;
            }

            // Either an older version or an older lastSeenTimestamp makes the pending value stale.
            // For example, cached version 3 against registry version 4 is removed even if its
            // timestamp is newer.
            InCar db_value = InCar.getInstance(inCarMileage.getAirpair());
            if (inCarMileage.getVersion() < db_value.getVersion() || inCarMileage.getLastSeenTimestamp() < db_value.getLastSeenTimestamp()) {
                CacheMemoryHelper.removeInCarMileageRepost(inCarFailedPostListAirpair.get(i));
                continue;
            }

            // The guard above requires lastError to be empty, so this always records the airpair
            // being posted. That blocks further in-car and mileage retries until a completion
            // clears it.
            if (lastError.equals("")) {
                lastError = inCarFailedPostListAirpair.get(i);
            }
            postMileage(inCarMileage);
            return;
        }

        // Reached only when no entry was posted, so clearing the flags here cannot release a
        // request that is still in flight.
        lastError = "";
        repostInProgress = false;
        checkRepostData();
    }

    /**
     * Posts one pending mileage entry through updateMileage as a normal update, never a reset.
     * Every outcome clears lastError and repostInProgress. Only success removes the entry, re-runs
     * checkRepostData and refreshes the in-car list; a failure leaves the entry for whatever calls
     * checkRepostData next.
     */
    public static void postMileage(
            InCar inCarMileageRepost
    ) {
        long factoryMileage = inCarMileageRepost.getFactoryMileage();
        long totalMileage = inCarMileageRepost.getTotalMileage();
        // The long mileage values are narrowed with an int cast, so a value above
        // Integer.MAX_VALUE wraps: 2147483648 becomes -2147483648. totalMileage fills the "total"
        // field and factoryMileage the "factory" field.
        updateMileage(
                inCarMileageRepost,
                false,
                (int)inCarMileageRepost.getCurrentMileage(),
                (int)totalMileage,
                (int)factoryMileage,
                new MileageCallback() {
                    @Override
                    public void onError(String message) {
                        // onError, onCancel after a 403 and onNoInternetConnection after a missing
                        // reply all do the same reset. The entry stays queued and the chain waits
                        // for another trigger, such as the next list refresh.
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
                        // The entry is removed before the flags are cleared, so the
                        // checkRepostData call right after cannot pick the same airpair again.
                        CacheMemoryHelper.removeInCarMileageRepost(inCarMileageRepost.getAirpair());

                        lastError = "";
                        repostInProgress = false;
                        checkRepostData();
                        // Refreshes the registry from the server. That refresh normally reaches
                        // checkRepostData again through loadFromLocalMemory and clearUnusedCache.
                        getInCarList(null);
                    }
                }
        );
    }

    /**
     * Same queue walk as retryMileagePosts, over INCAR_FAILED_POST and the in-car repost cache.
     * Missing or stale entries are removed, the first usable one is handed to repostInCar and the
     * method returns, and an exhausted list clears the flags and calls checkRepostData.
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
            // A lower version or an older lastSeenTimestamp than the registry copy drops the
            // pending edit instead of sending it. For example, pending lastSeen 90 against
            // registry 100 is removed.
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
     * Sends a pending car record as an update (action 1) addressed by its key, with version,
     * vehicle details and both limit tables. On success it re-saves dependent sensors, removes the
     * pending entry and continues the repost chain. Every failure clears lastError and
     * repostInProgress. The entry is removed only for the two server messages tested below;
     * otherwise it stays for a later pass.
     */
    public static void repostInCar(
            InCar inCar
    ) {
        Log.e("DocumentHelper", "repostInCarRecord " + inCar.getAirpair());
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");

        // Without a key there is no record to address, so the entry is discarded and the chain
        // moves on at once.
        if (inCar.getKey() == null || inCar.getKey().isEmpty()) {
            lastError = "";
            repostInProgress = false;
            CacheMemoryHelper.removeInCarRepost(inCar.getAirpair());
            checkRepostData();
            return;
        }

        // The key travels in the query string. The body still carries secretKey, which is a
        // separate field.
        String url = FoboApplication.hubUrl + "/v1/tire?token=" + token + "&key=" + inCar.getKey();

        try {
            JSONObject postDataParams = new JSONObject();
            // action 1 is the update marker, the same value saveInCarDocument sends for an
            // existing record. releaseInCar sends 2.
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

            // Vehicle details are nested under "details" as vehicleMake, vehicleModel and
            // vehicleYear, the same shape getInCarList reads back.
            JSONObject details = new JSONObject();
            details.put("vehicleMake", inCar.getVehicleMake());
            details.put("vehicleModel", inCar.getVehicleModel());
            details.put("vehicleYear", inCar.getVehicleYear());
            postDataParams.put("details", details);

            // A non-empty pressure map must contain FT and RT entries. If one is missing, data is
            // null, data.get throws, and the outer catch clears the flags while keeping the entry.
            // A null or empty map is sent as an empty object.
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

                // Spare-tire limits sit in a nested map under "spareTires", keyed by spare id, and
                // are flattened next to FT and RT in the JSON. For example FT, RT and a spare S1
                // become three sibling keys.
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
                postDataParams.put("pressureSettings", new JSONObject());
            }

            // Off-road limits carry only FT and RT. Spare tires have no off-road entry, in this
            // body or in getInCarList's parse.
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
            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener() {
                @Override
                public void onResponse(Object result) {
                    handleResponse((JSONObject) result);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        Log.e("DocumentHelper", "repostInCarRecord: onResponse: " + response.toString());
                        // A reply without "success" throws into the catch below, which clears the
                        // flags and keeps the entry.
                        boolean success = response.getBoolean("success");

                        if (success) {
                            Log.e("DocumentHelper", "repostInCarRecord: save incar success");

                            // After the car update, each of its sensors gets its alert type
                            // recomputed and is saved, but only when the registry copy is at least
                            // as recent as any pending sensor repost. The save callback is empty,
                            // so the outcome of these sensor saves is not tracked here.
                            if (inCar.getSensors() != null && inCar.getSensors().size() > 0) {
                                for (String sensorId : inCar.getSensors().values()) {
                                    Sensor db_sensor = Sensor.getInstance(sensorId);
                                    Sensor cache_sensor = CacheMemoryHelper.getSensorRepost(sensorId);

                                    // A pending repost with a strictly newer lastSeenTimestamp
                                    // wins; that sensor is skipped and left for
                                    // repostFailedSensors. With equal timestamps the registry copy
                                    // is saved.
                                    if (db_sensor != null && (cache_sensor == null ||
                                            db_sensor.getLastSeenTimestamp() >= cache_sensor.getLastSeenTimestamp())) {
                                        // The recomputed alert type replaces the stored one before
                                        // the sensor is cached and posted, whether or not it
                                        // changed. saveInCarDocument, by contrast, saves only
                                        // sensors whose alert actually changed.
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
                                                    public void onError(String message) {}

                                                    @Override
                                                    public void onNoInternetConnection() {}

                                                    @Override
                                                    public void onUnauthorized() {}
                                                }
                                        );
                                    }
                                }
                            }

                            // The entry is removed before checkRepostData so the next pass does
                            // not find this airpair again.
                            CacheMemoryHelper.removeInCarRepost(inCar.getAirpair());

                            // The flags are cleared after removal and before checkRepostData, so
                            // the dispatcher can start the next entry.
                            lastError = "";
                            repostInProgress = false;
                            checkRepostData();
                            getInCarList(null);
                        } else {
                            Log.e("DocumentHelper", "repostInCarRecord: save incar failed");

                            // The flags are cleared before the message is read, so every failure
                            // leaves the guard open. If "message" is missing, getString throws and
                            // the catch clears the flags as well.
                            lastError = "";
                            repostInProgress = false;
                            String message = response.getString("message");
                            if (message == null || message.isEmpty() || message.equals("")) {
                                return;
                            }

                            Log.e("DocumentHelper", "repostInCarRecord: save incar message = " + message);

                            // Only these two messages remove the entry. Any other failure message
                            // leaves the entry cached for a later retry.
                            if (message.toLowerCase().contains("server version is")) {
                                // Matching is a case-insensitive substring search, so any message
                                // containing "server version is" drops the entry, and the chain
                                // continues through checkRepostData.
                                CacheMemoryHelper.removeInCarRepost(inCar.getAirpair());

                                lastError = "";
                                repostInProgress = false;
                                checkRepostData();
                            }

                            else if (message.toLowerCase().contains("user cannot proceed this function")) {
                                // Unlike the version case, this path refreshes the in-car list
                                // instead of calling checkRepostData directly. The refresh reaches
                                // checkRepostData through loadFromLocalMemory and
                                // clearUnusedCache.
                                CacheMemoryHelper.removeInCarRepost(inCar.getAirpair());

                                lastError = "";
                                repostInProgress = false;
                                getInCarList(null);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("DocumentHelper", "repostInCarRecord: Exception e " + e.getMessage());

                        // Any exception in the reply handler, including a failed reply with no
                        // "message", clears the flags and keeps the entry without calling
                        // checkRepostData.
                        lastError = "";
                        repostInProgress = false;
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Here the body is matched as raw text, not parsed JSON, so the two phrases
                    // drop the entry wherever they appear in it. The flags are cleared first.
                    // Neither branch calls checkRepostData directly; only the permission branch
                    // continues, through getInCarList.
                    if (error.networkResponse != null) {
                        int responseCode = error.networkResponse.statusCode;
                        try {
                            String jsonError = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));

                            Log.e("DocumentHelper", "repostInCarRecord: onErrorResponse: save incar ResponseCode = " + responseCode + ", JSON = " + jsonError);

                            lastError = "";
                            repostInProgress = false;

                            // An empty error body returns with the entry kept and no further step.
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
                        // With no HTTP reply the entry stays cached and the chain stops until
                        // something else calls checkRepostData.
                        lastError = "";
                        repostInProgress = false;
                    }
                }
            });
        } catch (Exception e) {
            Log.e("DocumentHelper", "repostInCarRecord: Exception e " + e.getMessage());

            // Failures while building the body end here, such as a limit map missing FT or RT: the
            // flags are cleared and the entry is kept.
            lastError = "";
            repostInProgress = false;
            e.printStackTrace();
        }
    }

    /**
     * Looks up the newest non-beta firmware for one family code and returns version, description,
     * binary reference and upload date as strings. Every failure, parse errors included, ends in
     * onFailure with a server message, "" or exception_error_503_message. The exception is a
     * missing HTTP reply, which gives onNoInternetConnection.
     */
    public static void getFirmwareList(Context context, boolean getLatestVersionForFrontWheel, boolean getFirstAndSecondGen, final FirmwareListCallback callback) {
        Log.e(TAG, "getFirmwareList");
        String urlGetFirmwareList = FoboApplication.firmwareBaseUrl + "/v1/firmware-search?code=";

        // The code comes from the two flags. Front with getFirstAndSecondGen gives FTM3, front
        // without it gives FTM5, and any rear request gives FT whatever the second flag says;
        // beta=0 is always appended.
        if (getLatestVersionForFrontWheel) {
            if (getFirstAndSecondGen) {
                urlGetFirmwareList += "FTM3&beta=0";
            } else {
                urlGetFirmwareList += "FTM5&beta=0";
            }
        } else {
            // Get rear wheel code
            urlGetFirmwareList += "FT&beta=0";
        }

        Log.e(TAG, "getFirmwareList: url: " + urlGetFirmwareList);
        try {
            JSONObject postDataParams = new JSONObject();
            Log.e(TAG, "getFirmwareList: postDataParams = " + postDataParams);
            ApiClient.prepareWithContext(FoboApplication.instance.getRequestContext());
            ApiClient.sendGet(FoboApplication.instance.getApplicationContext(), urlGetFirmwareList, postDataParams, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.e(TAG, "getFirmwareList: onResponse: " + response.toString());
                        boolean success = response.getBoolean("success");
                        if (success) {
                            Log.e(TAG, "getFirmwareList: success");
                            String version = "";
                            // Each field falls back to "" when absent or empty; has() is checked
                            // first because getString throws on a missing key. The reply's "code"
                            // becomes bin, and "date" becomes the uploadedAt argument.
                            if (response.has("version") && response.getString("version") != null && !response.getString("version").equals("")) {
                                version = response.getString("version");
                            }
                            String description = "";
                            if (response.has("description") && response.getString("description") != null && !response.getString("description").equals("")) {
                                description = response.getString("description");
                            }
                            String uploadedDate = "";
                            if (response.has("date") && response.getString("date") != null && !response.getString("date").equals("")) {
                                uploadedDate = response.getString("date");
                            }
                            String bin = "";
                            if (response.has("code") && response.getString("code") != null && !response.getString("code").equals("")) {
                                bin = response.getString("code");
                            }

                            callback.onDataReceived(version, description, bin, uploadedDate);
                        } else {
                            // A failed reply without "message" reports onFailure with "", not a
                            // localized string.
                            String message = "";
                            if (response.has("message")) {
                                message = response.getString("message");
                            }
                            Log.e(TAG, "getFirmwareList: message: " + message);

                            callback.onFailure(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "getFirmwareList: response code: 503");
                        String message = FoboApplication.instance.getString(R.string.exception_error_503_message);
                        callback.onFailure(message);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        final int responseCode = response.statusCode;
                        try {
                            String json = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            Log.e(TAG, "getFirmwareList: onErrorResponse: ResponseCode = " + responseCode
                                    + ", JSON = " + json);

                            JSONObject jsonObject = new JSONObject(json);

                            // 5xx uses err_server. The 400 branch and the final branch behave the
                            // same: "message" when present and not JSON null, else
                            // exception_error_503_message. A body that is not JSON reaches the
                            // catch below and gets the same fallback.
                            if (responseCode >= 500 && responseCode <= 599) {
                                final String message = FoboApplication.instance.getString(R.string.err_server);
                                callback.onFailure(message);

                            } else if (responseCode == 400) {
                                if (!jsonObject.isNull("message")) {
                                    callback.onFailure(jsonObject.getString("message"));
                                } else {
                                    final String message = FoboApplication.instance.getString(R.string.exception_error_503_message);
                                    callback.onFailure(message);
                                }
                            } else {
                                if (!jsonObject.isNull("message")) {
                                    callback.onFailure(jsonObject.getString("message"));
                                } else {
                                    final String message = FoboApplication.instance.getString(R.string.exception_error_503_message);
                                    callback.onFailure(message);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "getFirmwareList: response code: 504 - 1");
                            String message = FoboApplication.instance.getString(R.string.exception_error_503_message);
                            callback.onFailure(message);
                        }
                    } else {
                        Log.e(TAG, "getFirmwareList: response code: 504 - 2");
                        callback.onNoInternetConnection();
                    }
                }
            }, null);
        } catch (Exception e) {
            // If the send call itself throws, the 503 wording is reported synchronously, before
            // getFirmwareList returns.
            e.printStackTrace();
            Log.e(TAG, "getFirmwareList: Exception e " + e.getMessage());
            String message = FoboApplication.instance.getString(R.string.exception_error_503_message);
            callback.onFailure(message);
        }
    }

    /**
     * Fetches the service records for one airpair and keeps those whose serial_number is a loaded
     * car. It schedules reminders, caches the services and lists their record ids under
     * SERVICE_LIST_LOCAL_MEMORY. Every outcome ends in loadServicesFromLocalMemory: success, a
     * failed or unparsable reply, an error status, a missing connection and a send failure. A
     * non-null callback therefore always gets onFinished; loadFromLocalMemory passes null.
     */
    public static void getServiceList(String airPair, final FinishedCallback callback) {
        Log.e(TAG, "getServiceList ");

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        // project=1 is the same tag that migrateService and insertService send in their bodies.
        String urlGetServiceList = FoboApplication.baseUrl + "/v1/incar_service_list?token=" + token + "&airpair=" + airPair + "&project=1";
        // The token is masked so it does not end up in the log
        Log.e(TAG, "getServiceList: url = " + urlGetServiceList.replace("token=" + token, "token=***"));

        try {
            JSONObject postDataParams = new JSONObject();

            ApiClient.prepareWithContext(FoboApplication.instance.getRequestContext());
            ApiClient.sendGet(FoboApplication.instance.getApplicationContext(), urlGetServiceList, postDataParams, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        String recordIds = "";
                        if (success) {
                            Log.e(TAG, "getServiceList: success");

                            HashMap<String, Service> services = new HashMap<>();
                            JSONArray result = response.getJSONArray("result");
                            Log.e(TAG, "getServiceList: " + result.toString());

                            for (int i = 0; i < result.length(); i++) {
                                JSONObject item = result.getJSONObject(i);
                                // getString, and the getInt and getLong calls below, throw on a
                                // missing key. That sends the whole reply to the catch, which
                                // falls back to cached services.
                                String serialNumber = item.getString("serial_number");

                                // Only services of known in-car devices are kept
                                if (InCar.getIncarList().containsKey(serialNumber)) {
                                    Service service = new Service();
                                    // The service takes the loaded car's name as it stands when
                                    // the reply is parsed.
                                    service.setInCarName(InCar.getInstance(serialNumber).getName());
                                    service.setInCarId(serialNumber);
                                    service.setRecordId(item.getInt("record_id"));
                                    service.setLastService(item.getLong("last_service"));
                                    service.setNextService(item.getLong("next_service"));
                                    service.setItem(item.getString("item"));
                                    service.setDescription(item.getString("description"));
                                    service.setBda(item.getString("bda"));
                                    service.setUserId(item.getInt("user_id"));

                                    // isNull is true for both a missing key and JSON null; either
                                    // way -1 is stored and no alarm is set. Any value other than
                                    // -1, 0 included, schedules a reminder, and it does so again
                                    // on every fetch.
                                    if (!item.isNull("alert_before")) {
                                        service.setAlertBefore(item.getLong("alert_before"));
                                        if (service.getAlertBefore() != -1L) {
                                            ReminderHelper.addAlarm(FoboApplication.instance.getApplicationContext(), service);
                                        }
                                    } else {
                                        service.setAlertBefore(-1L);
                                    }

                                    // Services are keyed by record_id, so a duplicate id in the
                                    // reply keeps only the last item.
                                    services.put(String.valueOf(service.getRecordId()), service);
                                }
                            }

                            // The list preference is rebuilt with a trailing comma: record ids 12
                            // and 15 give "12,15,", in HashMap iteration order. It is replaced,
                            // not merged, so afterwards it holds only this reply's records.
                            for (Map.Entry<String, Service> entry : services.entrySet()) {
                                recordIds = recordIds + entry.getValue().getRecordId() + ",";
                                CacheMemoryHelper.storeService(entry.getValue());
                            }

                            FoboApplication.instance.putStringPreference("SERVICE_LIST_LOCAL_MEMORY", recordIds);
                            loadServicesFromLocalMemory(callback);
                        } else {
                            Log.e(TAG, "getServiceList: failed");
                            // A failed reply without "message" makes getString throw. The catch
                            // still loads the cached services, so the outcome is the same.
                            String message = response.getString("message");
                            if (message != null && !message.isEmpty() && !message.equals("")) {
                                Log.e(TAG, "getServiceList: message = " + message);
                            }
                            loadServicesFromLocalMemory(callback);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "getServiceList: e " + e.getMessage());
                        e.printStackTrace();
                        loadServicesFromLocalMemory(callback);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        final int responseCode = response.statusCode;
                        try {
                            Log.e(TAG, "getServiceList: onErrorResponse: ResponseCode = " + responseCode
                                    + ", JSON = " + new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers, "utf-8")));
                        } catch (Exception e) {
                            Log.e(TAG, "getServiceList: onErrorResponse: e " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        Log.e(TAG, "getServiceList: onErrorResponse: error " + error.getMessage() + ", " + error.getLocalizedMessage());
                    }
                    // Every error status and a missing reply also fall back to cached services.
                    loadServicesFromLocalMemory(callback);
                }
            }, null);
        } catch (Exception e) {
            Log.e(TAG, "getServiceList: e " + e.getMessage());
            e.printStackTrace();
            loadServicesFromLocalMemory(callback);
        }
    }

    /**
     * Loads the log entries of one support case into the shared Support instance for supportId.
     * The callback fires only when the reply succeeds and parses. Failures, error statuses and a
     * missing connection are only logged, so callers get no call in those cases.
     */
    public static void getSupportCase(final String supportId, final SimpleCallback callback) {
        Log.e(TAG, "getSupportCase ");

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String urlGetSupportCase = FoboApplication.baseUrl + "/v1/support/list?token=" + token + "&id=" + supportId;
        // The token is masked so it does not end up in the log
        Log.e(TAG, "getSupportCase: url = " + urlGetSupportCase.replace("token=" + token, "token=***"));

        try {
            JSONObject postDataParams = new JSONObject();

            ApiClient.prepareWithContext(FoboApplication.instance.getRequestContext());
            ApiClient.sendGet(FoboApplication.instance.getApplicationContext(), urlGetSupportCase, postDataParams, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            Log.e(TAG, "getSupportCase: success");

                            JSONArray result = response.getJSONArray("result");
                            Log.e(TAG, "getSupportCase: " + result.toString());

                            // Only the first element of "result" is read. An empty array makes
                            // getJSONObject(0) throw, which is logged and leaves the callback
                            // uncalled.
                            JSONObject jsonSupport = result.getJSONObject(0);
                            Log.e(TAG, "getSupportCase: jsonSupport = " + jsonSupport.toString());

                            JSONArray logs = jsonSupport.getJSONArray("logs");
                            List<HashMap<String, Object>> supportLogs = new ArrayList<>();
                            for (int i = 0; i < logs.length(); i++) {
                                JSONObject log = logs.getJSONObject(i);
                                HashMap<String, Object> supportLog = new HashMap<>();
                                // Each log becomes a map with from, time (taken from created_at),
                                // content and admin. attachment and filename fall back to "" when
                                // missing or JSON null.
                                supportLog.put("from", log.getString("from"));
                                supportLog.put("time", log.getLong("created_at"));
                                supportLog.put("content", log.getString("content"));
                                supportLog.put("admin", log.getBoolean("admin"));
                                if (!log.isNull("attachment")) {
                                    supportLog.put("attachment", log.getString("attachment"));
                                } else {
                                    supportLog.put("attachment", "");
                                }
                                if (!log.isNull("filename")) {
                                    supportLog.put("filename", log.getString("filename"));
                                } else {
                                    supportLog.put("filename", "");
                                }
                                supportLogs.add(supportLog);
                            }

                            Support.getInstance(supportId).setSupportLogs(supportLogs);
                            callback.onComplete();
                        } else {
                            Log.e(TAG, "getSupportCase: failed");
                            String message = response.getString("message");
                            if (message != null && !message.isEmpty() && !message.equals("")) {
                                Log.e(TAG, "getSupportCase: message = " + message);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "getSupportCase: e " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        final int responseCode = response.statusCode;
                        try {
                            Log.e(TAG, "getSupportCase: onErrorResponse: ResponseCode = " + responseCode
                                    + ", JSON = " + new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers, "utf-8")));
                        } catch (Exception e) {
                            Log.e(TAG, "getSupportCase: onErrorResponse: e " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        Log.e(TAG, "getSupportCase: onErrorResponse: error " + error.getMessage() + ", " + error.getLocalizedMessage());
                    }
                }
            }, null);
        } catch (Exception e) {
            Log.e(TAG, "getSupportCase: e " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fetches the user's support cases and updates the shared Support instance for each support_id
     * in place. As in getSupportCase, onComplete runs only after a successful parse; every other
     * outcome is only logged.
     */
    public static void getSupportList(final SimpleCallback callback) {
        Log.e(TAG, "getSupportList ");

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String urlGetSupportList = FoboApplication.baseUrl + "/v1/support/list?token=" + token;
        // The token is masked so it does not end up in the log
        Log.e(TAG, "getSupportList: url = " + urlGetSupportList.replace("token=" + token, "token=***"));

        try {
            JSONObject postDataParams = new JSONObject();

            ApiClient.prepareWithContext(FoboApplication.instance.getRequestContext());
            ApiClient.sendGet(FoboApplication.instance.getApplicationContext(), urlGetSupportList, postDataParams, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            Log.e(TAG, "getSupportList: success");

                            HashMap<String, Support> supports = new HashMap<>();
                            JSONArray result = response.getJSONArray("result");
                            Log.e(TAG, "getSupportList: " + result.toString());

                            for (int i = 0; i < result.length(); i++) {
                                JSONObject item = result.getJSONObject(i);
                                // A missing field in any of the getString, getInt or getLong calls
                                // aborts the loop through the catch. Cases already updated keep
                                // their new values, and onComplete is not called.
                                int supportId = item.getInt("support_id");

                                Support instance = Support.getInstance(String.valueOf(supportId));
                                instance.setSupportId(supportId);
                                instance.setUserId(item.getInt("user_id"));
                                instance.setEmail(item.getString("email"));
                                instance.setName(item.getString("name"));
                                instance.setTitle(item.getString("title"));
                                instance.setContent(item.getString("content"));
                                instance.setSolved(item.getInt("solved"));
                                instance.setSolvedBy(item.getString("solved_by"));
                                instance.setRemark(item.getString("remark"));
                                instance.setCreatedTime(item.getLong("created_at"));

                                supports.put(String.valueOf(instance.getSupportId()), instance);

                                Support.getInstance(String.valueOf(supportId));
                                Log.e(TAG, "onResponse: test after get support");
                                Log.e(TAG, "onResponse: " + instance.getSupportId() + " " + instance.getTitle());
                            }

                            callback.onComplete();
                        } else {
                            Log.e(TAG, "getSupportList: failed");
                            String message = response.getString("message");
                            if (message != null && !message.isEmpty() && !message.equals("")) {
                                Log.e(TAG, "getSupportList: message = " + message);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "getSupportList: e " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        final int responseCode = response.statusCode;
                        try {
                            Log.e(TAG, "getSupportList: onErrorResponse: ResponseCode = " + responseCode
                                    + ", JSON = " + new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers, "utf-8")));
                        } catch (Exception e) {
                            Log.e(TAG, "getSupportList: onErrorResponse: e " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        Log.e(TAG, "getSupportList: onErrorResponse: error " + error.getMessage() + ", " + error.getLocalizedMessage());
                    }
                }
            }, null);
        } catch (Exception e) {
            Log.e(TAG, "getSupportList: e " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads the user's pressure and temperature units and stores them as PRESSURE_UNIT and
     * TEMP_UNIT, removing a preference when the server says "Not Set". The registered listener, if
     * any, is told only after a successful reply; failures are only logged and leave both
     * preferences as they were.
     */
    public static void getUserPreference() {
        Log.e(TAG, "getUserPreference ");

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String urlGetServiceList = FoboApplication.baseUrl + "/v1/user?token=" + token;
        // The token is masked so it does not end up in the log
        Log.e(TAG, "getUserPreference: url = " + urlGetServiceList.replace("token=" + token, "token=***"));

        try {
            JSONObject postDataParams = new JSONObject();

            ApiClient.prepareWithContext(FoboApplication.instance.getRequestContext());
            ApiClient.sendGet(FoboApplication.instance.getApplicationContext(), urlGetServiceList, postDataParams, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(final JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        if (success) {
                            Log.e(TAG, "getUserPreference: success");

                            JSONObject result = response.getJSONObject("userPreference");
                            Log.e(TAG, "onResponse: result = " + result.toString());

                            // getString returns the text form of a numeric value, so an index such
                            // as 1 compares as "1" and then goes to getInt.
                            // UnitConverter.indexToUnit gets true for pressure and false for
                            // temperature.
                            if (! result.getString("pressureUnit").equals("Not Set"))
                                FoboApplication.instance.putStringPreference("PRESSURE_UNIT", UnitConverter.indexToUnit(true, result.getInt("pressureUnit")));
                            else
                                FoboApplication.instance.removePreference("PRESSURE_UNIT");

                            if (! result.getString("temperatureUnit").equals("Not Set"))
                                FoboApplication.instance.putStringPreference("TEMP_UNIT", UnitConverter.indexToUnit(false, result.getInt("temperatureUnit")));
                            else
                                FoboApplication.instance.removePreference("TEMP_UNIT");

                            // The listener field is read when the reply arrives, not when the
                            // request starts. A listener cleared in between is not called.
                            if (listener != null) {
                                listener.onComplete();
                            }

                        } else {
                            Log.e(TAG, "getUserPreference: failed");
                            // A failed reply without "message" throws into the catch. In every
                            // failure the stored units stay unchanged and the listener is not
                            // called.
                            String message = response.getString("message");
                            if (message != null && !message.isEmpty() && !message.equals("")) {
                                Log.e(TAG, "getUserPreference: message = " + message);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "getUserPreference: e " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        final int responseCode = response.statusCode;
                        try {
                            String json = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            Log.e(TAG, "getUserPreference: onErrorResponse: ResponseCode = " + responseCode
                                    + ", JSON = " + json);

                        } catch (Exception e) {
                            Log.e(TAG, "getUserPreference: onErrorResponse: e " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        Log.e(TAG, "getUserPreference: onErrorResponse: error " + error.getMessage() + ", " + error.getLocalizedMessage());
                    }
                }
            }, null);
        } catch (Exception e) {
            Log.e(TAG, "getUserPreference: e " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Posts one pending service record to the hub as part of migration. The caller sets
     * inCarSynced first, and every outcome clears it. Success removes the pending record and calls
     * checkMigratePost to continue. A parse exception or a send failure also continues; a failed
     * reply or a network error stops the chain until something else calls checkMigratePost.
     */
    public static void migrateService(final Service serviceData) {
        Log.e("DocumentHelper", "postMigrateService " + serviceData.getItem());
        String appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/insert_service?token=" + appToken;
        Log.e("DocumentHelper", "Url " + url);
        try {
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("incar", serviceData.getInCarId());
            // next and previous carry nextService and lastService. insertService sends the same
            // body; updateService sends "id" in place of incar and no project.
            postDataParams.put("next", serviceData.getNextService());
            postDataParams.put("previous", serviceData.getLastService());
            postDataParams.put("item", serviceData.getItem());
            postDataParams.put("description", serviceData.getDescription());
            postDataParams.put("alert_receive", serviceData.isAlertService());
            postDataParams.put("alert_before", serviceData.getAlertBefore());
            // project 1 is the same tag sent by getServiceList and insertService.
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
                            // The record is removed before checkMigratePost so that
                            // postMigrateService moves on to the next pending service of the same
                            // car.
                            CacheMemoryHelper.removeServiceMigratePost(String.valueOf(serviceData.getRecordId()));
                            inCarSynced = false;
                            checkMigratePost();
                        } else {
                            Log.e("DocumentHelper", "postMigrateService: save service failed");
                            // A failed reply keeps the record and does not continue. The same
                            // service is posted again when migration is next triggered.
                            inCarSynced = false;
                        }

                    } catch (Exception e) {
                        Log.e("DocumentHelper", "postMigrateService: Exception e " + e.getMessage());
                        inCarSynced = false;
                        checkMigratePost();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("DocumentHelper", "postMigrateService: onErrorResponse ");
                    inCarSynced = false;
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
            inCarSynced = false;
            checkMigratePost();
        }

    }

    /**
     * Final migration step for one airpair. Once the cached migration record is marked migrated,
     * its sharees are posted; when none are left, the record is removed and the in-car list
     * refreshed. A missing or unmigrated record is left untouched. For example, a record with two
     * sharees is posted once; on success postInCarSharees empties the list and calls back here,
     * which then takes the removal branch.
     */
    public static void migrateSharees(final String airpair) {
        Log.e("DocumentHelper", "postMigrateSharee: " + airpair);
        InCar incar = CacheMemoryHelper.getInCarMigratePost(airpair);
        if (incar != null) {
            if (incar.isMigrated()) {
                // The sharees are posted with inCarSynced set, so other migration posts wait until
                // postInCarSharees clears it.
                if (incar.getSharees() != null && incar.getSharees().size() > 0) {
                    //migrate sharee
                    inCarSynced = true;
                    postInCarSharees(incar, incar.getSharees());
                } else {
                    Log.e("DocumentHelper","postMigrateSharee: "+ airpair+" complete migration");
                    CacheMemoryHelper.removeInCarMigratePost(airpair);
                    // Refreshing after the removal brings the dispatcher back through
                    // checkRepostData to checkMigratePost, which then sees one fewer pending car.
                    getInCarList(null);
                }
            }
        }

    }

    /**
     * Posts sharee emails for an older tire record identified by key. It touches no migration flag
     * and reports nothing back; success only refreshes the in-car list.
     */
    public static void postOldTireSharees(final String key, final ArrayList<String> sharees) {
        Log.e("DocumentHelper", "postMigrateShareeDocument (from old tire) " + sharees.toString());
        String appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/migration-sharee?token=" + appToken;
        Log.e("DocumentHelper", "Url " + url);
        try {
            JSONObject postDataParams = new JSONObject();
            JSONArray shareeArray = new JSONArray();
            for (String sharee : sharees) {
                shareeArray.put(sharee);
            }
            // The body is an "email" array of addresses plus "secret" set to key. postInCarSharees
            // sends the same shape with the car's key.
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

	/**
	 * Posts the sharees of a migrated car. On success the sharee list is emptied and the record
	 * stored before migrateSharees is called again, which lets that method take its completion
	 * branch. A failed reply or a network error only clears inCarSynced, so the sharees are posted
	 * again on a later pass.
	 */
	public static void postInCarSharees(final InCar incar, ArrayList<String> sharees) {
        Log.e("DocumentHelper", "postMigrateShareeDocument " + sharees.toString());
        String appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/migration-sharee?token=" + appToken;
        Log.e("DocumentHelper", "Url " + url);
        try {
            JSONObject postDataParams = new JSONObject();
            JSONArray shareeArray = new JSONArray();
            for (String sharee : sharees) {
                shareeArray.put(sharee);
            }
            postDataParams.put("email", shareeArray);
            // "secret" takes the key set on the record by postMigrateInCarDocument, or copied from
            // the registry in postMigrateInCar.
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
                            // Emptying the list before migrateSharees runs is what ends the sharee
                            // step; with sharees still present that method would post them again.
                            incar.setSharees(new ArrayList<String>());
                            CacheMemoryHelper.storeInCarMigratePost(incar);
                            inCarSynced = false;
                            migrateSharees(incar.getAirpair());
                        } else {
                            Log.e("DocumentHelper", "postMigrateShareeDocument: save sharee failed");
                            inCarSynced = false;
                        }

                    } catch (Exception e) {
                        Log.e("DocumentHelper", "postMigrateShareeDocument: Exception e " + e.getMessage());
                        inCarSynced = false;
                        // A reply that cannot be read continues migration through
                        // checkMigratePost, while a failed reply or an error response stops it.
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

        // Rebuilds the in-memory registries from the preference cache, merging the last server
        // lists with the pending migration lists, and then notifies. Sensors are loaded first and
        // handed to BleUtils; cars are then stored, each with its own BleUtils update. The
        // callback runs before the main screen refresh and before clearUnusedCache, which ends in
        // checkRepostData.
        Log.e("DocumentHelper", "readFromLocalMemory ");
        // The car registry is reset, so only cached cars named in the merged list come back. The
        // sensor registry is not reset here.
        InCar.setIncarList(new HashMap<String, InCar>());
        //1. get local list
        String localInCarKey = FoboApplication.instance.getStringPreference("INCAR_LIST_LOCAL_MEMORY", "");
        // getInCarList writes SENSOR_LIST_LOCAL_MEMORY with every wheel and spare sensor bda from
        // the last successful reply.
        String localSensorKey = FoboApplication.instance.getStringPreference("SENSOR_LIST_LOCAL_MEMORY", "");

        // get migratePost
        String migrateIncarKey = FoboApplication.instance.getStringPreference("INCAR_MIGRATE_POST", "");
        // The migration lists are merged in, so cached records still listed for migration are
        // loaded as well.
        String migrateSensorKey = FoboApplication.instance.getStringPreference("SENSOR_MIGRATE_POST", "");

        //2. merge local list
        String mergeSensorKey = CacheMemoryHelper.mergeLists(localSensorKey, migrateSensorKey);

        // An empty merged sensor list skips the whole sensor pass, and BleUtils gets no sensor
        // update.
        if (!mergeSensorKey.isEmpty()) {
            List<String> sensorKey = Arrays.asList(mergeSensorKey.split(","));
            List<String> sensorBda = new ArrayList<String>();
            //3.1 get each sensor
            for (int i = 0; i < sensorKey.size(); i++) {
                Sensor sensor = CacheMemoryHelper.getSensor(sensorKey.get(i));
                Sensor sensorRepost = CacheMemoryHelper.getSensorRepost(sensorKey.get(i));

                // A pending repost is used only when no stored copy exists or its
                // lastSeenTimestamp is strictly newer. For example, repost 200 against stored 100
                // stores the repost, while 100 against 100 keeps the stored copy.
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
                    // A key with neither a stored nor a pending sensor is skipped and not passed
                    // to BleUtils.
                    if (sensor != null) {
                        //3.2 store sensor
                        CacheMemoryHelper.storeSensor(sensor);
                        sensorBda.add(sensor.getBda());
                    }
                }
            }
            //3.3 pass the sensor bda list on
            BleUtils.updateSensors(sensorBda, true);
            BleUtils.refreshSensors();
        }

        //4. merge local list for incar
        String mergeIncarKey = CacheMemoryHelper.mergeLists(localInCarKey, migrateIncarKey);

        //5. proceed if len(list) >0
        if (!mergeIncarKey.isEmpty()) {
            // Keys with no cached car are skipped silently.
            List<String> incarKey = Arrays.asList(mergeIncarKey.split(","));
            //6.1 get each incar
            for (int i = 0; i < incarKey.size(); i++) {
                InCar incar = CacheMemoryHelper.getInCar(incarKey.get(i));
                if (incar != null) {
                    //6.2 store incar
                    CacheMemoryHelper.storeInCar(incar);
                    // Every cached car named in the list is registered and reported to BleUtils by
                    // its bda with true, sharee copies included.
                    BleUtils.updateInCar(incar.getBda(), true);
                    // Service lists are requested only on the first load in the process, only for
                    // cars the user owns rather than shares, and only when the car has a key.
                    if (!incar.isSharee()) {
                        if (enabled && !incar.getKey().isEmpty())
                            getServiceList(incar.getAirpair(), null);
                    }
                }
            }
        }
        // From here on, later loads skip the per-car service requests.
        if (enabled) enabled = false;
        // ProgressTracker.start(1) runs on every load until TimeLog reports the data as extracted.
        if (!TimeLog.isExtracted()) {
            ProgressTracker.start(1);
        }
        if (callback != null)
            callback.onDone();
        // The main screen, when it is shown, rebuilds its pages from the loaded list.
        final Activity shown = FoboApplication.instance.getCurrentActivity();
        if (shown instanceof FoboMainActivity)
            shown.runOnUiThread(() -> ((FoboMainActivity) shown).refreshFromFragment(false));
        // Runs last so the purge compares the lists after the registries are rebuilt. It ends by
        // calling checkRepostData.
        clearUnusedCache();
    }

    /**
     * Resets the Service registry and refills it from the cached services named in
     * SERVICE_LIST_LOCAL_MEMORY, skipping ids with no cached record. An empty preference leaves
     * the registry empty. The callback may be null.
     */
    public static void loadServicesFromLocalMemory(final FinishedCallback callback) {

        Log.e("DocumentHelper", "readServiceFromLocalMemory ");
        Service.setServiceList(new HashMap<String, Service>());
        //1. get local list
        String localServiceKey = FoboApplication.instance.getStringPreference("SERVICE_LIST_LOCAL_MEMORY", "");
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

    /**
     * Asks the hub to release a car (action 2) addressed by its key. Both key and id must be
     * non-empty, otherwise onError with err_occurr is reported without a request; the id is
     * checked but not sent. A 403 with a JSON body gives onUnauthorized, 5xx gives err_server,
     * other statuses the body message or err_occurr, and no reply gives onNoInternetConnection.
     */
    public static void releaseInCar(final InCar incar, final ResultCallback callback) {
        Log.e("DocumentHelper", "releaseInCarDocument " + incar.getAirpair());
        String appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/tire?token=" + appToken;
        boolean error = true;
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
                // action 2 sits beside the update action 1 that saveInCarDocument and repostInCar
                // send to the same endpoint.
                postDataParams.put("action", 2);
                Log.e("DocumentHelper", "releaseInCarDocument: postDataParams = " + postDataParams);

                ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
                ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getBoolean("success")) {
                                Log.e("DocumentHelper", "releaseInCarDocument: success release incar " + incar.getKey());
                                callback.onSuccess();
                            } else {
                                Log.e("DocumentHelper", "releaseInCarDocument: release incar failed");
                                if (response.has("message")) {
                                    String errorMsg = response.getString("message");
                                    callback.onError(errorMsg);
                                } else {
                                    String errorMsg = FoboApplication.instance.getString(R.string.err_occurr);
                                    callback.onError(errorMsg);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("DocumentHelper", "releaseInCarDocument: Exception e " + e.getMessage());
                            e.printStackTrace();
                            String errorMsg = FoboApplication.instance.getString(R.string.err_occurr);
                            callback.onError(errorMsg);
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
                                Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + jsonString);
                                JSONObject jsonObject = new JSONObject(jsonString);
                                // A 403 yields onUnauthorized only when its body is JSON;
                                // otherwise the catch reports err_occurr.
                                if (responseCode == 403) {
                                    callback.onUnauthorized();
                                } else if (responseCode >= 500 && responseCode <= 599) {
                                    String errorMsg = FoboApplication.instance.getString(R.string.err_server);
                                    callback.onError(errorMsg);
                                } else {
                                    if (jsonObject.has("message")) {
                                        String errorMsg = jsonObject.getString("message");
                                        callback.onError(errorMsg);
                                    } else {
                                        String errorMsg = FoboApplication.instance.getString(R.string.err_occurr);
                                        callback.onError(errorMsg);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("DocumentHelper", "saveInCarDocument: onErrorResponse: Exception e " + e.getMessage());
                                e.printStackTrace();
                                String errorMsg = FoboApplication.instance.getString(R.string.err_occurr);
                                callback.onError(errorMsg);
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
                String errorMsg = FoboApplication.instance.getString(R.string.err_occurr);
                callback.onError(errorMsg);
            }

        } else {
            String errorMsg = FoboApplication.instance.getString(R.string.err_occurr);
            callback.onError(errorMsg);
        }
    }

    /**
     * Marks a sensor released by posting its _id with released set to true, addressed by the
     * sensor's key. Key and bda must be non-empty, or onError with err_occurr is reported without
     * a request. Replies map the same way as in releaseInCar.
     */
    public static void releaseSensor(final Sensor sensor, final ResultCallback callback) {
        Log.e("DocumentHelper", "releaseSensorDocument " + sensor.getBda());
        String appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");

        String url = FoboApplication.hubUrl + "/v1/tire/sensor?token=" + appToken + "&key=" + sensor.getKey();

        Log.e("DocumentHelper", "releaseSensorDocument: url = " + url);
        Log.e("DocumentHelper", "releaseSensorDocument: _id = " + sensor.getId());

        if (sensor.getKey() != null && !sensor.getKey().isEmpty() && sensor.getBda() != null
                && !sensor.getBda().isEmpty()) {

            try {
                JSONObject postDataParams = new JSONObject();
                // Only _id and released are sent; the key travels in the URL.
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
                                    callback.onError(errorMsg);
                                } else {
                                    String errorMsg = FoboApplication.instance.getString(R.string.err_occurr);
                                    callback.onError(errorMsg);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            String errorMsg = FoboApplication.instance.getString(R.string.err_occurr);
                            callback.onError(errorMsg);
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
                                    String errorMsg = FoboApplication.instance.getString(R.string.err_server);
                                    callback.onError(errorMsg);
                                } else {
                                    if (jsonObject.has("message")) {
                                        String errorMsg = jsonObject.getString("message");
                                        callback.onError(errorMsg);
                                    } else {
                                        String errorMsg = FoboApplication.instance.getString(R.string.err_occurr);
                                        callback.onError(errorMsg);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("DocumentHelper", "releaseSensorDocument: onErrorResponse: Exception e " + e.getMessage());
                                e.printStackTrace();
                                String errorMsg = FoboApplication.instance.getString(R.string.err_occurr);
                                callback.onError(errorMsg);
                            }
                        } else {
							callback.onNoInternetConnection();
                        }
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
                String errorMsg = FoboApplication.instance.getString(R.string.err_occurr);
                callback.onError(errorMsg);
            }

        } else {
            String errorMsg = FoboApplication.instance.getString(R.string.err_occurr);
            callback.onError(errorMsg);
        }
    }

    /**
     * Re-sends one pending sensor record. The record is dropped from CacheMemoryHelper on success,
     * when the sensor lacks a BDA or id, or when the server says the record is outdated or the car
     * is gone. Any other failure keeps it so a later pass retries it.
     */
    public static void repostSensorDocument(Sensor sensor) {
        Log.e("DocumentHelper", "repostSaveSensorDocument " + sensor.getBda());
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/tire/sensor?token=" + token + "&key=" + sensor.getKey();

        Log.e("DocumentHelper", "repostSaveSensorDocument: url = " + url.replace("token=" + token, "token=***"));
        Log.e("DocumentHelper", "repostSaveSensorDocument: _id = " + sensor.getId());

        // Only bda and id are required here; the key goes into the URL unchecked. A sensor lacking
        // either one is dropped from the repost cache and the chain continues at once.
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
                
                // The name is sent only for spare tires, as in saveSensorDocument.
                if (sensor.getIsSpare()) {
                    js.put("name", sensor.getName());
                }

                // The logged copy hides the sensor's secret key
                JSONObject logged = new JSONObject(js.toString());
                logged.put("secretKey", "***");
                Log.e("DocumentHelper", "repostSaveSensorDocument: postDataParams = " + logged);

                ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());

                ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, js,
                        new Response.Listener<JSONObject>(){
                            @Override
                            public void onResponse(JSONObject response) {
                                try {

                                    Log.e("DocumentHelper", "repostSaveSensorDocument: onResponse: " + response.toString());
                                    boolean success = response.getBoolean("success");

                                    if (response.has("message")) {
                                        Log.e("DocumentHelper", "repostSaveSensorDocument: success save sensor message: " + response.getString("message"));
                                    }

                                    // On success the pending record is removed, then the chain
                                    // continues and the in-car list is refreshed.
                                    if (success) {
                                        Log.e("DocumentHelper", "repostSaveSensorDocument: success save sensor " + sensor.getBda());
                                        CacheMemoryHelper.removeSensorRepost(sensor.getBda());
                                        lastError2 = "";
                                        repostInProgress = false;
                                        checkRepostData();
                                        getInCarList(null);

                                    } else {
                                        Log.e("DocumentHelper", "repostSaveSensorDocument: save sensor failed");
                                        // Two messages, matched case-insensitively, drop the
                                        // pending record; any other failure keeps it. Either way
                                        // the flags are cleared and checkRepostData is called.
                                        if (response.has("message")) {
                                            String err = response.getString("message");
                                            if (err.toLowerCase().contains("server version is")) {
                                                Log.e("DocumentHelper", "repostSaveSensorDocument: skip repost as version is same or lower");
                                                CacheMemoryHelper.removeSensorRepost(sensor.getBda());

                                            } else if (err.toLowerCase().contains("car no longer exist")) {
                                                Log.e("DocumentHelper", "repostSaveSensorDocument: skip repost as car no longer exist");
                                                CacheMemoryHelper.removeSensorRepost(sensor.getBda());
                                                getInCarList( null);
                                            }

                                        }
                                        lastError2 = "";
                                        repostInProgress = false;
                                        checkRepostData();
                                    }
                                } catch (Exception e) {
                                    // A reply that cannot be read clears the flags but does not
                                    // call checkRepostData, so the chain waits for the next
                                    // caller.
                                    e.printStackTrace();
                                    lastError2 = "";
                                    repostInProgress = false;

                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // When error.networkResponse is null there was no HTTP reply. The else branch
                                // only clears the repost state and keeps the record.
                                NetworkResponse data = error.networkResponse;
                                String err;
                                if (data != null) {
                                    int responseCode = data.statusCode;
                                    lastError2 = "";
                                    repostInProgress = false;
                                    try {
                                        String res = new String(data.data, HttpHeaderParser.parseCharset(data.headers, "utf-8"));
                                        Log.e("DocumentHelper", "repostSaveSensorDocument: onErrorResponse: sensor ResponseCode = " + responseCode + ", JSON = " + res);
                                        JSONObject response = new JSONObject(res);
                                        // The same two messages as in the reply path decide
                                        // whether the record is dropped. Unlike that path,
                                        // checkRepostData is not called here, so only the "car no
                                        // longer exist" case continues, through getInCarList.
                                        if (response.has("message")) {
                                            err = response.getString("message");
                                            if (err.toLowerCase().contains("server version is")) {
                                                Log.e("DocumentHelper", "repostSaveSensorDocument: onErrorResponse: skip repost as version is same or lower");
                                                CacheMemoryHelper.removeSensorRepost(sensor.getBda());

                                            } else if (err.toLowerCase().contains("car no longer exist")) {
                                                Log.e("DocumentHelper", "repostSaveSensorDocument: onErrorResponse: skip repost as car no longer exist");
                                                CacheMemoryHelper.removeSensorRepost(sensor.getBda());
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
                // An exception while building the body clears the flags and keeps the record.
                lastError2 = "";
                repostInProgress = false;
                e.printStackTrace();
            }

        } else {
            CacheMemoryHelper.removeSensorRepost(sensor.getBda());
            lastError2 = "";
            repostInProgress = false;
            checkRepostData();
        }
    }

    /**
     * Walks SENSOR_FAILED_POST and re-sends every pending sensor whose car is loaded and still has
     * the same key. Unlike the in-car queue, nothing returns after a post, so every eligible
     * sensor is sent in this one pass while lastError2 holds the first bda. Entries with no cached
     * record, no loaded car, or a key that differs from the car's are removed. When nothing was
     * sent, the flags are cleared and the next queue is tried.
     */
    public static void repostFailedSensors() {
        String sensors = FoboApplication.instance.getStringPreference("SENSOR_FAILED_POST", "");
        boolean retry = false;

        // Nothing happens while the list is empty or another sensor pass holds lastError2.
        if (!sensors.equals("") && lastError2.equals("")) {
            List<String> sensorKeys = Arrays.asList(sensors.split(","));
            for (int i = 0; i < sensorKeys.size(); i++) {
                if (!sensorKeys.get(i).equals("")) {
                    String bda = sensorKeys.get(i);
                    Sensor sensor = CacheMemoryHelper.getSensorRepost(bda);
                    if (sensor != null) {
                        // The sensor's car must be in the loaded registry; a sensor whose car is
                        // not loaded is dropped.
                        if (InCar.getIncarList().containsKey(sensor.getIncarId())) {
                            InCar inCar = InCar.getInstance(sensor.getIncarId());
                            // The sensor's getKey() result is dereferenced directly, so the
                            // pending sensor must carry a key. A mismatch with the car's key
                            // removes the record instead of posting it.
                            if (sensor.getKey().equals(inCar.getKey())) {
                                // The alert type is recomputed and stored back into the repost
                                // cache before posting, so the repost carries the alert for the
                                // current limits.
                                sensor.setAlertType(Sensor.checkAlertType(sensor));
                                CacheMemoryHelper.storeSensorRepost(sensor);
                                // Only the first bda is recorded. Any completion from this pass
                                // clears lastError2, even while other posts from the same pass are
                                // still in flight.
                                if (lastError2.equals("")) lastError2 = bda;
                                retry = true;
                                repostSensorDocument(sensor);

                            } else CacheMemoryHelper.removeSensorRepost(bda);

                        } else CacheMemoryHelper.removeSensorRepost(bda);

                    } else CacheMemoryHelper.removeSensorRepost(bda);
                }

            }

            if (!retry) {
                lastError2 = "";
                repostInProgress = false;
                checkRepostData();
            }

        }

    }

    /**
     * Sends a transfer request for the car identified by createdCarKey, or by fallbackKey when
     * createdCarKey is empty. Every failure path ends in onError, and "" means no server message
     * was available. A missing reply also reports onError(""), not a separate no-connection
     * callback.
     */
    public static void requestOwnershipTransfer(String createdCarKey, String fallbackKey, String email, OwnershipCallback callback) {
        Log.e("DocumentHelper", "requestOwnershipTransfer " + createdCarKey + " " + fallbackKey);
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/ownership-transfer?token=" + token;

        // createdCarKey must be non-null, because isEmpty runs before the try and a null throws to
        // the caller. An empty createdCarKey falls back to fallbackKey: ("", "k2") targets key=k2.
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

            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());

            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, js,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.e("DocumentHelper", "requestOwnershipTransfer: onResponse: " + response.toString());
                                boolean success = response.getBoolean("success");

                                if (success) {
                                    Log.e("DocumentHelper", "requestOwnershipTransfer: success request ownership transfer");
                                    // getString throws if a successful reply has no "message". The
                                    // catch then reports onError("") even though the server
                                    // reported success.
                                    String message = response.getString("message");
                                    callback.onSuccess(message);
                                } else {
                                    Log.e("DocumentHelper", "requestOwnershipTransfer: request ownership transfer failed");
                                    if (response.has("message")) {
                                        String msg = response.getString("message");
                                        callback.onError(msg);
                                    } else {
                                        callback.onError("");
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("DocumentHelper", "requestOwnershipTransfer: Exception e " + e.getMessage());
                                callback.onError("");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("DocumentHelper", "requestOwnershipTransfer: onErrorResponse ");
                            NetworkResponse response = error.networkResponse;

                            if (response != null) {
                                int responseCode = response.statusCode;
                                try {
                                    String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                    Log.e("DocumentHelper", "requestOwnershipTransfer: onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + res);
                                    JSONObject obj = new JSONObject(res);
                                    if (obj.has("message")) {
                                        String msg = obj.getString("message");
                                        callback.onError(msg);
                                    } else {
                                        callback.onError("");
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "requestOwnershipTransfer: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                    callback.onError("");
                                }

                            } else {
                                callback.onError("");
                            }

                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
            callback.onError("");
        }
    }

    /**
     * Sends a tire rotation to the server.
     */
    public static void rotateSensorDocument(Sensor sensor, int oldTirePosition, String oldPosition,
                                            int newTirePosition, String newPosition, ResultCallback callback) {
        // Sends the old and new position of one sensor, addressed by its key. A missing key or bda
        // reports the generic update-failure string without a request. A 403 with a JSON body
        // gives onUnauthorized, 5xx the retry wording, other statuses the body message or the
        // generic string, and no reply gives onNoInternetConnection.
        Log.e("DocumentHelper", "rotateSensorDocument " + sensor.getBda() + " from " + oldPosition + " to " + newPosition);
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/tire/rotate?token=" + token + "&key=" + sensor.getKey();
        
        Log.e("DocumentHelper", "rotateSensorDocument: url = " + url.replace("token=" + token, "token=***"));
        
        // The check comes after the URL is built, as in replaceSensor, and its failure is reported
        // synchronously.
        if (sensor.getKey() == null || sensor.getKey().isEmpty() || sensor.getBda() == null || sensor.getBda().isEmpty()) {
            callback.onError(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
            return;
        }

        try {
            // Both numeric positions and their labels are sent: the old pair under oldTirePosition
            // and oldPosition, the new pair under tirePosition and position.
            JSONObject js = new JSONObject();
            js.put("bda", sensor.getBda());
            js.put("oldTirePosition", oldTirePosition);
            js.put("oldPosition", oldPosition);
            js.put("tirePosition", newTirePosition);
            js.put("position", newPosition);

            Log.e("DocumentHelper", "rotateSensorDocument: postDataParams = " + js);

            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());

            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, js,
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
                                        callback.onError(err);
                                    } else {
                                        callback.onError(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                callback.onError(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse data = error.networkResponse;
                            if (data != null) {
                                int responseCode = data.statusCode;
                                try {
                                    String res = new String(data.data, HttpHeaderParser.parseCharset(data.headers, "utf-8"));
                                    Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + res);
                                    JSONObject response = new JSONObject(res);

                                    if (responseCode == 403) {
                                        callback.onUnauthorized();
                                    } else if (responseCode >= 500 && responseCode <= 599) {
                                        callback.onError(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail_retry));
                                    } else {
                                        if (response.has("message")) {
                                            String err = response.getString("message");
                                            callback.onError(err);
                                        } else {
                                            callback.onError(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
                                        }
                                    }

                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "saveInCarDocument: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                    callback.onError(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
                                }

                            } else {
                                // No network response
                                callback.onNoInternetConnection();
                            }
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
        }
    }

    /**
     * Reports the app version together with the stored notification token as "identity". An empty
     * version gives onError() without a request. Otherwise the outcome is onSuccess, onCancel on a
     * 403 with a JSON body, onNoInternetConnection without a reply, or onFailure with text for
     * everything else.
     */
    public static void saveAppVersion(String version, AppVersionCallback callback) {
        Log.e("DocumentHelper", "saveAppVersion " + version);
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        // NOTIFICATION_TOKEN may be empty; the request is still sent, with an empty identity.
        String fcmToken = FoboApplication.instance.getStringPreference("NOTIFICATION_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/app-version?token=" + token;
        Log.e("DocumentHelper", "Url " + url.replace("token=" + token, "token=***"));

        // version must be non-null, because equals is called on it outside the try.
        if (!version.equals("")) {
            try {
                JSONObject js = new JSONObject();
                js.put("app_version", version);
                js.put("identity", fcmToken);

                Log.e("DocumentHelper", "saveAppVersion: postDataParams = " + js);

                ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());

                ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, js,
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
                                NetworkResponse data = error.networkResponse;
                                if (data != null) {
                                    int responseCode = data.statusCode;
                                    try {
                                        String res = new String(data.data, HttpHeaderParser.parseCharset(data.headers, "utf-8"));
                                        Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + res);
                                        JSONObject response = new JSONObject(res);
                                        if (responseCode == 403) {
                                            // A 403 maps to onCancel here, where the
                                            // ResultCallback posts use onUnauthorized.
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
     * Posts the user's email and country. A failed reply uses its "message" when non-empty, else
     * the generic update-failure string. A 403 with a JSON body gives onCancel, 5xx the retry
     * wording, and no reply onNoInternetConnection.
     */
    public static void updateUserCountry(String email, String country, StatusCallback callback) {

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/user/update-country?token=" + token;

        try {

            JSONObject js = new JSONObject();
            js.put("email", email);
            js.put("country", country);

            Log.d("DocumentHelper", "saveFlag >> postDataParams : " + js);

            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, js,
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
                                    // optString returns "" for a missing key, so the isEmpty test
                                    // alone decides between the server text and the fallback.
                                    String errorMessage = response.optString("message");
                                    if (errorMessage != null && !errorMessage.isEmpty()) {
                                        callback.onError(errorMessage);
                                    } else {
                                        callback.onError(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                callback.onError(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            NetworkResponse data = error.networkResponse;

                            if (data != null) {

                                int responseCode = data.statusCode;
                                Log.e("DocumentHelper", "onErrorResponse: code = " + responseCode);

                                try {

                                    String res = new String(error.networkResponse.data,
                                            HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));

                                    Log.e("DocumentHelper", "replaceSensorDocument: onErrorResponse: replace sensor ResponseCode = " + responseCode + ", JSON = " + res);

                                    JSONObject response = new JSONObject(res);

                                    // The range test is written upper bound first but still covers
                                    // 500 through 599.
                                    if (responseCode == 403) {
                                        callback.onCancel();
                                    } else if (responseCode <= 599 && responseCode >= 500) {
                                        callback.onError(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail_retry));
                                    } else {
                                        if (response.has("message")) {
                                            callback.onError(response.getString("message"));
                                        } else {
                                            callback.onError(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callback.onError(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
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
            callback.onError(FoboApplication.instance.getString(R.string.fobotire_pro_doc_update_fail));
        }
    }

    /**
     * Creates (isNew) or updates a car record on the hub. An update needs the car's key in the URL
     * and sends action 1 plus the current version; a create sends neither but adds the sensor
     * list. On success the returned secret becomes the car's key, and the car is registered,
     * cached and reported to BleUtils before onProgress gets its airpair. Failures go to onError,
     * or to onRetry for a 403 with a JSON body.
     */
    public static void saveInCarDocument(final InCar inCar, final boolean isNew, final InCarSaveListener callback) {
        Log.e("DocumentHelper", "saveInCarDocument " + inCar.getAirpair());

        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        final String endpoint = FoboApplication.hubUrl + "/v1/tire?token=" + APP_TOKEN;

        boolean bError = false;
        String url = endpoint;
        // An update without a key cannot be addressed. bError skips the request, and
        // validation_generic_error2 is reported synchronously at the end.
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
                    // A non-empty map must hold FT and RT entries. A missing one leaves setting
                    // null, setting.get throws, and the outer catch reports
                    // validation_generic_error2. Spare entries under "spareTires" are flattened
                    // beside them.
                    JSONObject pressureSettings = new JSONObject();
                    for (int i = 0; i < tireTypes.length; i++) {
                        final String cTire = tireTypes[i];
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
                    postDataParams.put("pressureSettings", new JSONObject());
                }


                // offRoadSettings
                if (inCar.getOffRoadSettings() != null && inCar.getOffRoadSettings().size() > 0) {
                    // Off-road limits cover only FT and RT.
                    JSONObject offRoadSettings = new JSONObject();
                    for (int i = 0; i < tireTypes.length; i++) {
                        final String cTire = tireTypes[i];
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
                    // Sensors are sent only on create. Each map supplies bda, tire and position
                    // fields, the three readings, lastSeenTimestamp, isSpare, airpair and
                    // secretKey. JSONObject.put with a null value removes the key, so entries
                    // absent from a map are simply left out.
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

                ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());

                ApiClient.sendPost(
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
                                    boolean success = responseJSON.getBoolean("success");

                                    if (success) {
                                        // getString throws when a success reply lacks "secret".
                                        // The catch then reports onError even though the server
                                        // saved the car.
                                        final String key = responseJSON.getString("secret");
                                        inCar.setKey(key);
                                        // The car is registered and cached before onProgress, so
                                        // the caller sees the saved state.
                                        InCar.putInCarList(inCar.getAirpair(), inCar);

                                        CacheMemoryHelper.storeInCar(inCar);

                                        BleUtils.updateInCar(inCar.getBda(), true);

                                        // On update, each sensor whose stored alert type differs
                                        // from Sensor.checkAlertType is corrected and saved.
                                        // lastSeenTimestamp goes up by 1, for example 1000 to
                                        // 1001, so if the save fails and the copy is parked for
                                        // repost, the next getInCarList keeps it over a server
                                        // value of 1000.
                                        if (!isNew) {
                                            if (inCar.getSensors() != null && inCar.getSensors().size() > 0) {
                                                for (String sensorBda : inCar.getSensors().values()) {
                                                    final Sensor sensor = Sensor.getInstance(sensorBda);
                                                    final int sensorAlert = sensor.getAlertType();
                                                    final int checkSensorAlert = Sensor.checkAlertType(sensor);

                                                    if (checkSensorAlert != sensorAlert) {
                                                        Log.e("DocumentHelper", "saveInCarDocument: after success, sensor " + sensor.getBda() + " new sensorAlert " + checkSensorAlert + " vs " + sensorAlert);
                                                        sensor.setAlertType(checkSensorAlert);
                                                        sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() + 1);
                                                        CacheMemoryHelper.storeSensor(sensor);

                                                        saveSensorDocument(sensor, false, new ResultCallback() {
                                                            @Override
                                                            public void onSuccess() {

                                                            }

                                                            @Override
                                                            public void onError(String message) {
                                                                // A failed or unreachable save parks the corrected
                                                                // sensor in the repost cache for
                                                                // repostFailedSensors. A 403 stores nothing.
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

                                // Without error.networkResponse the request is reported as
                                // onNoInternetConnection. With it, the status code and body decide
                                // the outcome: 403 gives onRetry, 5xx gives generic_error, a body
                                // "message" is passed on as is, and anything else gives
                                // generic_error2.
                                if (error.networkResponse != null) {

                                    int ResponseCode = error.networkResponse.statusCode;

                                    try {
                                        String responseError = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));

                                        Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + ResponseCode + ", JSON = " + responseError);
                                        JSONObject responseJSON = new JSONObject(responseError);

                                        if (ResponseCode == 403) { // auth failed
                                            callback.onRetry();
                                        } else if (ResponseCode >= 500 && ResponseCode <= 599) {
                                            String message = FoboApplication.instance.getString(R.string.validation_generic_error);
                                            callback.onError(message);
                                        } else if (responseJSON.has("message")) {
                                            final String message = responseJSON.getString("message");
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
     * Creates or updates one sensor record, addressed by the sensor's key. Key and bda must be
     * non-empty, otherwise validation_generic_error2 is reported without a request. An update also
     * sends _id and version; a create reads the new sensor_id from the reply instead. On success
     * the sensor is cached, registered and reported to BleUtils before onSuccess.
     */
    public static void saveSensorDocument(final Sensor sensor, final boolean isNew, final ResultCallback callback) {
        Log.e("DocumentHelper", "saveSensorDocument " + sensor.getBda());

        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        final String url = FoboApplication.hubUrl + "/v1/tire/sensor?token=" + APP_TOKEN + "&key=" + sensor.getKey();

        // the token is masked in the log
        Log.e("DocumentHelper", "saveSensorDocument: url = " + url.replace("token=" + APP_TOKEN, "token=***"));

        if ((sensor.getKey() == null || sensor.getKey().isEmpty()) || (sensor.getBda() == null || sensor.getBda().isEmpty())) {
            String message = FoboApplication.instance.getString(R.string.validation_generic_error2);
            callback.onError(message);
            return;
        }

        try {
            JSONObject postDataParams = new JSONObject();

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
            // position is the text label derived from tirePosition, so the two values in the body
            // always agree.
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
                postDataParams.put("name", sensor.getName());
            }

            Log.e("DocumentHelper", "saveSensorDocument: postDataParams = " + postDataParams);

            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());

            ApiClient.sendPost(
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
                                if (responseJSON.has("message")) {
                                    Log.e("DocumentHelper", "saveSensorDocument: success save sensor message: " + responseJSON.getString("message"));
                                }

                                if (success) {
                                    Log.e("DocumentHelper", "saveSensorDocument: success save sensor " + sensor.getBda());

                                    // store the sensor ID returned for a new sensor
                                    if (isNew) {
                                        // A create's success reply without sensor_id throws here
                                        // and is reported as onError, even though the server
                                        // accepted the sensor.
                                        final String id = responseJSON.getString("sensor_id");
                                        sensor.setId(id);
                                    }

                                    // store sensor
                                    CacheMemoryHelper.storeSensor(sensor);
                                    Sensor.putSensorList(sensor.getBda(), sensor);

                                    BleUtils.updateSensor(sensor.getBda(), true);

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

                            if (error.networkResponse != null) {

                                int ResponseCode = error.networkResponse.statusCode;

                                try {
                                    String responseError = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
                                    Log.e("DocumentHelper", "saveSensorDocument: onErrorResponse: ResponseCode = " + ResponseCode + ", JSON = " + responseError);
                                    JSONObject responseJSON = new JSONObject(responseError);

                                    // Same mapping as saveInCarDocument, except that a 403 gives
                                    // onUnauthorized and the list refresh is triggered by the "car
                                    // no longer exist" message.
                                    if (ResponseCode == 403) { // auth failed
                                        callback.onUnauthorized();
                                    } else if (ResponseCode >= 500 && ResponseCode <= 599) {
                                        String message = FoboApplication.instance.getString(R.string.validation_generic_error);
                                        callback.onError(message);
                                    } else if (responseJSON.has("message")) {
                                        final String message = responseJSON.getString("message");
                                        // A case-insensitive substring match. The list refresh
                                        // starts before onError is delivered.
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
     * Adds or removes a sharee for the car with the given key. Adding sends only key and action 1,
     * so the email is not part of that body; removing sends key, action 2 and the email. Success
     * returns a map with the reply's name and airpair; a 403 with a JSON body gives onCancel, and
     * no reply gives onNoInternetConnection.
     */
    public static void saveShare(final String key, final String email, final boolean isAdd, final MapResultCallback callback) {
        Log.e("DocumentHelper", "saveSharee " + email + " @ " + key + ", isAdd = " + isAdd);

        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        final String url = FoboApplication.hubUrl + "/v1/fobo-share?token=" + APP_TOKEN;

        // the token is masked in the log
        Log.e("DocumentHelper", "saveSharee: url = " + url.replace("token=" + APP_TOKEN, "token=***"));

        try {
            JSONObject postDataParams = new JSONObject();

            if (isAdd) {
                postDataParams.put("key", key);
                postDataParams.put("action", 1);
            } else {
                postDataParams.put("key", key);
                postDataParams.put("action", 2);
                postDataParams.put("email", email);
            }

            Log.e("DocumentHelper", "saveSharee: postDataParams = " + postDataParams);

            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());

            ApiClient.sendPost(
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

                                    // A success reply must carry both name and airpair; a missing
                                    // one is reported as onError.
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

                            if (error.networkResponse != null) {

                                int ResponseCode = error.networkResponse.statusCode;

                                try {
                                    String responseError = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));

                                    Log.e("DocumentHelper", "saveSharee: onErrorResponse: ResponseCode = " + ResponseCode + ", JSON = " + responseError);
                                    JSONObject responseJSON = new JSONObject(responseError);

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
     * With set false the argument is ignored and the slot cleared.
     */
    public static void setUserPreferenceListener(boolean set, ActionCallback2 actionCallback2)
    {
        if (set) {
            listener = actionCallback2;
        } else {
            listener = null;
        }
    }

    /**
     * Posts a mileage change for the car. A reset sends action 2 with the key alone; otherwise
     * action 1 sends mileage, distance as "total" and newMileage as "factory". For example,
     * updateMileage(car, false, 120, 5400, 300, cb) posts mileage 120, total 5400 and factory 300.
     * A 403 with a JSON body gives onCancel, 5xx connect_to_hub_error, and no reply
     * onNoInternetConnection.
     */
    public static void updateMileage(final InCar inCar, boolean isReset, final int mileage, final int distance, final int newMileage, final MileageCallback mileageCallback)
    {
        Log.e("DocumentHelper", "updateMileage " + inCar.getBda()+ ", reset = " + isReset);
        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/tire/mileage?token="+APP_TOKEN;
        Log.e("DocumentHelper", "Url " + url.replace("token=" + APP_TOKEN, "token=***"));

        try {
            //input your API parameters
            JSONObject postDataParams = new JSONObject();
            // The key goes in the body here, not in the URL as in the tire posts.
            postDataParams.put("key", inCar.getKey());

            if (isReset) {
                // A reset ignores all three mileage arguments.
                postDataParams.put("action", 2);
            } else {
                postDataParams.put("action", 1);
                postDataParams.put("mileage", mileage);
                postDataParams.put("total", distance);
                postDataParams.put("factory", newMileage);
            }

            Log.e("DocumentHelper", "updateMileage: postDataParams = " + postDataParams);

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response)
                {
                    try {
                        boolean success = response.getBoolean("success");
                        if (success) {
                            Log.e("DocumentHelper", "updateMileage: successful");
                            mileageCallback.onSuccess();

                        } else {
                            Log.e("DocumentHelper", "updateMileage: failed to update");
                            if (response.has("message")) {
                                String message = response.getString("message");
                                Log.e("DocumentHelper", "updateMileage: " + message);
                                mileageCallback.onError(message);
                            } else {
                                // A failed reply without "message" falls back to network_error.
                                String message = FoboApplication.instance.getString(R.string.network_error);
                                mileageCallback.onError(message);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        String message = FoboApplication.instance.getString(R.string.network_error);
                        mileageCallback.onError(message);
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("DocumentHelper", "updateMileage: onErrorResponse: ");
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null){
                        int mStatusCode = networkResponse.statusCode;
                        try {
                            String jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "updateMileage: onErrorResponse: ResponseCode = " + mStatusCode + ", JSON = " + jsonString);

                            JSONObject jObj = new JSONObject(jsonString);
                            if (mStatusCode == 403) {
                                mileageCallback.onCancel();
                            } else if(mStatusCode >= 500 && mStatusCode <= 599) {
                                String message = FoboApplication.instance.getString(R.string.connect_to_hub_error);
                                mileageCallback.onError(message);
                            } else if (jObj.has("message")) {
                                String message = jObj.getString("message");
                                mileageCallback.onError(message);
                            } else {
                                String message = FoboApplication.instance.getString(R.string.network_error);
                                mileageCallback.onError(message);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            String message = FoboApplication.instance.getString(R.string.network_error);
                            mileageCallback.onError(message);
                        }
                    } else {
                        mileageCallback.onNoInternetConnection();
                    }
                }
            };

            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, responseListener, errorListener);

        } catch (Exception e){
            e.printStackTrace();
            String message = FoboApplication.instance.getString(R.string.network_error);
            mileageCallback.onError(message);
        }
    }

    /**
     * Creates a support case, or updates one when isUpdate adds support_id. A success reply must
     * carry supportId, logId and message; a missing one becomes onFailure through the catch. There
     * is no 403 branch, so a 403 is reported like any other status, with its message or
     * network_error.
     */
    public static void saveSupport(final Support support, boolean isUpdate, final PairCallback pairCallback)
    {
        Log.e("DocumentHelper", "saveSupport " + support.getSupportId());
        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/support?token="+APP_TOKEN;
        Log.e("DocumentHelper", "Url " + url.replace("token=" + APP_TOKEN, "token=***"));

        try {
            //input your API parameters
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("title", support.getTitle());
            postDataParams.put("content", support.getContent());

            if(isUpdate)
                postDataParams.put("support_id", support.getSupportId());

            Log.e("DocumentHelper", "saveSupport: postDataParams = " + postDataParams);

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.e("DocumentHelper", "saveSupport: onResponse: " + response.toString());
                        boolean success = response.getBoolean("success");
                        if (success) {
                            String supportID = response.getString("supportId");
                            String logID = response.getString("logId");
                            Log.e("DocumentHelper", "saveSupport Success: " + response.getString("message"));
                            pairCallback.onPairReceived(supportID, logID);

                        } else {
                            if (response.has("message")) {
                                String message = response.getString("message");
                                pairCallback.onFailure(message);
                            } else {
                                String message = FoboApplication.instance.getString(R.string.network_error);
                                pairCallback.onFailure(message);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("DocumentHelper", "saveSupport On Catch Error, message: " + e.getMessage());

                        String message = FoboApplication.instance.getString(R.string.network_error);
                        pairCallback.onFailure(message);
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int mStatusCode = networkResponse.statusCode;
                        try {

                            String jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "saveSupport: ResponseCode = " + mStatusCode + ", JSON = " + jsonString);

                            JSONObject jObj = new JSONObject(jsonString);
                            if(mStatusCode >= 500 && mStatusCode <= 599) {
                                String message = FoboApplication.instance.getString(R.string.connect_to_hub_error);
                                pairCallback.onFailure(message);
                            } else if(jObj.has("message")) {
                                String message = jObj.getString("message");
                                pairCallback.onFailure(message);
                            } else {
                                String message = FoboApplication.instance.getString(R.string.network_error);
                                pairCallback.onFailure(message);
                            }

                        } catch (Exception e) {
                            Log.e("DocumentHelper", "saveSupport: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();

                            String message = FoboApplication.instance.getString(R.string.network_error);
                            pairCallback.onFailure(message);
                        }
                    } else {
                        pairCallback.onNoInternetConnection();
                    }
                }
            };

            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, responseListener, errorListener);

        } catch (Exception e){
            Log.e("DocumentHelper", "saveSupport: Exception e " + e.getMessage());
            e.printStackTrace();
            String message = FoboApplication.instance.getString(R.string.network_error);
            pairCallback.onFailure(message);
        }
    }

    /**
     * Saves the pressure and temperature unit indexes, the same indexes getUserPreference converts
     * with UnitConverter. A success reply without "message" throws in the log call and reports
     * onError with network_error.
     */
    public static void saveUserPreference(int pressureUnit, int temperatureUnit, final ResultCallback supportCallback)
    {
        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/user?token="+APP_TOKEN;
        Log.e("DocumentHelper", "saveUserPreference: url = " + url.replace("token=" + APP_TOKEN, "token=***"));

        try {
            //input your API parameters
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("pressureUnit", pressureUnit);
            postDataParams.put("temperatureUnit", temperatureUnit);
            Log.e("DocumentHelper", "saveUserPreference: postDataParams = " + postDataParams);

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        if (success) {
                            Log.e("DocumentHelper", "saveUserPreference: success " + response.getString("message"));
                            supportCallback.onSuccess();

                        } else {
                            Log.e("DocumentHelper", "saveUserPreference: failed");
                            if (response.has("message")) {
                                String message = response.getString("message");
                                supportCallback.onError(message);
                            } else {
                                String message = FoboApplication.instance.getString(R.string.network_error);
                                supportCallback.onError(message);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("DocumentHelper", "saveUserPreference: Exception e " + e.getMessage());
                        e.printStackTrace();

                        String message = FoboApplication.instance.getString(R.string.network_error);
                        supportCallback.onError(message);
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int mStatusCode = networkResponse.statusCode;
                        try {
                            String jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + mStatusCode + ", JSON = " + jsonString);

                            JSONObject jObj = new JSONObject(jsonString);
                            if (mStatusCode == 403) {
                                supportCallback.onUnauthorized();
                            } else if(mStatusCode >= 500 && mStatusCode <= 599) {
                                String message = FoboApplication.instance.getString(R.string.connect_to_hub_error);
                                supportCallback.onError(message);
                            } else if (jObj.has("message")) {
                                String message = jObj.getString("message");
                                supportCallback.onError(message);
                            } else {
                                String message = FoboApplication.instance.getString(R.string.network_error);
                                supportCallback.onError(message);
                            }
                        }
                        catch (Exception e) {
                            Log.e("DocumentHelper", "saveInCarDocument: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                            String message = FoboApplication.instance.getString(R.string.network_error);
                            supportCallback.onError(message);
                        }
                    } else {
                        supportCallback.onNoInternetConnection();
                    }
                }
            };

            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, responseListener, errorListener);

        } catch (Exception e){
            Log.e("DocumentHelper", "saveUserPreference: Exception e " + e.getMessage());
            e.printStackTrace();
            String message = FoboApplication.instance.getString(R.string.network_error);
            supportCallback.onError(message);
        }
    }

    /**
     * Updates an existing service record addressed by its record id. As in saveUserPreference, a
     * success reply without "message" is reported as onError.
     */
    public static void updateService(final Service service, final ResultCallback supportCallback)
    {
        Log.e("DocumentHelper", "updateService " + service.getItem());
        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/update_service?token="+APP_TOKEN;
        Log.e("DocumentHelper", "Url " + url.replace("token=" + APP_TOKEN, "token=***"));

        try {
            //input your API parameters
            JSONObject postDataParams = new JSONObject();
            // The record is addressed by its record id, sent as "id"; incar and project are not
            // sent on update.
            postDataParams.put("id", service.getRecordId());
            postDataParams.put("next", service.getNextService());
            postDataParams.put("previous", service.getLastService());
            postDataParams.put("item", service.getItem());
            postDataParams.put("description", service.getDescription());
            postDataParams.put("alert_receive", service.isAlertService());
            postDataParams.put("alert_before", service.getAlertBefore());
            Log.e("DocumentHelper", "updateService: postDataParams = " + postDataParams);

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        if (success) {
                            Log.e("DocumentHelper", "updateService Success: " + response.getString("message"));
                            supportCallback.onSuccess();

                        } else {
                            if (response.has("message")) {
                                String message = response.getString("message");
                                supportCallback.onError(message);
                            } else {
                                String message = FoboApplication.instance.getString(R.string.network_error);
                                supportCallback.onError(message);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("DocumentHelper", "updateService On Catch Error, message: " + e.getMessage());

                        String message = FoboApplication.instance.getString(R.string.network_error);
                        supportCallback.onError(message);
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int mStatusCode = networkResponse.statusCode;
                        try {

                            String jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + mStatusCode + ", JSON = " + jsonString);

                            JSONObject jObj = new JSONObject(jsonString);
                            if (mStatusCode == 403){
                                supportCallback.onUnauthorized();
                            } else if(mStatusCode >= 500 && mStatusCode <= 599) {
                                String message = FoboApplication.instance.getString(R.string.connect_to_hub_error);
                                supportCallback.onError(message);
                            } else if(jObj.has("message")) {
                                String message = jObj.getString("message");
                                supportCallback.onError(message);
                            } else {
                                String message = FoboApplication.instance.getString(R.string.network_error);
                                supportCallback.onError(message);
                            }

                        } catch (Exception e) {
                            Log.e("DocumentHelper", "saveInCarDocument: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();

                            String message = FoboApplication.instance.getString(R.string.network_error);
                            supportCallback.onError(message);
                        }
                    } else {
                        supportCallback.onNoInternetConnection();
                    }
                }
            };

            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, responseListener, errorListener);

        } catch (Exception e){
            e.printStackTrace();
            String message = FoboApplication.instance.getString(R.string.network_error);
            supportCallback.onError(message);
        }
    }

    /**
     * Asks the hub whether the sensor bda is installed, passing uievent as "search" and the
     * airpair only when it is non-empty. Success gives onResult with the reply's installed flag. A
     * 403 with a JSON body gives onCancel, 5xx connect_to_hub_error, and no reply
     * onNoInternetConnection.
     */
    public static void checkInstall(String beacon, String airpairId, int uievent, final BooleanCallback activationListener)
    {
        Log.e("DocumentHelper", "checkInstall " + beacon +" " + airpairId + " " + uievent);
        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/check-install?token="+APP_TOKEN +"&search="+uievent+"&bda="+beacon;

        // airpairId must be non-null, since isEmpty runs outside the try.
        if(!airpairId.isEmpty()) url = url +"&airpair=" + airpairId;
        Log.e("DocumentHelper", "checkInstall: url = " + url.replace("token=" + APP_TOKEN, "token=***"));

        try {
            // The GET carries an empty JSON body; every parameter is in the query string.
            JSONObject postDataParams = new JSONObject();

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        if (success) {
                            // A success reply must carry "installed"; without it the catch reports
                            // network_error.
                            boolean installed = response.getBoolean("installed");
                            Log.e("DocumentHelper", "checkInstall: success, installed = " + installed);
                            activationListener.onResult(installed);

                        } else {
                            Log.e("DocumentHelper", "checkInstall: failed");
                            if (response.has("message")) {
                                String message = response.getString("message");
                                activationListener.onFailure(message);
                            } else {
                                String message = FoboApplication.instance.getString(R.string.network_error);
                                activationListener.onFailure(message);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("DocumentHelper", "checkInstall: e " + e.getMessage());
                        e.printStackTrace();

                        String message = FoboApplication.instance.getString(R.string.network_error);
                        activationListener.onFailure(message);
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int mStatusCode = networkResponse.statusCode;
                        try {
                            String jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "checkInstall: onErrorResponse: ResponseCode = " + mStatusCode + ", JSON = " + jsonString);

                            JSONObject jObj = new JSONObject(jsonString);
                            if (mStatusCode == 403) {
                                activationListener.onCancel();
                            } else if(mStatusCode >= 500 && mStatusCode <= 599) {
                                String message = FoboApplication.instance.getString(R.string.connect_to_hub_error);
                                activationListener.onFailure(message);
                            } else if (jObj.has("message")) {
                                String message = jObj.getString("message");
                                activationListener.onFailure(message);
                            } else {
                                String message = FoboApplication.instance.getString(R.string.network_error);
                                activationListener.onFailure(message);
                            }

                        } catch (Exception e) {
                            Log.e("DocumentHelper", "checkInstall: Exception e " + e.getMessage());
                            e.printStackTrace();

                            String message = FoboApplication.instance.getString(R.string.network_error);
                            activationListener.onFailure(message);
                        }
                    } else {
                        Log.e("DocumentHelper", "checkInstall: onNoInternetConnection: error " + error.getMessage() +", " + error.getLocalizedMessage());
                        activationListener.onNoInternetConnection();
                    }
                }
            };

            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            ApiClient.sendGet(FoboApplication.instance.getApplicationContext(), url, postDataParams, responseListener, errorListener, null);

        } catch (Exception e){
            Log.e("DocumentHelper", "checkInstall: e " + e.getMessage());
            e.printStackTrace();
            String message = FoboApplication.instance.getString(R.string.network_error);
            activationListener.onFailure(message);
        }
    }

    /**
     * Advances the hub migration. While pending car migration records exist, postMigrateInCar runs
     * unless a migration post holds inCarSynced. When none remain, the hub is told migration
     * finished, with inCarSynced as the in-flight guard. Success stores _IS_MIGRATED_POST_HUB as
     * 1, clears loading and resumes the repost queues.
     */
    public static void checkMigratePost()
    {
        Log.e("DocumentHelper", "checkMigratePost start");
        // check if inCar has other records to sync after
        if (CacheMemoryHelper.checkInCarMigratePost()) {
            Log.e("DocumentHelper", "migrate post inCar Record");
            // When a migration post holds inCarSynced, this call does nothing more and relies on a
            // later call to resume the walk.
            if (!DocumentHelper.inCarSynced) {
                postMigrateInCar();
            }

        } else {
            Log.e("DocumentHelper", "checkMigratePost: full hub migration completed");
            if (!DocumentHelper.inCarSynced) {
                // inCarSynced also guards the finish call, so only one such request runs at a time
                // and no migration post can start meanwhile.
                DocumentHelper.inCarSynced = true;
                MigrationHelper.postHubMigrated(UserPrefs.getEmail(), new MigrationHelper.MigrationCallback() {
                    @Override
                    public void onFailure() {
                        Log.e("DocumentHelper", "checkMigratePost: post migrated failed");
                        // Failure clears only inCarSynced. loading stays true, so the repost
                        // queues stay blocked until a later checkMigratePost succeeds.
                        DocumentHelper.inCarSynced = false;
                    }

                    @Override
                    public void onSuccess() {
                        Log.e("DocumentHelper", "checkMigratePost: post migrated success");
                        // The flag is stored per account, prefixed by the email, so another
                        // account on the device still starts unmigrated.
                        FoboApplication.instance.putIntPreference(UserPrefs.getEmail()+"_IS_MIGRATED_POST_HUB", 1);
                        DocumentHelper.inCarSynced = false;
                        DocumentHelper.loading = false;
                        checkRepostData();
                    }
                });
            }
        }
        Log.e("DocumentHelper", "checkMigratePost end");
    }

    /**
     * Central dispatcher for background sync. It runs at the end of every list refresh and of
     * every successful repost. First it drives migration: an account migrated to the hub but not
     * yet post-migrated sets loading and runs checkMigratePost, and an unmigrated account asks
     * MigrationHelper for the login migration, refreshing the list on success. Then it starts at
     * most one queue, in-car records first, then sensors, then mileage, unless a repost or the
     * migration holds the flags.
     */
    public static void checkRepostData()
    {
        Log.e("DocumentHelper", "checkRepostData start");
        // Both migration flags are per-account preferences keyed by the email. _IS_MIGRATED_HUB is
        // read here but not written anywhere in this class.
        if(FoboApplication.instance.getIntPreference(UserPrefs.getEmail()+"_IS_MIGRATED_HUB", 0) == 1) {
            if(FoboApplication.instance.getIntPreference(UserPrefs.getEmail()+"_IS_MIGRATED_POST_HUB", 0) == 0) {
                // loading is set before checkMigratePost and tested below, so no repost starts in
                // this same call while post-hub migration is pending.
                loading = true;
                DocumentHelper.checkMigratePost();
            }
        } else {
            // This request is sent on every call while the account is unmigrated. Its success
            // refreshes the list, which leads back here.
            MigrationHelper.postHubMigrationLogin(UserPrefs.getEmail(), new MigrationHelper.MigrationCallback() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                    DocumentHelper.getInCarList(null);
                }
            });
        }
        // Priority example: with both an in-car and a sensor entry pending, the in-car chain runs
        // first. When its list is exhausted it clears the flags and calls back here, and the
        // sensor queue starts.
        if (!repostInProgress && !loading) {
            Log.e("DocumentHelper", "start checking repost data");
            if(CacheMemoryHelper.checkInCarRepost()) {
                Log.e("DocumentHelper", "repost inCar Record");
                // repostInProgress is set before the queue starts. The completion that ends the
                // attempt clears it.
                repostInProgress = true;
                DocumentHelper.retryInCarPosts();
            } else {
                if(CacheMemoryHelper.checkSensorRepost()) {
                    Log.e("DocumentHelper", "repost sensor Record");
                    repostInProgress = true;
                    DocumentHelper.repostFailedSensors();
                } else if (CacheMemoryHelper.checkInCarMileageRepost()) {
                    Log.e("DocumentHelper", "repost sensor Record");
                    repostInProgress = true;
                    DocumentHelper.retryMileagePosts();
                }
            }
        }
        Log.e("DocumentHelper", "checkRepostData end");
    }

    /**
     * Checks the stored token against the base server. A success reply gives onSuccess. Otherwise
     * a body with a "token" key, in a reply or an error response, gives onCancel. Every other
     * case, including no reply, a non-JSON body or a parse error, gives onFailure.
     */
    public static void checkTokenStatus(ActionCallback callback){
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        // This check goes to baseUrl, not hubUrl.
        String url = FoboApplication.baseUrl + "/v1/token-validity?token=" + token;
        Log.e("DocumentHelper", "Url " + url.replace("token=" + token, "token=***"));
        Log.e("checkTokenStatus", "Url " + url.replace("token=" + token, "token=***"));
        try {
            JSONObject postDataParams = new JSONObject();
            ApiClient.prepareWithContext(FoboApplication.instance.getRequestContext());
            ApiClient.sendGet(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener() {
                @Override
                public void onResponse(Object o) {
                    handleResponse((JSONObject) o);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        Log.e("DocumentHelper", "checkTokenStatus: onResponse: " + response.toString());
                        boolean success = false;
                        // When "success" is missing or false, the presence of a "token" key alone
                        // selects onCancel; its value is never read.
                        if (response.has("success")) {
                            success = response.getBoolean("success");
                            if (success) {
                                callback.onSuccess();
                                return;
                            } else {
                                Log.e("DocumentHelper", "checkTokenStatus: failed");
                                if (response.has("token")) {
                                    callback.onCancel();
                                    return;
                                }
                            }
                        } else {
                            if (response.has("token")) {
                                callback.onCancel();
                                return;
                            }
                        }
                        callback.onFailure();
                    } catch (Exception e) {
                        Log.e("DocumentHelper", "checkTokenStatus: e " + e.getMessage());
                        e.printStackTrace();
                        callback.onFailure();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int statusCode = networkResponse.statusCode;
                        try {
                            // The body is decoded with the charset returned by
                            // HttpHeaderParser.parseCharset, with "utf-8" passed as the fallback.
                            String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "checkTokenStatus: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + json);
                            JSONObject obj = new JSONObject(json);
                            if (obj.has("token")) {
                                callback.onCancel();
                                return;
                            } else {
                                callback.onFailure();
                            }
                            return;
                        } catch (Exception e) {
                            Log.e("DocumentHelper", "getAdvertisement: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        Log.e("DocumentHelper", "getAdvertisement: onErrorResponse: no internet");
                    }
                    // Reached for a missing reply and for a body that fails to decode or parse.
                    // The returns above keep a parsed body from reaching this line, so exactly one
                    // callback runs.
                    callback.onFailure();
                }
            }, null);
        } catch (Exception e) {
            Log.e("DocumentHelper", "getAdvertisement: e " + e.getMessage());
            e.printStackTrace();
            callback.onFailure();
        }
    }

    /**
     * Snapshots the current car list and each car's sensor bdas into PREVIOUS_ preferences, so
     * clearUnusedCache can later tell which cars disappeared. getInCarList calls it right after a
     * successful reply, before it rewrites INCAR_LIST_LOCAL_MEMORY. An empty list writes nothing
     * and leaves any older snapshot in place.
     */
    public static void collectAllPreviousData() {
        Log.e("DocumentHelper", "collectAllPreviousData: ");
        String previousInCarList = FoboApplication.instance.getStringPreference("INCAR_LIST_LOCAL_MEMORY", "");
        if(!previousInCarList.equals("")) {
            // The snapshot is the raw list string, trailing comma included.
            FoboApplication.instance.putStringPreference("PREVIOUS_INCAR_LIST_LOCAL_MEMORY", previousInCarList);
            List<String> keys = Arrays.asList(previousInCarList.split(","));
            for(int i = 0; i < keys.size(); i++) {
                InCar inCar = CacheMemoryHelper.getInCar(keys.get(i));
                // Cars missing from the cache or without sensors get no per-car list, so
                // clearUnusedCache finds no sensors to clean for them.
                if(inCar != null && inCar.getSensors() != null && inCar.getSensors().size() > 0) {
                    Collection<String> previousSensorList = inCar.getSensors().values();
                    String list = "";
                    Iterator<String> iterator = previousSensorList.iterator();
                    while(iterator.hasNext()) {
                        // Each bda is followed by a comma, so two sensors give "b1,b2,".
                        list += iterator.next() +",";
                    }
                    // The preference key is suffixed with the airpair, the id clearUnusedCache
                    // reads it back with.
                    FoboApplication.instance.putStringPreference("PREVIOUS_SENSOR_LIST_LOCAL_MEMORY" + inCar.getAirpair(), list);
                }
            }
        }
    }

    /**
     * Deletes a service record on the base server by its record id. A success reply without
     * "message" is reported as onError. A 403 gives onUnauthorized, 5xx SaveRetrieveLoginError500,
     * other statuses the body message or SaveRetrieveLoginErrorUnknown, and no reply
     * onNoInternetConnection.
     */
    public static void deleteService(Service service, ResultCallback callback) {
        Log.e("DocumentHelper", "deleteService " + service.getItem());
        final String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        // Deletion goes to baseUrl, while insertService and updateService post to hubUrl.
        String url = FoboApplication.baseUrl + "/v1/delete_service?"+"token="+token;
        Log.e("DocumentHelper", "Url " + url.replace("token=" + token, "token=***"));
        try {
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("id", service.getRecordId());
            Log.e("DocumentHelper", "deleteService: postDataParams = " + postDataParams);
            ApiClient.prepareWithContext(FoboApplication.instance.getRequestContext());
            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener() {
                @Override
                public void onResponse(Object o) {
                    handleResponse((JSONObject) o);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        if(success) {
                            Log.e("DocumentHelper", "deleteService Success: " + response.getString("message"));
                            callback.onSuccess();
                        } else {
                            if(response.has("message")) {
                                String error2 = response.getString("message");
                                callback.onError(error2);
                            } else {
                                String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                                callback.onError(error2);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("DocumentHelper", "deleteService On Catch Error, message: " + e.getMessage());
                        String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                        callback.onError(error2);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int statusCode = networkResponse.statusCode;
                        try {
                            String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + json);

                            JSONObject obj = new JSONObject(json);
                            if(statusCode == 403) {
                                callback.onUnauthorized();
                            } else if (statusCode >= 500 && statusCode <= 599) {
                                String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginError500);
                                callback.onError(error2);
                            } else {
                                if (obj.has("message")) {
                                    String error2 = obj.getString("message");
                                    callback.onError(error2);
                                }
                                else {
                                    String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                                    callback.onError(error2);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("DocumentHelper", "saveInCarDocument: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                            String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                            callback.onError(error2);
                        }
                    } else {
                        callback.onNoInternetConnection();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
            callback.onError(error2);
        }
    }

    /**
     * Downloads the firmware archive for code kid and writes the raw bytes to key plus ".zip" in
     * the app's external files directory. The FormRequest delivers the reply as byte[], and a null
     * reply produces no callback. The request is added straight to the queue from
     * ApiClient.getQueue for the given context. Write failures give onError with
     * SaveRetrieveLoginErrorUnknown.
     */
    public static void downloadFirmware(Context context, String kid, String key, FirmwareDownloadListener listener) {
        Log.e("DocumentHelper", "downloadFirmware: ");
        String url = FoboApplication.firmwareBaseUrl + "/v1/firmware-download?code="+ kid;
        Log.e("DocumentHelper", "downloadFirmware: url: " + url);
        try {
            ApiClient.prepareWithContext(FoboApplication.instance.getRequestContext());
            Request jsonObjectRequest = new FormRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object o) {
                    handleResponse((byte[]) o);
                }

                public void handleResponse(byte[] response) {
                    if(response != null) {

                        try {
                            // Opening the FileOutputStream creates the file or truncates an
                            // existing one, so an earlier download under the same key is replaced.
                            File file = new File(FoboApplication.instance.getExternalFilesDir(null), key +".zip");
                            FileOutputStream f = new FileOutputStream(file);
                            if(!file.exists()){
                                file.createNewFile();
                            }
                            f.write(response);
                            f.flush();
                            f.close();
                            // onSuccess runs only after the bytes are written and flushed and the
                            // stream is closed.
                            listener.onSuccess();
                        } catch (Exception e) {
                            e.printStackTrace();
                            String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                            listener.onError(error2);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int statusCode = networkResponse.statusCode;
                        try {
                            String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "downloadFirmware: onErrorResponse: ResponseCode = " + statusCode +", JSON = " + json);

                            JSONObject obj = new JSONObject(json);

                            if (statusCode >= 500 && statusCode <= 599) {
                                String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginError500);
                                listener.onError(error2);
                            } else if (statusCode == 400 ) {
                                if (obj.getString("message") != JSONObject.NULL) {
                                    String error2 = obj.getString("message");
                                    listener.onError(error2);
                                }
                                else {
                                    String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                                    listener.onError(error2);
                                }
                            } else {
                                if (obj.getString("message") != JSONObject.NULL) {
                                    String error2 = obj.getString("message");
                                    listener.onError(error2);
                                }
                                else {
                                    String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                                    listener.onError(error2);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("DocumentHelper", "downloadFirmware: response code: 504 - 1");
                            String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                            listener.onError(error2);
                        }
                    } else {
                        Log.e("DocumentHelper", "downloadFirmware: response code: 504 - 2");
                        listener.onNoInternetConnection();
                    }
                }
            }, null);
            jsonObjectRequest.setRetryPolicy(new RetryPolicy(0, 1, 1.0F));
            // The request is added to the queue directly here, unlike the other calls that go
            // through ApiClient.sendGet or sendPost.
            ApiClient.getQueue(context).add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DocumentHelper", "downloadFirmware: Exception e " + e.getMessage());
            String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
            listener.onError(error2);
        }
    }

    /**
     * Fetches the current advertisement or question and stores its id, title, description, image
     * URL and question flag in preferences. onSuccess runs only when the id differs from the
     * stored PREFERENCE_ADV_ID, so the same item is reported once. Every other outcome, an
     * unchanged id included, gives onFailure exactly once.
     */
    public static void getAdvertisement(AdvertisementListener listener) {
        String url = FoboApplication.advertisementUrl;
        Log.e("DocumentHelper", "Url " + url);
        Log.e("getAdvertisement", "Url " + url);
        try {
            JSONObject postDataParams = new JSONObject();
            ApiClient.prepareWithContext(FoboApplication.instance.getRequestContext());
            ApiClient.sendGet(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener() {
                @Override
                public void onResponse(Object o) {
                    handleResponse((JSONObject) o);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        if(success) {
                            // The reply must carry non-null "data" and "object" keys, but the
                            // fields are read from "object"; "data" is only tested.
                            if(!response.isNull("data")) {
                                if(!response.isNull("object")) {
                                    JSONObject data = response.getJSONObject("object");
                                    String title = data.getString("title");
                                    String description = data.getString("description");
                                    String id = data.getString("id");
                                    String imageUrl = "";
                                    // image may be missing or null and is then stored as "".
                                    // title, description, id and is_question are required, and a
                                    // missing one ends in onFailure through the catch.
                                    if(!data.isNull("image")) {
                                        imageUrl = data.getString("image");
                                    }
                                    int question = data.getInt("is_question"); //1: Question 0: Advertisement
                                    if(!FoboApplication.instance.getStringPreference("PREFERENCE_ADV_ID", "").equals(id)) {
                                        FoboApplication.instance.putStringPreference("PREFERENCE_ADV_ID", id);
                                        FoboApplication.instance.putStringPreference("PREFERENCE_ADV_TITLE", title);
                                        FoboApplication.instance.putStringPreference("PREFERENCE_ADV_DESCRIPTION", description);
                                        FoboApplication.instance.putStringPreference("PREFERENCE_ADV_IMAGE", imageUrl);
                                        // is_question 1 stores true; any other value stores false.
                                        FoboApplication.instance.putBooleanPreference("PREFERENCE_ADV_IS_QUESTION", question == 1);

                                        listener.onSuccess();
                                    } else {
                                        listener.onFailure();
                                    }
                                    // This return keeps the trailing onFailure from also running
                                    // after a parsed advert. Failed parses fall through to it.
                                    return;
                                } else {
                                    Log.e("DocumentHelper", "getAdvertisement: failed");
                                }
                            } else {
                                Log.e("DocumentHelper", "getAdvertisement: failed");
                            }
                        } else {
                            Log.e("DocumentHelper", "getAdvertisement: failed");
                        }
                    } catch (Exception e) {
                        Log.e("DocumentHelper", "getAdvertisement: e " + e.getMessage());
                        e.printStackTrace();
                    }
                    listener.onFailure();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int statusCode = networkResponse.statusCode;
                        try {
                            String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "getAdvertisement: onErrorResponse: save bike ResponseCode = " + statusCode + ", JSON = " + json);

                            JSONObject obj = new JSONObject(json);
                            // A 403 and every other status give the same single onFailure, and the
                            // return keeps the trailing call from repeating it.
                            if(statusCode == 403) {
                                listener.onFailure();
                            } else {
                                listener.onFailure();
                            }
                            return;
                        } catch (Exception e) {
                            Log.e("DocumentHelper", "getAdvertisement: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        Log.e("DocumentHelper", "getAdvertisement: onErrorResponse: no internet");
                    }
                    listener.onFailure();
                }
            }, null);
        } catch (Exception e) {
            Log.e("DocumentHelper", "getAdvertisement: e " + e.getMessage());
            e.printStackTrace();
            listener.onFailure();
        }
    }

    /**
     * Requests deletion of the user's account with a GET. Success passes the reply's message,
     * possibly "", to onDeactivated. A failed reply uses the message or
     * SaveRetrieveLoginErrorUnknown. A 403 with a JSON body gives onAuthFailed, 5xx
     * SaveRetrieveLoginError500, and no reply onNoInternetConnection.
     */
    public static void getDeactivateAccount(DeactivateAccountListener listener) {
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.baseUrl + "/v1/request-delete?token=" + token;
        Log.e("DocumentHelper", "getDeactivateAccount Url " + url.replace("token=" + token, "token=***"));
        try {
            JSONObject postDataParams = new JSONObject();
            Log.e("DocumentHelper", "getDeactivateAccount: postDataParams = " + postDataParams);
            ApiClient.prepareWithContext(FoboApplication.instance.getRequestContext());
            ApiClient.sendGet(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener() {
                @Override
                public void onResponse(Object o) {
                    handleResponse((JSONObject) o);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        Log.e("DocumentHelper", "getDeactivateAccount: onResponse: " + response.toString());
                        boolean success = response.getBoolean("success");
                        String message = "";
                        if(response.has("message")) {
                            message = response.getString("message");
                        }
                        if(success) {
                            Log.e("DocumentHelper", "getDeactivateAccount: success");
                            listener.onDeactivated(message);
                        } else {
                            Log.e("DocumentHelper", "getDeactivateAccount: not success");
                            // An empty or missing message on a failed reply becomes
                            // SaveRetrieveLoginErrorUnknown. On success "" is passed through as
                            // is.
                            if(message.equals("")) {
                                message = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                            }
                            listener.onError3(message);
                        }
                    } catch (Exception e) {
                        Log.e("DocumentHelper", "getDeactivateAccount: Exception e " + e.getMessage());
                        String error = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                        listener.onError3(error);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int statusCode = networkResponse.statusCode;
                        try {
                            String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "getDeactivateAccount: onErrorRespons ResponseCode = " + statusCode + ", JSON = " + json);

                            JSONObject obj = new JSONObject(json);
                            if(statusCode == 403) {
                                listener.onAuthFailed();
                            } else if (statusCode >= 500 && statusCode <= 599) {
                                String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginError500);
                                listener.onError3(error2);
                            } else {
                                if (obj.has("message")) {
                                    String error2 = obj.getString("message");
                                    listener.onError3(error2);
                                }
                                else {
                                    String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                                    listener.onError3(error2);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("DocumentHelper", "getDeactivateAccount: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                            String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                            listener.onError3(error2);
                        }
                    } else {
                        Log.e("DocumentHelper", "getDeactivateAccount: onErrorResponse: no internet");
                        listener.onNoInternetConnection();
                    }
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DocumentHelper", "getDeactivateAccount: Exception e " + e.getMessage());
            String error = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
            listener.onError3(error);
        }
    }

    /**
     * Reads the user's country and stores it as PREFERENCE_COUNTRY_USER. There is no callback;
     * failures and errors are only logged and leave the preference unchanged.
     */
    public static void fetchUserCountry() {
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.baseUrl + "/v1/user/list-country?token=" + token;

        Log.d("DocumentHelper", "Full response = " + url.replace("token=" + token, "token=***"));

        try {
            JSONObject postDataParams = new JSONObject();
            ApiClient.sendGet(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((JSONObject) response);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        if (success) {
                            // optString uses the fallback only for a missing key. A JSON null
                            // comes back as the text "null" and is stored as "", while a missing
                            // key stores "Unknown".
                            String countryName = response.optString("country", "Unknown");
                            Log.e("DocumentHelper", "getFlag: success, country =" + countryName);
                            if ("null".equals(countryName)) {
                                Log.d("DocumentHelper", "getFlag: country is null");
                                countryName = "";
                            }
                            FoboApplication.instance.putStringPreference("PREFERENCE_COUNTRY_USER", countryName);
                        } else {
                            Log.d("DocumentHelper", "getFlag: failed");
                        }
                    } catch (Exception e) {
                        Log.e("DocumentHelper", "getFlag: Exception e " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int statusCode = networkResponse.statusCode;
                        try {
                            String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + json);
                        } catch (Exception e) {
                            Log.e("DocumentHelper", "onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }

            }, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Refreshes all cars and sensors from the hub, then hands over to loadFromLocalMemory, which
	 * rebuilds the registries from the cache just written and calls callbackDone. An empty token
	 * skips the request and loads from cache directly. The one path that does neither is a
	 * certificate-trust failure with no HTTP reply, which returns without loading or calling back.
	 */
	public static void getInCarList (final DoneCallback callbackDone) {
		Log.e("DocumentHelper", "getInCarList ");

		final String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
		String url = FoboApplication.hubUrl + "/v1/tire/list?token=" + token;
		Log.e("DocumentHelper", "getInCarList: url = " + FoboApplication.hubUrl + "/v1/tire/list");
		if (token.isEmpty()) {
			Log.e("DocumentHelper", "getInCarList: empty token");
			loadFromLocalMemory(callbackDone);
			return;
		}

		try {
			JSONObject jsonData = new JSONObject();

			ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
			ApiClient.sendGet(FoboApplication.instance.getApplicationContext(),
					url,
					jsonData,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(final JSONObject response) {
							try {
								boolean success = response.getBoolean("success");

								if (success) {
									Log.e("DocumentHelper", "getInCarList: success");
									// The snapshot must be taken before INCAR_LIST_LOCAL_MEMORY is
									// rewritten below, because clearUnusedCache diffs the two
									// lists.
									collectAllPreviousData();

									Map<String, InCar> incars = new HashMap<>();
									Map<String, Sensor> sensors = new HashMap<>();
									Map<String, ArrayList<String>> sensori = new HashMap<>();
									InCar incar;
									Sensor sensor;
									String sensorBda;
									String strIncar = "";
									String strSensor;

									JSONObject result = response.getJSONObject("result");

									// Both "personal" and "share" must exist as arrays in result,
									// or getJSONArray throws and the whole parse falls to the
									// catch block. If that happens, entries already handled have
									// been pushed to InCar.putInCarList and CacheMemoryHelper. The
									// two list preferences are not rewritten.
									for (int j = 0; j < profileTypes.length; j++) {
										String profileType = profileTypes[j];
										JSONArray profileList = result.getJSONArray(profileType);
										for (int i = 0; i < profileList.length(); i++) {
											JSONObject incarObject = profileList.getJSONObject(i);

											// s_n becomes the airpair that keys the car in the
											// registry, the cache and the list preference.
											String airpair = ValueConverter.asNonNullString(incarObject.get("s_n"));
											String sIncarType = ValueConverter.asNonNullString(incarObject.get("incarType"));
											// FTLite records are skipped entirely: they are not
											// registered, cached or listed.
											if (sIncarType.equals("FTLite"))
												continue;
											// The instance from InCar.getInstance is updated in
											// place, so any field not set below keeps its previous
											// value.
											incar = InCar.getInstance(airpair);
											incar.setProfileType(profileType.toLowerCase());
											incar.setAirpair(airpair);
											incar.setSecretKey(ValueConverter.asNonNullString(incarObject.get("secretKey")));
											incar.setKey(ValueConverter.asNonNullString(incarObject.get("secret")));
											incar.setId(ValueConverter.asNonNullString(incarObject.get("_id")));
											incar.setName(ValueConverter.asNonNullString(incarObject.get("name")));
											incar.setOwner(ValueConverter.asNonNullString(incarObject.get("owner")));
											incar.setLastSync(ValueConverter.asNonNullString(incarObject.get("last_sync")));
											incar.setLastScanned(ValueConverter.asLong(incarObject.get("lastScanned")));
											incar.setLastSeenTimestamp(ValueConverter.asLong(incarObject.get("lastSeenTimestamp")));
											incar.setCreatedTimestamp(ValueConverter.asLong(incarObject.get("createdTimestamp")));

											incar.setCurrentMileage(ValueConverter.asInt(incarObject.get("currentMileage")));
											incar.setFactoryMileage(ValueConverter.asInt(incarObject.get("factoryMileage")));
											incar.setTotalMileage(ValueConverter.asInt(incarObject.get("totalMileage")));

											incar.setFirmware(ValueConverter.asNonNullString(incarObject.get("firmware")));
											incar.setHardware(ValueConverter.asNonNullString(incarObject.get("hardware")));
											incar.setBda(ValueConverter.asString(incarObject.get("bda")));
											incar.setMode(ValueConverter.asInt(incarObject.get("mode")));
											incar.setSensitivity(ValueConverter.asInt(incarObject.get("sensitivity")));
											incar.setVersion(ValueConverter.asInt(incarObject.get("version")));
											incar.setIsPending(ValueConverter.asBoolean(incarObject.get("isPending"), false));

											incar.setShowTotal(ValueConverter.asBoolean(incarObject.get("showTotal"),false));
											incar.setIncarType(ValueConverter.asNonNullString(incarObject.get("incarType")));
											incar.setMileageAlert(ValueConverter.asInt((incarObject.get("mileageAlert"))));
											incar.setBattery(ValueConverter.asInt((incarObject.get("battery"))));
											incar.setShareeLink(ValueConverter.asNonNullString(incarObject.get("invitation_key")));
											// A missing or null getZeroAlert defaults to true.
											if (incarObject.isNull("getZeroAlert"))
												incar.setGetZeroAlert(true);
											else
												incar.setGetZeroAlert(ValueConverter.asBoolean(incarObject.get("getZeroAlert"), true));

											// A null or missing image clears both profile image
											// preferences. A present image stores only the URL,
											// and the stored image name is left alone.
											if (incarObject.isNull("image")) {
												incar.setImage("");
												FoboApplication.instance.removePreference("PROFILE_IMAGE_URL" + airpair);
												FoboApplication.instance.removePreference("PROFILE_IMAGE" + airpair);
											}
											else {
												String image = ValueConverter.asNonNullString(incarObject.get("image"));
												incar.setImage(image);
												FoboApplication.instance.putStringPreference("PROFILE_IMAGE_URL" + airpair, image);
											}

											// Vehicle details are reset first, so a car whose
											// reply has no details does not keep a stale make,
											// model or year.
											incar.setVehicleMake("");
											incar.setVehicleModel("");
											incar.setVehicleYear(0);
											if (!incarObject.isNull("details")) {
												JSONObject details = incarObject.getJSONObject("details");
												if (details.has("vehicleMake") && !details.isNull("vehicleMake"))
													incar.setVehicleMake(ValueConverter.asNonNullString(details.get("vehicleMake")));
												if (details.has("vehicleModel") && !details.isNull("vehicleModel"))
													incar.setVehicleModel(ValueConverter.asNonNullString(details.get("vehicleModel")));
												if (details.has("vehicleYear") && !details.isNull("vehicleYear"))
													incar.setVehicleYear(ValueConverter.asInt((details.get("vehicleYear"))));
											}

											ArrayList<String> sharees = new ArrayList<>();
											if (!incarObject.isNull("sharees")) {
												// Each sharee is stored as the string form of its
												// array element.
												JSONArray sharee = incarObject.getJSONArray("sharees");
												for (int a = 0; a < sharee.length(); a++) {
													sharees.add(sharee.get(a).toString());
												}
											}
											incar.setSharees(sharees);
											// Cars from the "share" array are marked as sharee
											// copies; loadFromLocalMemory skips their service
											// request.
											incar.setIsSharee(profileType.equals("share"));

											// Keys other than FT and RT are treated as spare tires
											// and nested under "spareTires", the reverse of the
											// flattening done by the save methods.
											if (!incarObject.isNull("pressureSettings")) {
												JSONObject ps = incarObject.getJSONObject("pressureSettings");
												JSONObject tire;
												Map<String, Object> data = new HashMap<>();
												Map<String, Object> spareTires = new HashMap<>();
												Map<String, Object> tireData;
												int maxPressure, minPressure, recommendedPressure;

												@SuppressWarnings("unchecked")
												Iterator<String> keys = ps.keys();
												while (keys.hasNext()) {
													String tireKey = keys.next();
													tireData = new HashMap<>();
													if (!ps.isNull(tireKey)) {
														tire = ps.getJSONObject(tireKey);
														tireData.put("max", ValueConverter.asIntOrNegative((tire.get("max"))));
														tireData.put("maxL2", ValueConverter.asIntOrNegative((tire.get("maxL2"))));
														tireData.put("maxL3", ValueConverter.asIntOrNegative((tire.get("maxL3"))));
														tireData.put("min", ValueConverter.asIntOrNegative((tire.get("min"))));
														tireData.put("minL2", ValueConverter.asIntOrNegative((tire.get("minL2"))));
														tireData.put("minL3", ValueConverter.asIntOrNegative((tire.get("minL3"))));
														tireData.put("rec", ValueConverter.asIntOrNegative((tire.get("rec"))));
													} else {
														// A tire key whose value is null gets max 250, min
														// 180 and rec 200. The map is then replaced by what
														// LengthLimits.computeLimits returns for those
														// values and the car type.
														maxPressure = 250;
														minPressure = 180;
														recommendedPressure = 200;

														tireData.put("max", maxPressure);
														tireData.put("min", minPressure);
														tireData.put("rec", recommendedPressure);

														tireData = LengthLimits.computeLimits(maxPressure, minPressure, recommendedPressure, tireData, ValueConverter.asNonNullString(incarObject.get("incarType")));
													}
													// FT and RT go to the top level, every other key is a spare tire
													if (Arrays.asList(tireTypes).contains(tireKey))
														data.put(tireKey, tireData);
													else
														spareTires.put(tireKey, tireData);
												}
												// The spareTires entry is added only when at least
												// one spare key was seen, so a car without spares
												// has no such entry.
												if (spareTires.size() > 0) {
													data.put("spareTires", spareTires);
												}
												incar.setPressureSettings(data);
											}
											else {
												// A null or missing pressureSettings leaves an empty
												// map, which the save methods send as an empty
												// object.
												incar.setPressureSettings(new HashMap<String, Object>());
											}

											// Off-road limits are read only for FT and RT. A
											// missing key counts as null through isNull and gets
											// the same defaults as above.
											if (incarObject.isNull("offRoadSettings")) {
												incar.setOffRoadSettings(new HashMap<String, Object>());
											}
											else {
												JSONObject offRoadSettings = incarObject.getJSONObject("offRoadSettings");
												JSONObject tire;
												Map<String, Object> data = new HashMap<>();
												Map<String, Object> tireData;
												int maxPressure, minPressure, recommendedPressure;
												for (int k = 0; k < tireTypes.length; k++) {
													String tireKey = tireTypes[k];
													tireData = new HashMap<>();
													if (!offRoadSettings.isNull(tireKey)) {
														tire = offRoadSettings.getJSONObject(tireKey);
														tireData.put("max", ValueConverter.asIntOrNegative((tire.get("max"))));
														tireData.put("maxL2", ValueConverter.asIntOrNegative((tire.get("maxL2"))));
														tireData.put("maxL3", ValueConverter.asIntOrNegative((tire.get("maxL3"))));
														tireData.put("min", ValueConverter.asIntOrNegative((tire.get("min"))));
														tireData.put("minL2", ValueConverter.asIntOrNegative((tire.get("minL2"))));
														tireData.put("minL3", ValueConverter.asIntOrNegative((tire.get("minL3"))));
														tireData.put("rec", ValueConverter.asIntOrNegative((tire.get("rec"))));
													} else {
														maxPressure = 250;
														minPressure = 180;
														recommendedPressure = 200;

														tireData.put("max", maxPressure);
														tireData.put("min", minPressure);
														tireData.put("rec", recommendedPressure);

														tireData = LengthLimits.computeLimits(maxPressure, minPressure, recommendedPressure, tireData, ValueConverter.asNonNullString(incarObject.get("incarType")));
													}
													data.put(tireKey, tireData);
												}
												incar.setOffRoadSettings(data);
											}

											// The sensor map is reset before parsing, so a car
											// whose sensor array is now empty or null ends up with
											// no sensors.
											incar.setSensors(new HashMap<String, String>());
											if (!incarObject.isNull("sensor")) {
												if (incarObject.getJSONArray("sensor").length() > 0) {
													HashMap<String, String> sensors_map = new HashMap<>();
													JSONArray sensorList = incarObject.getJSONArray("sensor");

													for (int k = 0; k < sensorList.length(); k++) {
														JSONObject sensorObject = sensorList.getJSONObject(k);
														sensorBda = ValueConverter.asString(sensorObject.get("bda"));
														Sensor pendingSensor = CacheMemoryHelper.getSensorRepost(sensorBda);

														// keep the pending local values unless the server has newer ones
														boolean isSensorRefreshing = false;
														// A pending local repost keeps its readings unless
														// the server's lastSeenTimestamp is newer. For
														// example, server 500 with pending 500 keeps the
														// pending values, while server 501 takes the
														// server's.
														if (pendingSensor != null)
															isSensorRefreshing = ValueConverter.asLong(sensorObject.get("lastSeenTimestamp")) <= pendingSensor.getLastSeenTimestamp();

														sensor = Sensor.getInstance(sensorBda);
														sensor.setId(ValueConverter.asNonNullString(sensorObject.get("_id")));
														sensor.setKey(ValueConverter.asNonNullString(sensorObject.get("secret")));
														sensor.setVersion(ValueConverter.asInt(sensorObject.get("version")));
														sensor.setBda(sensorBda);
														sensor.setIncarId(airpair);
														sensor.setTireId(ValueConverter.asInt(sensorObject.get("tireId")));
														sensor.setTirePosition(ValueConverter.asInt((sensorObject.get("tirePosition"))));
														sensor.setCreatedTimestamp(ValueConverter.asLong(sensorObject.get("createdTimestamp")));

														if (isSensorRefreshing) {
															sensor.setLastSeenTimestamp(ValueConverter.asLong(pendingSensor.getLastSeenTimestamp()));

															int pressureOnSensor = ValueConverter.asInt(pendingSensor.getPressure());
															// Pressures from 0 to 30 inclusive are stored as 0:
															// 25 becomes 0, while 31 and negative values are
															// kept as they are.
															if (pressureOnSensor <= 30 && pressureOnSensor >= 0)
																pressureOnSensor = 0;
															sensor.setPressure(pressureOnSensor);

															sensor.setBattery(ValueConverter.asInt(pendingSensor.getBattery()));
															sensor.setTemperature(ValueConverter.asInt(pendingSensor.getTemperature()));
															sensor.setAlertType(ValueConverter.asInt(pendingSensor.getAlertType()));
														}
														else {
															int pressureOnServer = ValueConverter.asInt(sensorObject.get("lastPressure"));
															if (pressureOnServer <= 30 && pressureOnServer >= 0)
																pressureOnServer = 0;

															sensor.setLastSeenTimestamp(ValueConverter.asLong(sensorObject.get("lastSeenTimestamp")));
															sensor.setPressure(pressureOnServer);

															sensor.setBattery(ValueConverter.asInt(sensorObject.get("battery")));
															sensor.setTemperature(ValueConverter.asInt(sensorObject.get("lastTemperature")));
															sensor.setAlertType(ValueConverter.asInt(sensorObject.get("alertType")));
														}

														sensor.setStatus(ValueConverter.asInt(sensorObject.get("status")));
														sensor.setIsRotating(ValueConverter.asInt(sensorObject.get("isRotating")));
														sensor.setIsSpare(ValueConverter.asBoolean(sensorObject.get("isSpare"), false));
														sensor.setType(ValueConverter.asNonNullString(sensorObject.get("type")));
														// optBoolean defaults signalPlus to false when the
														// key is missing or cannot be read as a boolean.
														sensor.setSignalPlus(sensorObject.optBoolean("signalPlus", false));
														sensor.setOwner(ValueConverter.asNonNullString(sensorObject.get("owner")));
														sensor.setLastSync(ValueConverter.asNonNullString(sensorObject.get("last_sync")));

														sensor.setSecretKey(ValueConverter.asNonNullString(sensorObject.get("secretKey")));
														// firmware and hardware default to "" when their
														// keys are absent.
														if (!sensorObject.has("firmware"))
															sensor.setFirmware("");
														else
															sensor.setFirmware(ValueConverter.asNonNullString(sensorObject.get("firmware")));
														if (!sensorObject.has("hardware"))
															sensor.setHardware("");
														else
															sensor.setHardware(ValueConverter.asNonNullString(sensorObject.get("hardware")));
														// The map is keyed by position label, so two sensors
														// with the same label keep only the later bda.
														sensors_map.put(Sensor.getTirePositionLabel(sensor.getTirePosition()), sensorBda);

														Log.e("DocumentHelper", "onResponse: end sensor " + sensorBda);
														sensors.put(sensorBda, sensor);
														// Each sensor is registered and cached at once, and
														// cached again after the alert check below.
														Sensor.putSensorList(sensorBda, sensor);
														CacheMemoryHelper.storeSensor(sensor);
													}
													incar.setSensors(sensors_map);
												}
											} // sensor check

											// The spare list is reset first, so a car whose reply
											// has no spares ends with an empty list.
											incar.setSpareTires(new ArrayList<String>());
											if (!incarObject.isNull("spareTires") && incarObject.getJSONArray("spareTires").length() > 0) {
												ArrayList<String> spare_tires = new ArrayList<>();
												JSONArray spareTires = incarObject.getJSONArray("spareTires");
												for (int k2 = 0; k2 < spareTires.length(); k2++) {
													JSONObject sensorObject = spareTires.getJSONObject(k2);
													sensorBda = ValueConverter.asNonNullString(sensorObject.get("bda"));
													Sensor pendingSensor = CacheMemoryHelper.getSensorRepost(sensorBda);

													boolean isSensorRefreshing = false;
													// Spare tires use a strict comparison, unlike wheel
													// sensors above: with equal timestamps the server
													// values are taken.
													if (pendingSensor != null)
														isSensorRefreshing = ValueConverter.asLong(sensorObject.get("lastSeenTimestamp")) < pendingSensor.getLastSeenTimestamp();

													sensor = Sensor.getInstance(sensorBda);
													sensor.setId(ValueConverter.asNonNullString(sensorObject.get("_id")));
													sensor.setKey(ValueConverter.asNonNullString(sensorObject.get("secret")));
													sensor.setVersion(ValueConverter.asInt(sensorObject.get("version")));
													sensor.setBda(sensorBda);
													sensor.setIncarId(airpair);
													sensor.setName(ValueConverter.asNonNullString(sensorObject.get("name")));
													sensor.setTireId(ValueConverter.asInt(sensorObject.get("tireId")));
													sensor.setTirePosition(ValueConverter.asInt(((sensorObject.get("tirePosition")))));
													sensor.setCreatedTimestamp(ValueConverter.asLong(sensorObject.get("createdTimestamp")));

													if (!isSensorRefreshing) {
														int pressureOnServer = ValueConverter.asInt(sensorObject.get("lastPressure"));
														if (pressureOnServer <= 30 && pressureOnServer >= 0)
															pressureOnServer = 0;

														sensor.setLastSeenTimestamp(ValueConverter.asLong(sensorObject.get("lastSeenTimestamp")));
														sensor.setPressure(pressureOnServer);

														sensor.setBattery(ValueConverter.asInt(sensorObject.get("battery")));
														sensor.setTemperature(ValueConverter.asInt(sensorObject.get("lastTemperature")));
														sensor.setAlertType(ValueConverter.asInt(sensorObject.get("alertType")));
													}
													else {
														int pressureOnSensor = ValueConverter.asInt(pendingSensor.getPressure());
														if (pressureOnSensor <= 30 && pressureOnSensor >= 0)
															pressureOnSensor = 0;

														sensor.setLastSeenTimestamp(ValueConverter.asLong(pendingSensor.getLastSeenTimestamp()));
														sensor.setPressure(pressureOnSensor);

														sensor.setBattery(ValueConverter.asInt(pendingSensor.getBattery()));
														sensor.setTemperature(ValueConverter.asInt(pendingSensor.getTemperature()));
														sensor.setAlertType(ValueConverter.asInt(pendingSensor.getAlertType()));
													}

													sensor.setStatus(ValueConverter.asInt(sensorObject.get("status")));
													sensor.setIsRotating(ValueConverter.asInt(sensorObject.get("isRotating")));
													// getBoolean throws when isSpare is missing or not a
													// boolean, which aborts the whole parse into the
													// catch. The wheel-sensor branch reads the same
													// field leniently.
													sensor.setIsSpare(ValueConverter.asBoolean(sensorObject.getBoolean("isSpare"), false));
													sensor.setType(ValueConverter.asNonNullString(sensorObject.get("type")));
													sensor.setSignalPlus(sensorObject.optBoolean("signalPlus", false));
													sensor.setOwner(ValueConverter.asNonNullString(sensorObject.get("owner")));
													sensor.setLastSync(ValueConverter.asNonNullString(sensorObject.get("last_sync")));

													sensor.setSecretKey(ValueConverter.asNonNullString(sensorObject.get("secretKey")));
													if (sensorObject.has("firmware"))
														sensor.setFirmware(ValueConverter.asNonNullString(sensorObject.get("firmware")));
													else
														sensor.setFirmware("");
													if (sensorObject.has("hardware"))
														sensor.setHardware(ValueConverter.asNonNullString(sensorObject.get("hardware")));
													else
														sensor.setHardware("");
													// Spare bdas go into the car's spare list, not into
													// the position-keyed sensor map.
													spare_tires.add(sensorBda);

													sensors.put(sensorBda, sensor);
													Sensor.putSensorList(sensorBda, sensor);
													CacheMemoryHelper.storeSensor(sensor);
												}
												incar.setSpareTires(spare_tires);
											} // spare check

											// The car goes into both the local map and the
											// registry; the local map drives the list preference
											// below.
											incars.put(incar.getAirpair(), incar);
											InCar.putInCarList(incar.getAirpair(), incar);
											Log.e("DocumentHelper", "getInCarList: " + incar.getAirpair() + " end");
										}
									}

									// INCAR_LIST_LOCAL_MEMORY is replaced with this reply's
									// airpairs, such as "A1,B2,". clearUnusedCache compares this
									// value with the snapshot.
									for (Map.Entry<String, InCar> entry : incars.entrySet()) {
										strIncar += entry.getValue().getAirpair() + ",";
										CacheMemoryHelper.storeInCar(entry.getValue());
									}
									FoboApplication.instance.putStringPreference("INCAR_LIST_LOCAL_MEMORY", strIncar);

									strSensor = "";
									// Each sensor's alert type is checked against
									// Sensor.checkAlertType. A mismatch is corrected,
									// lastSeenTimestamp goes up by one and the sensor is re-saved;
									// a failed or unreachable save parks it in the repost cache.
									for (HashMap.Entry<String, Sensor> entry : sensors.entrySet()) {
										Sensor se = entry.getValue();

										int serverAlert = se.getAlertType();
										int localAlert = Sensor.checkAlertType(se);

										if (localAlert != serverAlert) {
											Log.e("DocumentHelper", "getInCarList: after success, sensor " + se.getBda() + " new sensorAlert " + localAlert + " vs " + serverAlert);
											se.setAlertType(localAlert);
											// The +1 lets a parked copy win the next refresh,
											// where a pending sensor is kept when the server
											// timestamp is not newer (wheel sensors) or is older
											// (spares).
											se.setLastSeenTimestamp(se.getLastSeenTimestamp() + 1L);
											saveSensorDocument(se, false, new ResultCallback() {
												@Override
												public void onSuccess() {

												}

												@Override
												public void onError(String out) {
													CacheMemoryHelper.storeSensorRepost(se);
												}

												@Override
												public void onUnauthorized() {
												}

												@Override
												public void onNoInternetConnection() {
													CacheMemoryHelper.storeSensorRepost(se);
												}
											});
										}

										strSensor += se.getBda() + ",";
										CacheMemoryHelper.storeSensor(se);
									}
									// Holds every wheel and spare sensor bda from this reply,
									// trailing comma included.
									FoboApplication.instance.putStringPreference("SENSOR_LIST_LOCAL_MEMORY", strSensor);

									Log.e("DocumentHelper", "getInCarList: end");

									loadFromLocalMemory(callbackDone);
								} else {
									Log.e("DocumentHelper", "getInCarList: failed");
									// A failed reply without "message" throws. The catch still
									// loads from cache, so the outcome is the same.
									String message = response.getString("message");
									if (message != null && !message.isEmpty() && !message.equals("")) {
										Log.e("DocumentHelper", "getInCarList: message = " + message);
									}

									loadFromLocalMemory(callbackDone);
								}
							} catch (Exception e) {
								Log.e("DocumentHelper", "getInCarList: e " + e.getMessage());
								e.printStackTrace();

								loadFromLocalMemory(callbackDone);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(final VolleyError volleyError) {
							NetworkResponse response = volleyError.networkResponse;
							if (response != null) {
								int code = response.statusCode;
								String data = "";
								try {
									data = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

									Log.e("DocumentHelper", "getInCarList: onErrorResponse: ResponseCode = " + code + ", JSON = " + data);

								} catch (Exception e) {
									Log.e("DocumentHelper", "getInCarList: onErrorResponse: e " + e.getMessage());
									e.printStackTrace();
								}

								// Any HTTP error status falls back to the cached lists.
								loadFromLocalMemory(callbackDone);
							}
							else {
								Log.e("DocumentHelper", "getInCarList: onErrorResponse: error " + volleyError.getMessage() + ", " + volleyError.getLocalizedMessage());
								// A trust-anchor failure returns without loading from cache, so
								// callbackDone is not called and checkRepostData is not reached on
								// this path.
								if (volleyError.getMessage() != null) {
									if (volleyError.getMessage().contains("Trust anchor for certification path not found.")) {
										return;
									}
								}

								loadFromLocalMemory(callbackDone);
							}
						}
					}, null);
		}
		catch (Exception e) {
			Log.e("DocumentHelper", "getInCarList: e " + e.getMessage());
			e.printStackTrace();

			loadFromLocalMemory(callbackDone);
		}
	}

    /**
     * Sends the user's answer to an advertisement: the key, the boolean response and the account
     * email. Only a success reply gives onSuccess; every other outcome, including a missing reply,
     * gives onFailure.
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

                            if (error.networkResponse != null)
                            {

                                int statusCode = error.networkResponse.statusCode;
                                try {
                                    String json = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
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
     * Picks the next pending car migration. A record already migrated has its services posted, and
     * the walk goes on, so several can be handled in one call. An unmigrated record whose loaded
     * car already has a key takes that key and moves to its services. Otherwise its full document
     * is posted, and the walk stops at the first unmigrated record. Entries with no cached car are
     * removed.
     */
    public static void postMigrateInCar() {
        // Convert the string to an array
        String inCarRecord = FoboApplication.instance.getStringPreference("INCAR_MIGRATE_POST", "");

        Log.e("DocumentHelper", "postMigrateInCar: inCarRecord = " + inCarRecord);

        if (!inCarRecord.equals("")) {

            List<String> items = Arrays.asList(inCarRecord.split(","));
            for (int i=0 ; i < items.size() ; i++) {
                if (!items.get(i).equals("")) {
                    InCar inCar = CacheMemoryHelper.getInCar(items.get(i));
                    if (inCar != null) {
                        if (!inCar.isMigrated()) {
                            // When the car is already in the registry with a non-empty key, that
                            // key is copied, the record is marked migrated, and no document is
                            // posted for it.
                            if (InCar.getIncarList().containsKey(inCar.getAirpair())) {
                                InCar inCar2 = InCar.getInstance(inCar.getAirpair());
                                if (inCar2.getKey() != null ) {
                                    if (inCar2.getKey() == null || !inCar2.getKey().isEmpty()) {
                                        // Store the migrated incar record
                                        inCar.setKey(inCar2.getKey());
                                        inCar.setMigrated(true);
                                        CacheMemoryHelper.storeInCarMigratePost(inCar);
                                        // Save the service migrate record
                                        postMigrateService(inCar.getAirpair());
                                        return;
                                    }
                                }
                            }

                            // Save the incar migrate record
                            // Avoid duplicate processing
                            if (!inCarSynced) {
                                // inCarSynced keeps a second document post from starting while one
                                // is in flight. The break below stops the walk either way.
                                inCarSynced = true;
                                postMigrateInCarDocument(inCar);
                            }
                            break;
                        } else {
                            // Save the service migrate record
                            postMigrateService(inCar.getAirpair());
                        }
                    } else {
                        CacheMemoryHelper.removeInCarMigratePost(items.get(i));
                    }
                }
            }

        }

    }

    /**
     * Posts a car and all its sensors as a new record during migration; the caller has already set
     * inCarSynced. Success stores the returned secret as the key, marks the record migrated,
     * registers and caches the car, and refreshes the list. A message containing "belong to other"
     * drops the migration record and continues; any other failure only clears inCarSynced.
     */
    public static void postMigrateInCarDocument(InCar inCar) {
        Log.e("DocumentHelper", "postMigrateInCarDocument " + inCar.getKey());

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String POST_URL = FoboApplication.hubUrl + "/v1/tire?token=" + token;

        Log.e("DocumentHelper", "postMigrateInCarDocument: url = " + FoboApplication.hubUrl + "/v1/tire");

        try {


            JSONObject postDataParams;
            postDataParams = new JSONObject();

                // The record fields match saveInCarDocument's create body, with no action or
                // version.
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
                // As in saveInCarDocument, FT and RT must be present in a non-empty pressure map.
                // A missing one throws into the outer catch, which clears inCarSynced and calls
                // checkMigratePost.
                if (inCar.getPressureSettings() != null && inCar.getPressureSettings().size() > 0) {
                    JSONObject pressureSettings = new JSONObject();
                    for (int j = 0; j < tireTypes.length; j++) {
                        String tireType = tireTypes[j];
                        Map<String, Object> settings = (Map<String, Object>) inCar.getPressureSettings().get(tireType);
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
                    if (inCar.getPressureSettings().containsKey("spareTires")) {
                        Map<String, Object> tireSettings = (Map<String, Object>) inCar.getPressureSettings().get("spareTires");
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
                if (inCar.getOffRoadSettings() != null && inCar.getOffRoadSettings().size() > 0) {
                    JSONObject offRoadSettings = new JSONObject();
                    for (int j = 0; j < tireTypes.length; j++) {
                        String tireType = tireTypes[j];
                        Map<String, Object> settings = (Map<String, Object>) inCar.getOffRoadSettings().get(tireType);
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

                // Every map from getInCarSensors is sent. Each must hold isSpare as a boolean,
                // because getBoolean on the built object throws otherwise and the outer catch
                // takes over.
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

                                    // A success reply without "secret" throws into the catch,
                                    // which clears inCarSynced and calls checkMigratePost.
                                    String secretKey = response.getString("secret");
                                    inCar.setKey(secretKey);
                                    inCar.setMigrated(true);
                                    CacheMemoryHelper.storeInCarMigratePost(inCar);
                                    inCarSynced = false;
                                    InCar.putInCarList(inCar.getAirpair(), inCar);
                                    CacheMemoryHelper.storeInCar(inCar);
                                    BleUtils.updateInCar(inCar.getBda(), true);
                                    // The refresh leads through loadFromLocalMemory and
                                    // checkRepostData back to checkMigratePost, which then finds
                                    // this record migrated and moves on to its services.
                                    getInCarList(null);

                                } else {

                                    Log.e("DocumentHelper", "postMigrateInCarDocument: save incar failed");
                                    inCarSynced = false;
                                    if (response.has("message")) {
                                        String message = response.getString("message");
                                        // Only a message containing "belong to other" drops the
                                        // record, and the test is case-sensitive here, unlike in
                                        // the repost paths.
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
                            // The flag is cleared before the body is read. Only the "belong to
                            // other" case continues migration.
                            inCarSynced = false;

                            if (error.networkResponse != null)
                            {

                                int statusCode = error.networkResponse.statusCode;
                                try {
                                    String json = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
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
     * Handles pending service migrations for one airpair, then ends with migrateSharees once none
     * of them still needs posting. A loaded car with a key posts a service that is not yet in the
     * Service registry and drops one that is. A loaded car without a key keeps the record waiting.
     * A car missing from both the registry and INCAR_MIGRATE_POST has its record dropped. Only the
     * first postable service is sent per call.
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
                        // Records for other cars are left untouched in this pass.
                        if (service.getInCarId().equals(inCarAirpair)) {
                            boolean inCar1 = false;
                            boolean service1 = false;
                            if (InCar.getIncarList().containsKey(service.getInCarId())) {
                                InCar inCar = InCar.getInstance(service.getInCarId());
                                // A loaded car without a key leaves inCar1 and service1 false, so
                                // the record waits and the sharee step is held back.
                                if (inCar.getKey() == null || inCar.getKey().isEmpty()) {

                                } else {
                                    // A service already in the Service registry under the same
                                    // record id counts as migrated and is dropped.
                                    if (!Service.getServiceList().containsKey(String.valueOf(service.getRecordId()))) {
                                        service1 = true;
                                    } else {
                                        inCar1 = true;
                                    }

                                }
                            } else {
                                String inCarRecord = FoboApplication.instance.getStringPreference("INCAR_MIGRATE_POST", "");
                                // contains is a substring test on the raw preference text, not a
                                // match against the split ids.
                                if (inCarRecord.isEmpty() || !inCarRecord.contains(service.getInCarId())) {
                                    inCar1 = true;
                                }
                            }

                            // Any record for this airpair that is not dropped, whether posted now
                            // or left waiting, sets inCarExist and holds back the sharee step.
                            if (!inCar1) {
                                inCarExist = true;
                            }

                            if (service1) {
                                // If another migration post holds inCarSynced, nothing is posted
                                // but the walk still stops; a later checkMigratePost resumes it.
                                if (!inCarSynced) {
                                    inCarSynced = true;
                                    migrateService(service);
                                }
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

        if (!inCarExist) {
            migrateSharees(inCarAirpair);
        }

    }

    /**
     * Rebuilds the InCar and Sensor registries from the cache alone, with no network calls or
     * callbacks. Unlike loadFromLocalMemory, sensors come from each cached car's sensor map rather
     * than SENSOR_LIST_LOCAL_MEMORY. Both registries end empty when nothing is cached.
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
        String combined = CacheMemoryHelper.mergeLists(incars, incars1);

        if (!combined.isEmpty()) {
            List<String> string_array = Arrays.asList(combined.split(","));

            for (int i = 0; i < string_array.size(); i++) {
                if (!string_array.get(i).equals("")) {
                    InCar inCar = CacheMemoryHelper.getInCar(string_array.get(i));
                    if (inCar != null) {
                        incarList.put(string_array.get(i), inCar);

                        if (inCar.getSensors() != null && !inCar.getSensors().isEmpty()) {
                            // Get all Sensor from local memory
                            List<String> sensorToRefresh = new ArrayList<>();
                            for (String sensorId : inCar.getSensors().values()) {
                                Sensor sensor = CacheMemoryHelper.getSensor(sensorId);
                                Sensor sensorRepost = CacheMemoryHelper.getSensorRepost(sensorId);
                                if (sensorRepost != null) {
                                    sensorToRefresh.add(sensorId);

                                    // Is more updated
                                    if (sensor == null || sensorRepost.getLastSeenTimestamp() > sensor.getLastSeenTimestamp()) {
                                        // A pending repost replaces the stored sensor only when
                                        // none is stored or the repost is strictly newer; ties
                                        // keep the stored copy.
                                        sensorList.put(sensorId, sensorRepost);
                                    } else {
                                        sensorList.put(sensorId, sensor);
                                    }

                                    continue;
                                }
                                if (sensor != null) {
                                    sensorToRefresh.add(sensorId);
                                    sensorList.put(sensorId, sensor);
                                }
                            }

                            // BleUtils receives one car's sensor ids per call, with true, and is
                            // refreshed after each car.
                            BleUtils.updateSensors(sensorToRefresh, true);
                            BleUtils.refreshSensors();
                        }
                    }
                }
            }

            // incarList exists in local memory
            if (incarList.size() > 0) {
                // Each registry is replaced only when something was found; otherwise it stays the
                // empty map set at the start.
                InCar.setIncarList(incarList);
            }

            // sensorList exists in local memory
            if (sensorList.size() > 0) {
                Sensor.setSensorList(sensorList);
            }
        }
    }

    /**
     * Fetches the car list for the home-screen widget and returns the InCar instances from
     * InCar.getInstance, updated in place, through onLoaded. Only cars and wheel sensors are
     * parsed: pressure settings, details, images, sharees and spare tires are not read, and
     * pending sensor reposts are not consulted. Nothing is written to the cache or preferences.
     * Any failure, and an empty token, gives onError.
     */
    public static void loadInCarList(InCarListCallback callback) {
        Log.e("DocumentHelper", "getWidgetInCarList ");

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String baseUrl = FoboApplication.hubUrl + "/v1/tire/list";
        String url = baseUrl + "?token=" + token;
        Log.e("DocumentHelper", "getWidgetInCarList: url = " + baseUrl);

        if (!token.isEmpty()) {
            try {
                JSONObject postDataParams = new JSONObject();
                ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
                ApiClient.sendGet(FoboApplication.instance.getApplicationContext(), url, postDataParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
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
                                                inCar.setIsSharee(profileType.equals("share"));

                                                if (object.isNull("getZeroAlert")) {
                                                    inCar.setGetZeroAlert(true);
                                                } else {
                                                    inCar.setGetZeroAlert(ValueConverter.asBoolean(object.get("getZeroAlert"), true));
                                                }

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
                                                            sensor.setIncarId(st);
                                                            sensor.setTireId(ValueConverter.asInt(sObject.get("tireId")));
                                                            sensor.setTirePosition(ValueConverter.asInt(sObject.get("tirePosition")));
                                                            sensor.setCreatedTimestamp(ValueConverter.asLong(sObject.get("createdTimestamp")));
                                                            int pressure = ValueConverter.asInt(sObject.get("lastPressure"));
                                                            // As in getInCarList, pressures from 0 to 30 are
                                                            // stored as 0.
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
                                                            sensor.setSignalPlus(sObject.optBoolean("signalPlus", false));
                                                            sensor.setOwner(ValueConverter.asNonNullString(sObject.get("owner")));
                                                            sensor.setLastSync(ValueConverter.asNonNullString(sObject.get("last_sync")));
                                                            sensor.setSecretKey(ValueConverter.asNonNullString(sObject.get("secretKey")));

                                                            if (sObject.has("firmware"))
                                                                sensor.setFirmware(ValueConverter.asNonNullString(sObject.get("firmware")));
                                                            else
                                                                sensor.setFirmware("");

                                                            if (sObject.has("hardware"))
                                                                sensor.setHardware(ValueConverter.asNonNullString(sObject.get("hardware")));
                                                            else
                                                                sensor.setHardware("");

                                                            // Sensors are keyed by position label, so a repeated
                                                            // label keeps the last bda.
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

                                        // FTLite records are absent from the list, as in
                                        // getInCarList.
                                        callback.onLoaded(incarList);
                                    } else {
                                        Log.e("DocumentHelper", "getWidgetInCarList: failed");
                                        // A failed reply without "message" throws into the catch,
                                        // which also reports onError.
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
                                NetworkResponse networkResponse = error.networkResponse;
                                if (networkResponse != null) {
                                    int statusCode = networkResponse.statusCode;

                                    try {
                                        String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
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
     * onError or onNoInternetConnection.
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
            // project 1 matches the tag sent by migrateService and the service list query.
            postDataParams.put("project", 1);

            Log.e("DocumentHelper", "insertService: postDataParams = " + postDataParams);

            ApiClient.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            ApiClient.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                boolean mainSuccess = response.getBoolean("success");
                                if (mainSuccess) {
                                    // getString throws if message is missing. The catch then
                                    // reports onError with the generic message, even though
                                    // success was true.
                                    String message = response.getString("message");
                                    Log.e("DocumentHelper", "insertService Success: " + message);
                                    callback.onSuccess();
                                } else {
                                    String errorMsg = "";
                                    if (response.has("message")) {
                                        errorMsg = response.getString("message");
                                    } else {
                                        errorMsg = FoboApplication.instance.getString(R.string.err_occurr);
                                    }

                                    callback.onError(errorMsg);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("DocumentHelper", "insertService On Catch Error, message: " + e.getMessage());


                                String errorMsg = FoboApplication.instance.getString(R.string.err_occurr);
                                callback.onError(errorMsg);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null) {
                                int statusCode = networkResponse.statusCode;
                                try {
                                    String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                                    Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + json);
                                    JSONObject obj = new JSONObject(json);

                                    // A 403 gives onUnauthorized, 5xx err_server, and other
                                    // statuses the body message or err_occurr. A non-JSON body
                                    // ends in err_occurr whatever the status.
                                    if (statusCode == 403) {
                                        callback.onUnauthorized();
                                    } else if (statusCode >= 500 && statusCode <= 599) {
                                        String errorMsg = FoboApplication.instance.getString(R.string.err_server);
                                        callback.onError(errorMsg);
                                    } else {
                                        String errorMsg;
                                        if (obj.has("message")) {
                                            errorMsg = obj.getString("message");
                                        } else {
                                            errorMsg = FoboApplication.instance.getString(R.string.err_occurr);
                                        }
                                        callback.onError(errorMsg);
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "saveInCarDocument: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                    String errorMsg = FoboApplication.instance.getString(R.string.err_occurr);
                                    callback.onError(errorMsg);
                                }
                            } else {
                                callback.onNoInternetConnection();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(FoboApplication.instance.getString(R.string.err_occurr));
        }
    }
}
