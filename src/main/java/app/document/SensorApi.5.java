package app.document;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Service;
import app.retry.HttpResponseData;
import app.retry.RetryPolicy;
import org.json.JSONObject;
import toolbox.CharsetUtils;
import toolbox.VolleyInit;

/**
 * Static helpers for the app's server calls. Results arrive only through the listener or callback
 * passed in, never as return values, and each request path reports through one callback at most.
 */
public abstract class SensorApi {

    public static String lastError2 = "";
    public static boolean repostInProgress = false;
    public static boolean inCarSynced = false;
    private static PreferenceUpdateListener listener;
    public static boolean loading = false;

    private static final String[] tirePositions = {
            "FR",
            "RR",
            "RL",
            "FL",
    };

    /**
     * onCancel is kept apart from onFailure for server replies that contain a "token" field.
     */
    public interface ActionCallback {
        void onSuccess();
        void onFailure();
        void onCancel();
    }

    /**
     * Checks the stored APP_TOKEN with the server. It reports onSuccess when "success" is true. It
     * reports onCancel when the body, or an error body, carries a "token" field. Every other
     * outcome, including a parse error or a missing HTTP response, ends in onFailure.
     */
    public static void checkTokenStatus(ActionCallback callback){
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.baseUrl + "/v1/token-validity?token=" + token;
        Log.e("DocumentHelper", "Url " + url.replace("token=" + token, "token=***"));
        Log.e("checkTokenStatus", "Url " + url.replace("token=" + token, "token=***"));
        try {
            JSONObject postDataParams = new JSONObject();
            RequestHelper.prepareWithContext(FoboApplication.instance.getRequestContext());
            RequestHelper.sendGet(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener() {
                @Override
                public void onResponse(Object o) {
                    handleResponse((JSONObject) o);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        Log.e("DocumentHelper", "checkTokenStatus: onResponse: " + response.toString());
                        // "success" is tested first, so a "token" field only leads to onCancel
                        // when "success" is false or absent.
                        boolean success = false;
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
                        // Reached when "success" is false or missing and there is no "token"
                        // field.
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
                    HttpResponseData networkResponse = error.networkResponse;
                    // A null networkResponse is handled as having no connection and goes straight
                    // to the final onFailure.
                    if (networkResponse != null) {
                        int statusCode = networkResponse.statusCode;
                        try {
                            // The body is decoded with the charset returned by
                            // CharsetUtils.parseCharset, with "utf-8" passed as the fallback.
                            String json = new String(networkResponse.data, CharsetUtils.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "checkTokenStatus: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + json);
                            JSONObject obj = new JSONObject(json);
                            if (obj.has("token")) {
                                callback.onCancel();
                                return;
                            } else {
                                callback.onFailure();
                            }
                            // Each parsed error body has already produced its callback. This
                            // return keeps the trailing onFailure from firing a second time.
                            return;
                        } catch (Exception e) {
                            Log.e("DocumentHelper", "getAdvertisement: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        Log.e("DocumentHelper", "getAdvertisement: onErrorResponse: no internet");
                    }
                    // Reached only when the error body could not be decoded or parsed, or when no
                    // response arrived.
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
     * Copies the current in-car list into the PREVIOUS_ preferences. The stored list is comma
     * separated. For each in-car that has sensors, its sensor values are joined with a trailing
     * comma, so sensors "A" and "B" are stored as "A,B,".
     */
    public static void collectAllPreviousData() {
        Log.e("DocumentHelper", "collectAllPreviousData: ");
        String previousInCarList = FoboApplication.instance.getStringPreference("INCAR_LIST_LOCAL_MEMORY", "");
        // An empty stored list writes nothing, so any earlier PREVIOUS_ values stay as they were.
        if(!previousInCarList.equals("")) {
            FoboApplication.instance.putStringPreference("PREVIOUS_INCAR_LIST_LOCAL_MEMORY", previousInCarList);
            List<String> keys = Arrays.asList(previousInCarList.split(","));
            for(int i = 0; i < keys.size(); i++) {
                InCar inCar = PendingRecords.getInCar(keys.get(i));
                // Keys with no stored record, or with a record that has no sensors, are skipped.
                // An earlier PREVIOUS_SENSOR_LIST_LOCAL_MEMORY entry for that in-car is left
                // unchanged.
                if(inCar != null && inCar.getSensors() != null && inCar.getSensors().size() > 0) {
                    Collection<String> previousSensorList = inCar.getSensors().values();
                    String list = "";
                    Iterator<String> iterator = previousSensorList.iterator();
                    while(iterator.hasNext()) {
                        list += iterator.next() +",";
                    }
                    // The preference key is suffixed with the record's own getKey(), not with the
                    // string read from the list.
                    FoboApplication.instance.putStringPreference("PREVIOUS_SENSOR_LIST_LOCAL_MEMORY" + inCar.getKey(), list);
                }
            }
        }
    }

    /**
     * onError2 always receives displayable text, either the server's "message" or a localized
     * fallback string.
     */
    public interface ResultCallback {
        void onSuccess();
        void onError2(String error);
        void onUnauthorized();
        void onNoInternetConnection();
    }

    /**
     * Posts the service's record id for deletion. A 403 maps to onUnauthorized, any 5xx to the
     * generic server-error text, and other statuses to the body's "message" or the unknown-error
     * text. A missing HTTP response maps to onNoInternetConnection.
     */
    public static void deleteService(Service service, ResultCallback callback) {
        Log.e("DocumentHelper", "deleteService " + service.getItem());
        final String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.baseUrl + "/v1/delete_service?"+"token="+token;
        Log.e("DocumentHelper", "Url " + url.replace("token=" + token, "token=***"));
        try {
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("id", service.getRecordId());
            Log.e("DocumentHelper", "deleteService: postDataParams = " + postDataParams);
            RequestHelper.prepareWithContext(FoboApplication.instance.getRequestContext());
            RequestHelper.sendPost(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener() {
                @Override
                public void onResponse(Object o) {
                    handleResponse((JSONObject) o);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        // getBoolean throws when "success" is absent. That lands in the catch and
                        // reports the unknown-error text.
                        boolean success = response.getBoolean("success");
                        if(success) {
                            Log.e("DocumentHelper", "deleteService Success: " + response.getString("message"));
                            callback.onSuccess();
                        } else {
                            if(response.has("message")) {
                                String error2 = response.getString("message");
                                callback.onError2(error2);
                            } else {
                                String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                                callback.onError2(error2);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("DocumentHelper", "deleteService On Catch Error, message: " + e.getMessage());
                        String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                        callback.onError2(error2);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    HttpResponseData networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int statusCode = networkResponse.statusCode;
                        try {
                            String json = new String(networkResponse.data, CharsetUtils.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + json);

                            // The body is parsed before the status is checked. A 403 or 5xx with a
                            // body that is not JSON therefore goes to the catch and reports the
                            // unknown-error text instead of onUnauthorized.
                            JSONObject obj = new JSONObject(json);
                            if(statusCode == 403) {
                                callback.onUnauthorized();
                            } else if (statusCode >= 500 && statusCode <= 599) {
                                String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginError500);
                                callback.onError2(error2);
                            } else {
                                if (obj.has("message")) {
                                    String error2 = obj.getString("message");
                                    callback.onError2(error2);
                                }
                                else {
                                    String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                                    callback.onError2(error2);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("DocumentHelper", "saveInCarDocument: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                            String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                            callback.onError2(error2);
                        }
                    } else {
                        callback.onNoInternetConnection();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
            callback.onError2(error2);
        }
    }

    public interface FirmwareDownloadListener {
        void onSuccess();
        void onError5(String error);
        void onNoInternetConnection();
    }

    /**
     * Downloads firmware identified by kid and writes the raw bytes to "<key>.zip" in the app's
     * external files directory. onSuccess fires only after the stream is closed.
     */
    public static void downloadFirmware(Context context, String kid, String key, FirmwareDownloadListener listener) {
        Log.e("DocumentHelper", "downloadFirmware: ");
        String url = FoboApplication.firmwareBaseUrl + "/v1/firmware-download?code="+ kid;
        Log.e("DocumentHelper", "downloadFirmware: url: " + url);
        try {
            RequestHelper.prepareWithContext(FoboApplication.instance.getRequestContext());
            Request jsonObjectRequest = new FormRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object o) {
                    handleResponse((byte[]) o);
                }

                public void handleResponse(byte[] response) {
                    if(response != null) {

                        try {
                            // The file name comes from key alone, so two downloads with the same
                            // key write to the same file.
                            File file = new File(FoboApplication.instance.getExternalFilesDir(null), key +".zip");
                            // FileOutputStream truncates an existing file, so a repeat download
                            // replaces the earlier archive instead of appending to it.
                            FileOutputStream f = new FileOutputStream(file);
                            if(!file.exists()){
                                file.createNewFile();
                            }
                            // The whole payload is written in one call, so the full archive is
                            // held in memory.
                            f.write(response);
                            f.flush();
                            f.close();
                            listener.onSuccess();
                        } catch (Exception e) {
                            e.printStackTrace();
                            String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                            listener.onError5(error2);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    HttpResponseData networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int statusCode = networkResponse.statusCode;
                        try {
                            String json = new String(networkResponse.data, CharsetUtils.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "downloadFirmware: onErrorResponse: ResponseCode = " + statusCode +", JSON = " + json);

                            // The error body must be JSON. A parse failure, or a missing "message"
                            // field that makes getString throw, ends in the catch with the
                            // unknown-error text.
                            JSONObject obj = new JSONObject(json);

                            // Every 5xx status gets the localized server-error text, whatever the
                            // body says.
                            if (statusCode >= 500 && statusCode <= 599) {
                                String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginError500);
                                listener.onError5(error2);
                            } else if (statusCode == 400 ) {
                                if (obj.getString("message") != JSONObject.NULL) {
                                    String error2 = obj.getString("message");
                                    listener.onError5(error2);
                                }
                                else {
                                    String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                                    listener.onError5(error2);
                                }
                            } else {
                                if (obj.getString("message") != JSONObject.NULL) {
                                    String error2 = obj.getString("message");
                                    listener.onError5(error2);
                                }
                                else {
                                    String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                                    listener.onError5(error2);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("DocumentHelper", "downloadFirmware: response code: 504 - 1");
                            String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                            listener.onError5(error2);
                        }
                    } else {
                        Log.e("DocumentHelper", "downloadFirmware: response code: 504 - 2");
                        // Without an HTTP response no body can be read, so only
                        // onNoInternetConnection is reported.
                        listener.onNoInternetConnection();
                    }
                }
            }, null);
            jsonObjectRequest.setRetryPolicy(new RetryPolicy(0, 1, 1.0F));
            VolleyInit.init(context);
            // The request is added to the queue directly here, unlike the other calls that go
            // through RequestHelper.sendGet or sendPost.
            RequestHelper.getRequestQueue(context).add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DocumentHelper", "downloadFirmware: Exception e " + e.getMessage());
            String error2 = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
            listener.onError5(error2);
        }
    }

    /**
     * onSuccess means a new advertisement has been saved to the preferences. Every other result,
     * errors included, arrives as onFailure.
     */
    public interface AdvertisementListener {
        void onSuccess();
        void onFailure();
    }

    /**
     * Fetches the current advertisement. "success" must be true and both "data" and "object" must
     * be non-null. The fields are read from "object". The stored PREFERENCE_ADV_* values change
     * only when the id differs from the saved one.
     */
    public static void getAdvertisement(AdvertisementListener listener) {
        String url = FoboApplication.advertisementUrl;
        Log.e("DocumentHelper", "Url " + url);
        Log.e("getAdvertisement", "Url " + url);
        try {
            JSONObject postDataParams = new JSONObject();
            RequestHelper.prepareWithContext(FoboApplication.instance.getRequestContext());
            RequestHelper.sendGet(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener() {
                @Override
                public void onResponse(Object o) {
                    handleResponse((JSONObject) o);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        if(success) {
                            // Only "data" being non-null is checked. Its content is never read.
                            if(!response.isNull("data")) {
                                if(!response.isNull("object")) {
                                    JSONObject data = response.getJSONObject("object");
                                    String title = data.getString("title");
                                    // A missing title, description, id or is_question makes the
                                    // getter throw, which ends in the single onFailure below.
                                    String description = data.getString("description");
                                    String id = data.getString("id");
                                    // "image" is optional. A missing or null value is stored as an
                                    // empty string.
                                    String imageUrl = "";
                                    if(!data.isNull("image")) {
                                        imageUrl = data.getString("image");
                                    }
                                    // Only 1 is stored as true. Any other integer is stored as
                                    // false.
                                    int question = data.getInt("is_question"); //1: Question 0: Advertisement
                                    // The same id as last time counts as nothing new and reports
                                    // onFailure, so onFailure also covers "no new advertisement".
                                    if(!FoboApplication.instance.getStringPreference("PREFERENCE_ADV_ID", "").equals(id)) {
                                        FoboApplication.instance.putStringPreference("PREFERENCE_ADV_ID", id);
                                        FoboApplication.instance.putStringPreference("PREFERENCE_ADV_TITLE", title);
                                        FoboApplication.instance.putStringPreference("PREFERENCE_ADV_DESCRIPTION", description);
                                        FoboApplication.instance.putStringPreference("PREFERENCE_ADV_IMAGE", imageUrl);
                                        FoboApplication.instance.putBooleanPreference("PREFERENCE_ADV_IS_QUESTION", question == 1);

                                        listener.onSuccess();
                                    } else {
                                        listener.onFailure();
                                    }
                                    // This return keeps the trailing onFailure from running after
                                    // a callback has already fired.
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
                    // Shared exit for a false "success", a null "data" or "object", and parse
                    // errors.
                    listener.onFailure();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    HttpResponseData networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int statusCode = networkResponse.statusCode;
                        try {
                            String json = new String(networkResponse.data, CharsetUtils.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "getAdvertisement: onErrorResponse: save bike ResponseCode = " + statusCode + ", JSON = " + json);

                            JSONObject obj = new JSONObject(json);
                            if(statusCode == 403) {
                                listener.onFailure();
                            } else {
                                listener.onFailure();
                            }
                            // A parsed error body has already reported onFailure. This return
                            // prevents a second call.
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
     * onError3 always carries displayable text. onAuthFailed and onNoInternetConnection carry
     * none.
     */
    public interface DeactivateAccountListener {
        void onDeactivated(String message);
        void onError3(String message);
        void onAuthFailed();
        void onNoInternetConnection();
    }

    /**
     * Asks the server to delete the account for the stored token. On success the server's
     * "message" is passed to onDeactivated as is, and it may be empty.
     */
    public static void getDeactivateAccount(DeactivateAccountListener listener) {
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.baseUrl + "/v1/request-delete?token=" + token;
        Log.e("DocumentHelper", "getDeactivateAccount Url " + url.replace("token=" + token, "token=***"));
        try {
            JSONObject postDataParams = new JSONObject();
            Log.e("DocumentHelper", "getDeactivateAccount: postDataParams = " + postDataParams);
            RequestHelper.prepareWithContext(FoboApplication.instance.getRequestContext());
            RequestHelper.sendGet(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener() {
                @Override
                public void onResponse(Object o) {
                    handleResponse((JSONObject) o);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        Log.e("DocumentHelper", "getDeactivateAccount: onResponse: " + response.toString());
                        boolean success = response.getBoolean("success");
                        // The message stays empty when the body has no "message" field.
                        String message = "";
                        if(response.has("message")) {
                            message = response.getString("message");
                        }
                        if(success) {
                            Log.e("DocumentHelper", "getDeactivateAccount: success");
                            listener.onDeactivated(message);
                        } else {
                            Log.e("DocumentHelper", "getDeactivateAccount: not success");
                            // An empty message is replaced only on the failure path, so onError3
                            // never receives an empty string.
                            if(message.equals("")) {
                                message = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                            }
                            listener.onError3(message);
                        }
                    } catch (Exception e) {
                        // A missing "success" field also ends here and reports the unknown-error
                        // text.
                        Log.e("DocumentHelper", "getDeactivateAccount: Exception e " + e.getMessage());
                        String error = FoboApplication.instance.getString(R.string.SaveRetrieveLoginErrorUnknown);
                        listener.onError3(error);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    HttpResponseData networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int statusCode = networkResponse.statusCode;
                        try {
                            String json = new String(networkResponse.data, CharsetUtils.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "getDeactivateAccount: onErrorRespons ResponseCode = " + statusCode + ", JSON = " + json);

                            JSONObject obj = new JSONObject(json);
                            // Same status mapping as deleteService. A 403 goes to onAuthFailed
                            // only when the body parses as JSON.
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
     * Fire-and-forget lookup with no callback. PREFERENCE_COUNTRY_USER is written only when
     * "success" is true.
     */
    public static void fetchUserCountry() {
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.baseUrl + "/v1/user/list-country?token=" + token;

        Log.d("DocumentHelper", "Full response = " + url.replace("token=" + token, "token=***"));

        try {
            JSONObject postDataParams = new JSONObject();
            RequestHelper.sendGet(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((JSONObject) response);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        if (success) {
                            // With org.json, a JSON null comes back from optString as the text
                            // "null", and an absent key yields "Unknown". Those two cases are
                            // stored as "" and "Unknown" respectively.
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
                    // Errors are only logged, so the previously stored country stays in place.
                    HttpResponseData networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int statusCode = networkResponse.statusCode;
                        try {
                            String json = new String(networkResponse.data, CharsetUtils.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + json);
                        } catch (Exception e) {
                            Log.e("DocumentHelper", "onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }

            }, null);
        } catch (Exception e) {
            // Exceptions while building or sending the request are only printed. Nothing is stored
            // or reported.
            e.printStackTrace();
        }
    }

}
