package app.document;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;
import my.com.valletra.fobotire2.R;
import my.com.valletra.fobotire2.models.InCar;
import my.com.valletra.fobotire2.models.Service;
import my.com.valletra.fobotire2.models.Support;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DocumentHelper {

    private static final String TAG = "DocumentHelper";

    // Tire positions
    private static final String[] tirePositions = new String[] {
            "FR", "RR", "RL", "FL" };

    // Tire types
    private static final String[] tireTypes = new String[] {
            "FT", "RT" };

    private static boolean enabled = true;

    public static String lastError = "";
    public static String lastError2 = "";

    private static PreferenceUpdateListener listener;
    public static boolean loading = false;


    public interface FinishedCallback {
        public void onFinished();
    }

    public interface SimpleCallback {
        void onComplete();
    }

    public interface FirmwareListCallback {
        void onFailure(String error);
        void onDataReceived(String version, String description, String bin, String uploadedAt);
        void onNoInternetConnection();
    }

    /**
     * Builds the firmware-search query and reports the outcome through exactly one callback method
     * per outcome. A front wheel with first- or second-gen asks for code FTM3, any other front
     * wheel asks for FTM5, and a rear wheel asks for FT. Every query carries beta=0.
     */
    public static void getFirmwareList(Context c, boolean getLatestVersionForFrontWheel, boolean getFirstAndSecondGen, final FirmwareListCallback callback) {
        Log.e(TAG, "getFirmwareList");
        String urlGetFirmwareList = FoboApplication.firmwareBaseUrl + "/v1/firmware-search?code=";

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
            RequestHelper.prepareWithContext(FoboApplication.instance.getRequestContext());
            RequestHelper.sendGet(FoboApplication.instance.getApplicationContext(), urlGetFirmwareList, postDataParams, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.e(TAG, "getFirmwareList: onResponse: " + response.toString());
                        // A missing "success" key throws JSONException. The catch at the end of
                        // this listener reports it as onFailure with the 503 message rather than
                        // dropping it.
                        boolean success = response.getBoolean("success");
                        if (success) {
                            Log.e(TAG, "getFirmwareList: success");
                            String version = "";
                            // Each field is read only when present and non-empty. An absent field
                            // reaches onDataReceived as "" instead of aborting the whole response.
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
                    // A VolleyError without a network response means no HTTP reply arrived at all.
                    // Only that case goes to onNoInternetConnection; any reply with a status code
                    // goes to onFailure.
                    if (response != null) {
                        final int responseCode = response.statusCode;
                        try {
                            String json = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            Log.e(TAG, "getFirmwareList: onErrorResponse: ResponseCode = " + responseCode
                                    + ", JSON = " + json);

                            // A body that is not JSON throws here. The catch below turns that into
                            // the generic 503 message, so the caller still gets onFailure.
                            JSONObject jsonObject = new JSONObject(json);

                            // Any 5xx status uses a fixed string resource and ignores whatever
                            // message the body carries.
                            if (responseCode >= 500 && responseCode <= 599) {
                                final String message = FoboApplication.instance.getString(2131886950);
                                callback.onFailure(message);

                            } else if (responseCode == 400) {
                                // For a 400 or any other non-5xx status, the server's own message
                                // is preferred. The generic 503 message is used only when the key
                                // is missing or null.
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
            e.printStackTrace();
            Log.e(TAG, "getFirmwareList: Exception e " + e.getMessage());
            String message = FoboApplication.instance.getString(R.string.exception_error_503_message);
            callback.onFailure(message);
        }
    }

    /**
     * Every outcome, including success, server failure, HTTP error and thrown exception, ends by
     * handing the callback to loadServicesFromLocalMemory. The callback is never invoked directly
     * here.
     */
    public static void getServiceList(String airPair, final FinishedCallback callback) {
        Log.e(TAG, "getServiceList ");

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String urlGetServiceList = FoboApplication.baseUrl + "/v1/incar_service_list?token=" + token + "&airpair=" + airPair + "&project=1";
        // The token is masked so it does not end up in the log
        Log.e(TAG, "getServiceList: url = " + urlGetServiceList.replace("token=" + token, "token=***"));

        try {
            JSONObject postDataParams = new JSONObject();

            RequestHelper.prepareWithContext(FoboApplication.instance.getRequestContext());
            RequestHelper.sendGet(FoboApplication.instance.getApplicationContext(), urlGetServiceList, postDataParams, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        // On any non-success path recordIds stays unused, so the stored id list
                        // keeps its previous value.
                        String recordIds = "";
                        if (success) {
                            Log.e(TAG, "getServiceList: success");

                            HashMap<String, Service> services = new HashMap<>();
                            JSONArray result = response.getJSONArray("result");
                            Log.e(TAG, "getServiceList: " + result.toString());

                            for (int i = 0; i < result.length(); i++) {
                                JSONObject item = result.getJSONObject(i);
                                String serialNumber = item.getString("serial_number");

                                // Only services of known in-car devices are kept
                                if (InCar.getIncarList().containsKey(serialNumber)) {
                                    Service service = new Service();
                                    service.setInCarName(InCar.getInstance(serialNumber).getName());
                                    service.setInCarId(serialNumber);
                                    service.setRecordId(item.getInt("record_id"));
                                    service.setLastService(item.getLong("last_service"));
                                    service.setNextService(item.getLong("next_service"));
                                    service.setItem(item.getString("item"));
                                    service.setDescription(item.getString("description"));
                                    service.setBda(item.getString("bda"));
                                    service.setUserId(item.getInt("user_id"));

                                    // A null alert_before is stored as -1. An alarm is scheduled
                                    // only for a non-null value other than -1, and this happens
                                    // before the service is saved to the repository.
                                    if (!item.isNull("alert_before")) {
                                        service.setAlertBefore(item.getLong("alert_before"));
                                        // The -1 check matters only when alert_before is present.
                                        // The null branch below already stores -1 without
                                        // scheduling.
                                        if (service.getAlertBefore() != -1L) {
                                            ServiceAlarmScheduler.scheduleAlarm(FoboApplication.instance.getApplicationContext(), service);
                                        }
                                    } else {
                                        service.setAlertBefore(-1L);
                                    }

                                    // Keyed by record id, so a duplicate record_id in the result
                                    // keeps only the last entry.
                                    services.put(String.valueOf(service.getRecordId()), service);
                                }
                            }

                            // The id list has a trailing comma; for example, records 12 and 7 give
                            // "12,7,". HashMap order is unspecified, so the ids may come out in
                            // any order.
                            for (Map.Entry<String, Service> entry : services.entrySet()) {
                                recordIds = recordIds + entry.getValue().getRecordId() + ",";
                                ServiceRepository.saveService(entry.getValue());
                            }

                            // This always overwrites the stored list. An empty or fully filtered
                            // result stores "".
                            FoboApplication.instance.putStringPreference("SERVICE_LIST_LOCAL_MEMORY", recordIds);
                            loadServicesFromLocalMemory(callback);
                        } else {
                            Log.e(TAG, "getServiceList: failed");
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
     * The callback fires only when the case parses fully. A server failure, HTTP error or thrown
     * exception only logs and never calls it.
     */
    public static void getSupportCase(final String supportId, final SimpleCallback callback) {
        Log.e(TAG, "getSupportCase ");

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String urlGetSupportCase = FoboApplication.baseUrl + "/v1/support/list?token=" + token + "&id=" + supportId;
        // The token is masked so it does not end up in the log
        Log.e(TAG, "getSupportCase: url = " + urlGetSupportCase.replace("token=" + token, "token=***"));

        try {
            JSONObject postDataParams = new JSONObject();

            RequestHelper.prepareWithContext(FoboApplication.instance.getRequestContext());
            RequestHelper.sendGet(FoboApplication.instance.getApplicationContext(), urlGetSupportCase, postDataParams, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            Log.e(TAG, "getSupportCase: success");

                            JSONArray result = response.getJSONArray("result");
                            Log.e(TAG, "getSupportCase: " + result.toString());

                            // Only the first element of result is used. An empty array throws here
                            // and is caught below, so no callback is made.
                            JSONObject jsonSupport = result.getJSONObject(0);
                            Log.e(TAG, "getSupportCase: jsonSupport = " + jsonSupport.toString());

                            JSONArray logs = jsonSupport.getJSONArray("logs");
                            List<HashMap<String, Object>> supportLogs = new ArrayList<>();
                            for (int i = 0; i < logs.length(); i++) {
                                JSONObject log = logs.getJSONObject(i);
                                HashMap<String, Object> supportLog = new HashMap<>();
                                supportLog.put("from", log.getString("from"));
                                supportLog.put("time", log.getLong("created_at"));
                                supportLog.put("content", log.getString("content"));
                                supportLog.put("admin", log.getBoolean("admin"));
                                // Null attachment and filename values are stored as "". That way
                                // every log map holds a String under these keys.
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

                            // The logs are attached only after every entry has parsed. A bad entry
                            // leaves the case's previous logs untouched.
                            Support.getInstance(supportId).setSupportLogs(supportLogs);
                            callback.onComplete();
                        } else {
                            Log.e(TAG, "getSupportCase: failed");
                            String message = response.getString("message");
                            // The message is only logged here. The caller is not told about the
                            // failure.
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
     * The callback fires only after every item has been applied. A failure returns without calling
     * it.
     */
    public static void getSupportList(final SimpleCallback callback) {
        Log.e(TAG, "getSupportList ");

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String urlGetSupportList = FoboApplication.baseUrl + "/v1/support/list?token=" + token;
        // The token is masked so it does not end up in the log
        Log.e(TAG, "getSupportList: url = " + urlGetSupportList.replace("token=" + token, "token=***"));

        try {
            JSONObject postDataParams = new JSONObject();

            RequestHelper.prepareWithContext(FoboApplication.instance.getRequestContext());
            RequestHelper.sendGet(FoboApplication.instance.getApplicationContext(), urlGetSupportList, postDataParams, new Response.Listener<JSONObject>() {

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
                                int supportId = item.getInt("support_id");

                                // Support.getInstance is keyed by the id as a string, so fields
                                // are written onto the shared instance for that case. An item that
                                // throws stops the loop, but earlier items keep their new values.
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
                            // A failure response without a "message" key throws here and ends up
                            // in the catch below.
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
     * This has no callback. Results reach the app through the stored preferences and the optional
     * static listener.
     */
    public static void getUserPreference() {
        Log.e(TAG, "getUserPreference ");

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String urlGetServiceList = FoboApplication.baseUrl + "/v1/user?token=" + token;
        // The token is masked so it does not end up in the log
        Log.e(TAG, "getUserPreference: url = " + urlGetServiceList.replace("token=" + token, "token=***"));

        try {
            JSONObject postDataParams = new JSONObject();

            RequestHelper.prepareWithContext(FoboApplication.instance.getRequestContext());
            RequestHelper.sendGet(FoboApplication.instance.getApplicationContext(), urlGetServiceList, postDataParams, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(final JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        if (success) {
                            Log.e(TAG, "getUserPreference: success");

                            JSONObject result = response.getJSONObject("userPreference");
                            Log.e(TAG, "onResponse: result = " + result.toString());

                            // "Not Set" removes the stored unit. Any other value is read as an
                            // integer index; the first argument of indexToUnit is true for
                            // pressure and false for temperature.
                            if (! result.getString("pressureUnit").equals("Not Set"))
                                FoboApplication.instance.putStringPreference("PRESSURE_UNIT", UnitConverter.indexToUnit(true, result.getInt("pressureUnit")));
                            else
                                FoboApplication.instance.removePreference("PRESSURE_UNIT");

                            // If pressureUnit is neither "Not Set" nor numeric, getInt throws
                            // before this line. In that case the temperature unit is not updated
                            // and the listener is not notified.
                            if (! result.getString("temperatureUnit").equals("Not Set"))
                                FoboApplication.instance.putStringPreference("TEMP_UNIT", UnitConverter.indexToUnit(false, result.getInt("temperatureUnit")));
                            else
                                FoboApplication.instance.removePreference("TEMP_UNIT");

                            // The listener is notified only after both unit preferences have been
                            // written, and only when one has been set.
                            if (listener != null) {
                                listener.onPreferenceUpdated();
                            }

                        } else {
                            Log.e(TAG, "getUserPreference: failed");
                            // A failure response without a "message" key throws here and is only
                            // logged by the catch below.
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
}
