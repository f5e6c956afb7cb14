/*
 * Builds and queues the feedback post; the caller gets the server time beforehand through
 * getServerTime. The request's overrides supply the zip file part, the form fields and the bearer
 * header, and its two listeners turn every outcome into one of the two FeedbackCallback calls.
 */
package app.document;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import my.com.valletra.fobotire2.FoboApplication;

/**
 * The feedback upload of the support screen: the server time it is signed with, and the post of
 * the zipped logs from the app's external files folder.
 */
public abstract class FeedbackHelper {

    public interface TimeCallback {
        void onTime(int serverTime);
    }

    public interface FeedbackCallback {
        void onResult(int responseCode);

        void onNoInternetConnection();
    }

    /**
     * The same time source as the crash logs: the server's time, or the device clock if the
     * request fails.
     */
    public static void getServerTime(Context context, TimeCallback callback) {
        // Passes the callback straight through as a method reference.
        CrashReporter.fetchServerTime(context, callback::onTime);
    }

    /**
     * Posts fileName as the file part partName together with the email, message, app version and
     * device text; the bearer token is the signed server time, as for crash logs. Any HTTP reply
     * goes to onResult with its status code; no reply at all goes to onNoInternetConnection.
     */
    public static void sendFeedback(Context context, String email, String partName, String fileName, String message,
                                    String version, String device, String hash, FeedbackCallback callback) {
        String url = FoboApplication.logUrlAlt + "/feedback";
        ApiClient.prepareWithContext(context);

        // An HTTP error still reaches onResult with its code, e.g. 401 or 500; only a failure with
        // no response counts as no connection.
        MultipartRequest request = new MultipartRequest(Request.Method.POST, url,
                response -> callback.onResult(response.statusCode),
                error -> {
                    if (error.networkResponse != null) {
                        callback.onResult(error.networkResponse.statusCode);
                    } else {
                        callback.onNoInternetConnection();
                    }
                }) {
            @Override
            protected Map<String, FilePart> getByteData() {
                FilePart filePart = new FilePart(fileName);
                // The file is looked up by fileName in the external files folder, and fileName is
                // also the part's file name.
                filePart.setFile(new File(FoboApplication.instance.getExternalFilesDir(null), fileName));
                filePart.setMimeType("application/zip");
                Map<String, FilePart> parts = new HashMap<>();
                parts.put(partName, filePart);
                return parts;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("message", message);
                params.put("version", version);
                params.put("device", device);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + hash);
                return headers;
            }
        };
        // Same policy as the crash-log upload: no timeout, one retry.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        // Queued on the shared queue; the callbacks arrive later, not during this call.
        ApiClient.getQueue(context).add(request);
    }
}
