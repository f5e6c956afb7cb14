/*
 * Formats crash reports and uploads them as multipart POSTs to the log server's "/system-log"
 * endpoint, but only when the "CRASH_ANALYTIC" preference is on and a context is given.
 * reportCrash or reportInternalCrash builds the text, then fetchServerTime gets a timestamp from
 * "/server-time", falling back to local epoch seconds. A UiTimeCallback or TimeCallback posts to
 * the current activity's UI thread, which calls sendCrashLogThrottled. That method drops the
 * report if one was sent under 30 seconds ago, derives a bearer token from the timestamp and calls
 * sendSystemLog. Results come back through CrashLogCallback. The "CRASH_LOG_LAST_UPDATE_TIME"
 * preference is the only state shared across calls.
 */
package app.document;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import my.com.valletra.fobotire2.FoboApplication;

import org.json.JSONObject;

public abstract class CrashReporter {

    public interface ServerTimeListener {
        /**
         * The timestamp is in whole seconds since the Unix epoch.
         */
        void onServerTime(int timestamp);
    }

    /**
     * Each failure path (request error, bad "time" field, or an exception while sending) falls
     * back to localTime. localTime is captured before the request starts.
     */
    public static void fetchServerTime(Context context, ServerTimeListener listener) {
        // Truncates milliseconds to seconds, so 1700000000999 ms becomes 1700000000. The cast to
        // int holds as long as the seconds stay within the signed 32-bit range.
        final int localTime = (int)(System.currentTimeMillis() / 1000);
        try {
            String url = FoboApplication.logUrlAlt + "/server-time";
            JSONObject postData = new JSONObject();

            // Use ApiClient for regular requests
            ApiClient.prepareWithContext(context);
            ApiClient.sendGet(context, url, postData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // getInt throws JSONException when "time" is missing or not
                                // numeric, which the catch turns into the local fallback. Numeric
                                // strings are coerced, and fractional values are truncated.
                                int serverTime = response.getInt("time");
                                listener.onServerTime(serverTime);
                            } catch (Exception e) {
                                e.printStackTrace();
                                listener.onServerTime(localTime);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Covers every Volley failure, including timeouts, no connection and
                            // non-2xx statuses.
                            listener.onServerTime(localTime);
                        }
                    }, null);

        } catch (Exception e) {
            e.printStackTrace();
            listener.onServerTime(localTime);
        }
    }

    /**
     * Sends only when the context is non-null and "CRASH_ANALYTIC" is true. Otherwise it calls
     * onNotAllowToSendInternalCrashLog synchronously.
     */
    public static void reportInternalCrash(
            Context context,
            String sensorBda,
            String chargingStatus,
            String pressureReading,
            String batteryReading,
            String temperatureReading,
            String hexValue,
            boolean isMidget,
            CrashLogCallback callback
    ) {
        // String concatenation renders any null argument as the text "null" rather than throwing.
        final String message =
                "\nApp Name: FOBO Tire 2" +
                        "\nSensorBda: " + sensorBda +
                        "\nPressure Reading: " + pressureReading +
                        "\nBattery Reading: " + batteryReading +
                        "\nTemperature Reading: " + temperatureReading +
                        "\nisMidget Sensor: " + isMidget +
                        "\nhexValue Sensor: " + hexValue +
                        "\n";

        if (context != null) {
            if (FoboApplication.instance.getBooleanPreference("CRASH_ANALYTIC", false)) {
                // TimeCallback delivers the result only if an activity is current when the time
                // arrives.
                fetchServerTime(context, new TimeCallback(context, message, callback));
            } else {
                callback.onNotAllowToSendInternalCrashLog();
            }
        } else {
            //response return failure - context null
            callback.onNotAllowToSendInternalCrashLog();
        }
    }

    /**
     * Builds a multi-line report from app version, device name, Android major version, file,
     * function and message, then follows the same preference gate as reportInternalCrash through
     * UiTimeCallback.
     */
    public static void reportCrash(
            Context context,
            String fileName,
            String functionName,
            String errorMessage,
            CrashLogCallback callback
    ) {
        StringBuilder builder = new StringBuilder();
        builder.append("\n");
        builder.append("App Name: FOBO Tire 2\n");
        builder.append("App version: " + getAppVersion() + "\n");
        builder.append("Device Info: " + getDeviceName() + "\n");
        builder.append("Android Version: " + getAndroidVersion() + "\n");
        builder.append("File Name: " + fileName + "\n");
        builder.append("Function Name: " + functionName + "\n");
        builder.append(errorMessage).append("\n");

        final String message = builder.toString();

        if (context != null) {
            // Logged before the preference check, so the report reaches logcat even when uploading
            // is disabled.
            Log.e("InternalCrashFeedback", "message: " + message);
            if (FoboApplication.instance.getBooleanPreference("CRASH_ANALYTIC", false)) {
                fetchServerTime(context, new UiTimeCallback(context, message, callback));
            } else {
                callback.onNotAllowToSendInternalCrashLog();
            }
        } else {
            //response return failure - context null
            callback.onNotAllowToSendInternalCrashLog();
        }
    }

    /** Resolve Android "version" string consistently */
    private static String getAndroidVersion() {
        // Returns the major release number as text: "13" gives "13", and "12.1" gives "12". When
        // RELEASE does not start with digits, parseInt throws and the result stays "".
        String osVersionStr = "";
        try {
            int osVersion;
            // For this codename the fixed value 16 is used, and RELEASE is not parsed.
            if (Objects.equals(Build.VERSION.CODENAME, "Baklava")) {
                osVersion = 16;
            } else {
                osVersion = Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]);
            }

            osVersionStr = String.valueOf(osVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return osVersionStr;
    }

    /**
     * Returns the manifest versionName, or "" if the package lookup fails.
     */
    public static String getAppVersion() {
        String appVersion = "";
        try {
            PackageInfo pInfo = FoboApplication.instance.getPackageManager()
                    .getPackageInfo(FoboApplication.instance.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appVersion;
    }


    /**
     * Upper-cases the first character of model and manufacturer, then prefixes the manufacturer
     * unless the model already starts with it. For example "acme" and "x100" give "Acme X100",
     * while "acme" and "Acme 5" stay "Acme 5". The comparison is case-sensitive after that single
     * capitalisation. An empty model or manufacturer makes substring throw, which yields "".
     */
    private static String getDeviceName() {
        String phoneModel = "";
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            phoneModel = model.substring(0, 1).toUpperCase() + model.substring(1);
            String maker = manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1);
            if (!phoneModel.startsWith(maker)) {
                phoneModel = maker + " " + phoneModel;
            }
        } catch (Exception e) {
            e.printStackTrace();
            phoneModel = "";
        }

        return phoneModel;

    }

    /**
     * Posts the fields as multipart form data with a bearer Authorization header. A JSON "success"
     * of true gives onSuccess, while false or an unparsable body gives onError. An HTTP error
     * status also gives onError. A failure with no HTTP response at all gives
     * onNoInternetConnection.
     */
    private static void sendSystemLog(
            Context context,
            String platform,
            String androidVersion,
            String timestamp,
            String deviceName,
            String content,
            String authToken,
            CrashLogCallback callback
    ) {
        String url = FoboApplication.logUrlAlt + "/system-log";

        // Use ApiClient for multipart request
        ApiClient.prepareWithContext(context);

        MultipartRequest multipartRequest = new MultipartRequest(
                Request.Method.POST,
                url,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        org.json.JSONObject data;
                        try {
                            // new String(byte[]) decodes with the platform default charset, which
                            // is UTF-8 on Android.
                            data = new org.json.JSONObject(new String(response.data));

                            boolean success = data.getBoolean("success");
                            Log.e("InternalCrashFeedback", "success: " + success);

                            if (success) {
                                callback.onSuccess();
                            } else {
                                callback.onError();
                            }
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                            Log.e("InternalCrashFeedback", "response code: catch - 1");
                            callback.onError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String json = "";
                        // networkResponse is null when no HTTP response was received, such as on a
                        // timeout or no connectivity. That is why this branch is reported as a
                        // connection problem.
                        if (null != error.networkResponse) {
                            int responseCode = error.networkResponse.statusCode;
                            NetworkResponse response = error.networkResponse;
                            try {
                                json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                JSONObject errorObj = new JSONObject(json);
                                callback.onError();
                            } catch (Exception e) {
                                e.printStackTrace();

                                callback.onError();
                            }
                        } else {
                            Log.e("InternalCrashFeedback", "error.networkResponse is null");
                            callback.onNoInternetConnection();
                        }

                    }
                }
        ) {
            @Override
            protected Map getByteData() {
                Map params = new HashMap<>();
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("type", platform);
                map.put("os", androidVersion);
                map.put("time", timestamp);
                map.put("device", deviceName); //Samsung J7
                map.put("content", content); //error message

                return map;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + authToken);
                return params;
            }
        };

        // A 0 ms timeout is passed to the connection, and Java treats zero as no time limit. At
        // most one retry is allowed.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0f));

        // Uses the shared general queue, not the pinned one.
        ApiClient.getQueue(context).add(multipartRequest);
    }

    /**
     * Exactly one of these methods is called for each report that reaches a decision. Reports
     * dropped by the throttle, or with no current activity, call none of them.
     */
    public interface CrashLogCallback {
        void onSuccess();

        void onError();

        void onNoInternetConnection();

        void onNotAllowToSendInternalCrashLog();
    }

    /**
     * The throttle compares wall-clock seconds, not the passed timestamp. For example, with a last
     * send at 1000 and a current time of 1020, the difference of 20 is under 30, so the method
     * returns without invoking the callback. At 1030 the report is sent. The stored default of 0
     * lets the first report through.
     */
    static void sendCrashLogThrottled (
            Context context,
            int timestamp,
            String message,
            CrashLogCallback callback
    ) {
        long lastSend = FoboApplication.instance.getLongPreference("CRASH_LOG_LAST_UPDATE_TIME", 0);
        long now = new Date().getTime() / 1000;
        // keep at least 30 secs before sending the next log record
        if (now - lastSend < 30)  return;
        // The timestamp's decimal digits go through CipherHelper.encryptGcm, and BleUtils.toHex
        // encodes the result as the bearer token. The server therefore receives the same timestamp
        // in both the "time" field and the token.
        String authToken = BleUtils.toHex(CipherHelper.encryptGcm(String.valueOf(timestamp).getBytes()));
        String androidVersion = String.valueOf(getAndroidVersion());
        String platform = "and";
        // Brand plus model, unlike the capitalised manufacturer-based name that reportCrash puts
        // in the message body.
        String deviceName = android.os.Build.BRAND;
        deviceName += " " + android.os.Build.MODEL;
        // Saved before the upload, so a failed upload still starts a new 30-second window.
        FoboApplication.instance.putLongPreference("CRASH_LOG_LAST_UPDATE_TIME", new Date().getTime() / 1000);

        // Forwards each outcome to the caller's callback unchanged.
        sendSystemLog(context, platform, androidVersion, String.valueOf(timestamp), deviceName, message, authToken, new CrashLogCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError() {
                callback.onError();
            }

            @Override
            public void onNoInternetConnection() {
                callback.onNoInternetConnection();
            }

            @Override
            public void onNotAllowToSendInternalCrashLog() {
                callback.onNotAllowToSendInternalCrashLog();
            }
        });
    }

}
