package app.document;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Service;
import my.com.valletra.fobotire2.models.Support;
import org.json.JSONObject;

/**
 * Static request helpers for the hub API. Each request calls exactly one callback method, and the
 * flags below are shared state across all callers.
 */
public abstract class SensorApi {

    private static final String[] tirePositions = new String[] {"FR","RR","RL","FL"};
    private static final String[] tireTypes = new String[] {"FT", "RT"};
    private static final String[] profileTypes = new String[] {"personal", "share"};

    private static boolean enabled = true;

    public static String lastError = "";
    /**
     * While true, checkRepostData starts no further repost. It is only ever set to true in this
     * class.
     */
    public static boolean repostInProgress = false;
    /**
     * Guards against posting the hub migration or an inCar migration record twice while one is in
     * flight.
     */
    public static boolean inCarSynced = false;
    /**
     * Set while the hub's migrated records still need posting, and cleared only when
     * postHubMigrated succeeds. While it is set, checkRepostData starts no repost.
     */
    public static boolean loading = false;

    public interface BooleanCallback {
        void onResult(boolean value);
        void onFailure(String error);
        void onCancel();
        void onNoInternetConnection();
    }

    public interface ActionCallback2 {
        void onComplete();
    }

    private static ActionCallback2 listener;

    /**
     * Only one listener is held. Setting replaces the previous one, and passing false clears it
     * whatever callback is given.
     */
    public static void setListener(boolean set, ActionCallback2 actionCallback2)
    {
        if (set) {
            listener = actionCallback2;
        } else {
            listener = null;
        }
    }

    /**
     * onPairReceived gets the supportId and logId from the reply, in that order.
     */
    public interface PairCallback {
        void onPairReceived(String supportID, String logID);
        void onFailure(String error);
        void onNoInternetConnection();
    }

    public interface MileageCallback {
        void onSuccess();
        void onError(String error);
        void onCancel();
        void onNoInternetConnection();
    }

    public static void updateMileage(final InCar inCar, boolean isReset, final int mileage, final int distance, final int newMileage, final MileageCallback mileageCallback)
    {
        // inCar is dereferenced here, before the try, so a null inCar throws to the caller rather
        // than arriving at onError.
        Log.e("DocumentHelper", "updateMileage " + inCar.getBda()+ ", reset = " + isReset);
        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/tire/mileage?token="+APP_TOKEN;
        Log.e("DocumentHelper", "Url " + url.replace("token=" + APP_TOKEN, "token=***"));

        try {
            //input your API parameters
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("key", inCar.getKey());

            // A reset sends only the key with action 2; mileage, distance and newMileage are
            // ignored. Otherwise action 1 carries all three.
            if (isReset) {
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
                        // getBoolean throws when "success" is missing or not a boolean. That lands
                        // in the catch and reports network_error.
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
                                String message = FoboApplication.instance.getString(R.string.network_error);
                                mileageCallback.onError(message);
                            }
                        }
                    } catch (Exception e) {
                        // This catch also takes exceptions thrown by the callback's own onSuccess
                        // or onError. A throwing onSuccess is then followed by onError.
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
                    // A null networkResponse means no HTTP reply arrived at all, such as a timeout
                    // or no connection. Only that case is reported as no internet.
                    if (networkResponse != null){
                        int mStatusCode = networkResponse.statusCode;
                        try {
                            // The charset comes from the Content-Type header and falls back to
                            // UTF-8 when none is given.
                            String jsonString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "updateMileage: onErrorResponse: ResponseCode = " + mStatusCode + ", JSON = " + jsonString);

                            // The body is parsed before the status is checked, so a 403 or 5xx
                            // whose body is not valid JSON ends in the catch and reports
                            // network_error instead of onCancel or connect_to_hub_error.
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

            RequestHelper.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            RequestHelper.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, responseListener, errorListener);

        } catch (Exception e){
            e.printStackTrace();
            String message = FoboApplication.instance.getString(R.string.network_error);
            mileageCallback.onError(message);
        }
    }

    public static void saveSupport(final Support support, boolean isUpdate, final PairCallback pairCallback)
    {
        // A null support throws from this log line to the caller. The try below does not cover it.
        Log.e("DocumentHelper", "saveSupport " + support.getSupportId());
        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/support?token="+APP_TOKEN;
        Log.e("DocumentHelper", "Url " + url.replace("token=" + APP_TOKEN, "token=***"));

        try {
            //input your API parameters
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("title", support.getTitle());
            postDataParams.put("content", support.getContent());

            // support_id is sent only when updating. Without it the body holds just title and
            // content.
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
                            // The "message" key is read even on success, so a success reply
                            // without it throws here and the caller gets onFailure with
                            // network_error instead of onPairReceived. A reply also needs string
                            // "supportId" and "logId", or it fails the same way.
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
                            // saveSupport has no 403 case, so a 403 is reported through onFailure
                            // with the server's message or network_error.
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

            RequestHelper.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            RequestHelper.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, responseListener, errorListener);

        } catch (Exception e){
            Log.e("DocumentHelper", "saveSupport: Exception e " + e.getMessage());
            e.printStackTrace();
            String message = FoboApplication.instance.getString(R.string.network_error);
            pairCallback.onFailure(message);
        }
    }

    /**
     * onUnauthorized is used only for a 403 reply. Every other failure with an HTTP reply goes to
     * onError.
     */
    public interface ResultCallback {
        void onSuccess();
        void onError(String error);
        void onUnauthorized();
        void onNoInternetConnection();
    }

    public static void saveUserPreference(int pressureUnit, int temperatureUnit, final ResultCallback supportCallback)
    {
        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/user?token="+APP_TOKEN;
        Log.e("DocumentHelper", "saveUserPreference: url = " + url.replace("token=" + APP_TOKEN, "token=***"));

        try {
            //input your API parameters
            JSONObject postDataParams = new JSONObject();
            // Both units are sent exactly as passed; no range is checked on this side.
            postDataParams.put("pressureUnit", pressureUnit);
            postDataParams.put("temperatureUnit", temperatureUnit);
            Log.e("DocumentHelper", "saveUserPreference: postDataParams = " + postDataParams);

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        if (success) {
                            // On success "message" is still read with getString, so a success
                            // reply lacking it ends in the catch below and reports onError rather
                            // than onSuccess.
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
                            // Here 403 maps to onUnauthorized. In updateMileage and checkInstall
                            // the same status maps to onCancel.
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

            RequestHelper.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            RequestHelper.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, responseListener, errorListener);

        } catch (Exception e){
            Log.e("DocumentHelper", "saveUserPreference: Exception e " + e.getMessage());
            e.printStackTrace();
            String message = FoboApplication.instance.getString(R.string.network_error);
            supportCallback.onError(message);
        }
    }

    public static void updateService(final Service service, final ResultCallback supportCallback)
    {
        Log.e("DocumentHelper", "updateService " + service.getItem());
        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubUrl + "/v1/update_service?token="+APP_TOKEN;
        Log.e("DocumentHelper", "Url " + url.replace("token=" + APP_TOKEN, "token=***"));

        try {
            //input your API parameters
            JSONObject postDataParams = new JSONObject();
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
                            // As in saveUserPreference, a success reply without "message" throws
                            // here and turns into onError with network_error.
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

            RequestHelper.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            RequestHelper.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, responseListener, errorListener);

        } catch (Exception e){
            e.printStackTrace();
            String message = FoboApplication.instance.getString(R.string.network_error);
            supportCallback.onError(message);
        }
    }

    public static void checkInstall(String beacon, String airpairId, int uievent, final BooleanCallback activationListener)
    {
        Log.e("DocumentHelper", "checkInstall " + beacon +" " + airpairId + " " + uievent);
        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        // beacon, uievent and airpairId are appended to the query string without URL encoding.
        // Characters such as '&' or spaces in them change the request.
        String url = FoboApplication.hubUrl + "/v1/check-install?token="+APP_TOKEN +"&search="+uievent+"&bda="+beacon;

        // airpairId must not be null: isEmpty runs outside the try, so a null throws to the caller
        // instead of reaching onFailure. An empty id just leaves the airpair parameter out.
        if(!airpairId.isEmpty()) url = url +"&airpair=" + airpairId;
        Log.e("DocumentHelper", "checkInstall: url = " + url.replace("token=" + APP_TOKEN, "token=***"));

        try {
            JSONObject postDataParams = new JSONObject();

            Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        if (success) {
                            // A success reply must also carry a boolean "installed", or the call
                            // ends in onFailure with network_error.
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

            RequestHelper.prepareWithContext(FoboApplication.instance.getCurrentActivity());
            // This is a GET. All inputs travel in the URL and the empty JSON object carries none
            // of them.
            RequestHelper.sendGet(FoboApplication.instance.getApplicationContext(), url, postDataParams, responseListener, errorListener, null);

        } catch (Exception e){
            Log.e("DocumentHelper", "checkInstall: e " + e.getMessage());
            e.printStackTrace();
            String message = FoboApplication.instance.getString(R.string.network_error);
            activationListener.onFailure(message);
        }
    }

    public static void checkMigratePost()
    {
        Log.e("DocumentHelper", "checkMigratePost start");
        // check if inCar has other records to sync after
        if (PendingRecords.checkInCarMigratePost()) {
            Log.e("DocumentHelper", "migrate post inCar Record");
            if (!SensorApi.inCarSynced) {
                postMigrateInCar();
            }

        } else {
            Log.e("DocumentHelper", "checkMigratePost: full hub migration completed");
            if (!SensorApi.inCarSynced) {
                // inCarSynced is set before the async post so another call arriving meanwhile does
                // not post the migration a second time. It is cleared again on both outcomes,
                // which lets a failed post be retried.
                SensorApi.inCarSynced = true;
                HubMigration.postHubMigrated(HubIdentity.getId(), new HubMigration.MigrationCallback() {
                    @Override
                    public void onFailure() {
                        Log.e("DocumentHelper", "checkMigratePost: post migrated failed");
                        SensorApi.inCarSynced = false;
                    }

                    @Override
                    public void onSuccess() {
                        Log.e("DocumentHelper", "checkMigratePost: post migrated success");
                        // Storing 1 under this key stops checkRepostData from calling back into
                        // checkMigratePost. The re-entry at the end of this block therefore ends
                        // after one pass, and clearing loading lets that pass start any pending
                        // reposts.
                        FoboApplication.instance.putIntPreference(HubIdentity.getId()+"_IS_MIGRATED_POST_HUB", 1);
                        SensorApi.inCarSynced = false;
                        SensorApi.loading = false;
                        checkRepostData();
                    }
                });
            }
        }
        Log.e("DocumentHelper", "checkMigratePost end");
    }

    public static void checkRepostData()
    {
        Log.e("DocumentHelper", "checkRepostData start");
        // Both flags are stored per hub id, so switching hubs starts migration from the beginning.
        // Posting migrated records is tried only once the hub itself is marked migrated.
        if(FoboApplication.instance.getIntPreference(HubIdentity.getId()+"_IS_MIGRATED_HUB", 0) == 1) {
            if(FoboApplication.instance.getIntPreference(HubIdentity.getId()+"_IS_MIGRATED_POST_HUB", 0) == 0) {
                loading = true;
                SensorApi.checkMigratePost();
            }
        } else {
            // When the hub is not yet migrated, the login is posted and on success the inCar list
            // is fetched. A failure is ignored here, so the login is simply tried again on the
            // next call. This branch does not set loading, so the repost check below still runs in
            // the same call.
            HubMigration.postHubMigrationLogin(HubIdentity.getId(), new HubMigration.MigrationCallback() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                    SensorApi.getInCarList(null);
                }
            });
        }
        // At most one kind of repost starts per call, in fixed priority: inCar records first, then
        // sensors, then mileage. While a repost is in progress, or while the migration post above
        // set loading, nothing new is started. The migrated-but-not-posted branch sets loading on
        // every call, so reposts wait until that post succeeds.
        if (!repostInProgress && !loading) {
            Log.e("DocumentHelper", "start checking repost data");
            if(PendingRecords.checkInCarRepost()) {
                Log.e("DocumentHelper", "repost inCar Record");
                repostInProgress = true;
                SensorApi.retryInCarPosts();
            } else {
                if(PendingRecords.checkSensorRepost()) {
                    Log.e("DocumentHelper", "repost sensor Record");
                    repostInProgress = true;
                    SensorApi.repostFailedSensors();
                } else if (PendingRecords.checkInCarMileageRepost()) {
                    Log.e("DocumentHelper", "repost sensor Record");
                    repostInProgress = true;
                    SensorApi.retryMileagePosts();
                }
            }
        }
        Log.e("DocumentHelper", "checkRepostData end");
    }
}
