/*
 * Uploads a PNG from the app's external files directory to the hub server as a multipart POST and
 * reports the outcome through UploadCallback. uploadImage and uploadAttachment follow the same
 * path: check the local file exists, build a URL that carries the token in its query, queue a
 * MultipartRequest on the ApiClient queue, then map the JSON reply or HTTP error to a status code,
 * message and link. logAndUploadImage only logs a file size before delegating to uploadImage. A
 * missing file is reported synchronously, and every other outcome arrives later from a Volley
 * listener.
 */
package app.document;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.retry.RetryPolicy;
import my.com.valletra.fobotire2.FoboApplication;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ImageUploader {

    public static String TAG = "UploadImageHelper";

    /**
     * Status codes are 200 with the server message and link on success, 400 with the message when
     * success is false, 500 for an unparsable reply or no network response, and 502 when the local
     * file is missing; any other value is the HTTP status of an error reply, with its raw body as
     * result. The image argument is empty except on 200.
     */
    public interface UploadCallback {
        void onResult(int statusCode, String result, String image);
    }

    /**
     * Logs the size of the file named urlToUpload with .png appended, then passes log as the
     * target key and logId as the media name to uploadImage. Megabytes truncate: 1,572,864 bytes
     * logs as 1 mb, and a missing file logs 0.
     */
    public static void logAndUploadImage(Context context, String token, String log, String logId, String urlToUpload, UploadCallback callback) {
        File imageFile = new File(FoboApplication.instance.getExternalFilesDir(null), urlToUpload + ".png");
        long fileSizeMb = imageFile.length() / 1024 / 1024;
        long fileSizeBytes = imageFile.length();

        Log.e(TAG, "check File Size: " + fileSizeMb + " mb");
        Log.e(TAG, "check File Size: " + fileSizeBytes + " bytes");

        uploadImage(context, token, log, logId, urlToUpload, callback);
    }

    public static void uploadAttachment(Context context, String token, String log, String messageID, String mediaName, String urlToUpload, UploadCallback callback) {
        // Query values are concatenated without URL encoding: token, log and messageID go out as
        // token, log and id.
        String uploadUrl = FoboApplication.hubUrl + "/v1/support-attachment?token=" + token + "&log=" + log + "&id=" + messageID;

        File successFile = new File(FoboApplication.instance.getExternalFilesDir(null), urlToUpload);

        // A missing file skips the network and reports 502 at once on the calling thread.
        if (successFile.exists()) {

            // the query holds the token, so only the path is logged
            Log.e(TAG, "uploadAttachmentToServer: " + uploadUrl.substring(0, uploadUrl.indexOf('?')));

            ApiClient.prepareWithContext(context);

            // The anonymous subclass supplies the multipart body through getByteData, and the two
            // listeners turn the reply into one callback result.
            Request request = new MultipartRequest(Request.Method.POST, uploadUrl, new Response.Listener<NetworkResponse>() {
                @Override
                public void onResponse(NetworkResponse response) {
                    try {
                        // The success body is decoded with the platform default charset.
                        // getBoolean and getString throw JSONException when a key is absent or has
                        // the wrong type, so a reply without success or message, or a successful
                        // one without link, ends in 500.
                        JSONObject jsonObject = new JSONObject(new String(response.data));

                        boolean success = jsonObject.getBoolean("success");
                        String message = jsonObject.getString("message");

                        if (success) {
                            String image = jsonObject.getString("link");
                            callback.onResult(200, message, image);
                        } else {
                            callback.onResult(400, message, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onResult(500, "", "");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // networkResponse is null when no HTTP reply arrived, for example after a
                    // timeout or a lost connection, and that case reports 500.
                    NetworkResponse response = error.networkResponse;

                    if (response != null) {
                        int responseCode = response.statusCode;

                        try {
                            // parseCharset uses the charset named in Content-Type and falls back
                            // to utf-8; an unsupported charset throws and reports 500.
                            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

                            Log.e(TAG, "onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + json);

                            callback.onResult(responseCode, json, "");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            callback.onResult(500, "", "");
                        }
                    } else {
                        callback.onResult(500, "", "");
                    }
                }
            }) {
                @Override
                protected Map getByteData() {
                    FilePart filePart = new FilePart(mediaName);
                    File imageFile = new File(FoboApplication.instance.getExternalFilesDir(null), urlToUpload);
                    filePart.setFile(imageFile);
                    filePart.setMimeType("image/png");

                    Map<String, FilePart> params = new HashMap<>();
                    params.put("file", filePart);

                    Log.e(TAG, "getByteData: " + params);

                    return params;
                }
            };

            request.setRetryPolicy(new RetryPolicy(0, 1, 1.0f));

            // Replaces the earlier RetryPolicy. retry rethrows the error, so the first failure
            // goes straight to the error listener with no second attempt. Volley timeouts are in
            // milliseconds, so each attempt may wait 50 seconds.
            request.setRetryPolicy(new com.android.volley.RetryPolicy() {
                @Override
                public int getCurrentTimeout() {
                    return 50000;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 50000;
                }

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    throw error;
                }
            });

            ApiClient.getQueue(context).add(request);
        } else {
            callback.onResult(502, "", "");
        }
    }

    /**
     * Follows the same flow as uploadAttachment, but posts to the tire image endpoint, sends
     * target as key, and puts the file under a different form field.
     */
    public static void uploadImage(Context context, String token, String target, String mediaName, String urlToUpload, UploadCallback callback) {
        String uploadUrl = FoboApplication.hubUrl + "/v1/tire/image?token=" + token + "&key=" + target;

        File successFile = new File(FoboApplication.instance.getExternalFilesDir(null), urlToUpload);

        if (successFile.exists()) {

            // the query holds the token, so only the path is logged
            Log.e(TAG, "uploadImagetoServer: " + uploadUrl.substring(0, uploadUrl.indexOf('?')));

            ApiClient.prepareWithContext(context);

            Request request = new MultipartRequest(Request.Method.POST, uploadUrl, new Response.Listener<NetworkResponse>() {
                @Override
                public void onResponse(NetworkResponse response) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.data));

                        boolean success = jsonObject.getBoolean("success");
                        String message = jsonObject.getString("message");

                        if (success) {
                            String image = jsonObject.getString("link");
                            callback.onResult(200, message, image);
                        } else {
                            callback.onResult(400, message, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onResult(500, "", "");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;

                    if (response != null) {
                        int responseCode = response.statusCode;

                        try {
                            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));

                            Log.e(TAG, "onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + json);

                            callback.onResult(responseCode, json, "");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            callback.onResult(500, "", "");
                        }
                    } else {
                        callback.onResult(500, "", "");
                    }
                }
            }) {
                @Override
                protected Map getByteData() {
                    FilePart filePart = new FilePart(mediaName);
                    File imageFile = new File(FoboApplication.instance.getExternalFilesDir(null), urlToUpload);
                    filePart.setFile(imageFile);
                    filePart.setMimeType("image/png");

                    Map<String, FilePart> params = new HashMap<>();
                    // Uses the field name image here, where uploadAttachment uses file.
                    params.put("image", filePart);

                    Log.e(TAG, "getByteData: " + params);

                    return params;
                }
            };

            request.setRetryPolicy(new RetryPolicy(0, 1, 1.0f));

            // As in uploadAttachment, there is no retry and each attempt has a 50 second timeout.
            request.setRetryPolicy(new com.android.volley.RetryPolicy() {
                @Override
                public int getCurrentTimeout() {
                    return 50000;
                }

                @Override
                public int getCurrentRetryCount() {
                    return 50000;
                }

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    throw error;
                }
            });

            ApiClient.getQueue(context).add(request);
        } else {
            callback.onResult(502, "", "");
        }
    }

}
