/*
 * Sends JSON requests through Volley using two lazily created static queues: a shared general
 * queue and a separate queue whose HTTPS trust comes only from certificates bundled as raw
 * resources. sendGet and sendPost go through sendRequest, which adds to the shared queue.
 * sendSecure goes through sendWithQueue with the pinned queue. Every request built here gets a
 * 30-second timeout and no retries. checkServerVersion combines these into a ping of the hub's
 * "/v1" endpoint that reports a plain yes or no. The two static fields are the only state, and
 * each queue is built by the first call that has a non-null context.
 */
package app.document;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import my.com.valletra.fobotire2.FoboApplication;

import org.json.JSONObject;

/**
 * Centralized Volley client supporting secure (SSL pinned) and public endpoints.
 */
public abstract class ApiClient {

    /**
     * One queue shared by getDefaultQueue, getQueue and createQueue. Whichever
     * runs first with a non-null context picks the HTTP stack; every later call returns that same
     * queue.
     */
    private static RequestQueue requestQueue;

    /** Certificate-pinned queue used only by getSecureQueue. */
    private static RequestQueue secureQueue;

    /**
     * Reports true only when the ping returns JSON with a "version" value. Any Volley error
     * reports false, including a connection failure or the single 30-second attempt timing out.
     * Volley delivers both listeners on the main thread by default, so the callback runs there.
     */
    public static void checkServerVersion(Context context, VersionCallback callback) {
        String pingUrl = FoboApplication.hubUrl + "/v1";
        ApiClient.prepareWithContext(context);
        ApiClient.sendGet(context, pingUrl, new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                // isNull is true both when the key is absent and when it holds JSON null, so
                // either case reports false.
                if (!result.isNull("version")) {
                    callback.onResult(true);
                } else {
                    callback.onResult(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onResult(false);
            }
        }, null);
    }

    public interface VersionCallback {
        void onResult(boolean ok);
    }

    /**
     * The explicit HurlStack only takes effect if this call is the one that creates the shared
     * queue. If no queue exists yet and the context is null, this returns null.
     */
    public static RequestQueue getDefaultQueue(Context context) {
        if (requestQueue == null && context != null) {
            requestQueue = Volley.newRequestQueue(context, new HurlStack());
        }
        return requestQueue;
    }

    /**
     * Routes through sendRequest with GET, so the request always lands on the shared queue.
     */
    public static void sendGet(Context context, String url, JSONObject jsonPayload, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, RequestQueue requestQueue) {
        sendRequest(context, Request.Method.GET, url, jsonPayload, listener, errorListener);
    }

    /** JSON GET through the certificate-pinned queue. */
    public static void sendSecure(Context context, String url, JSONObject jsonPayload, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The context must be non-null on the first secure call, or getSecureQueue returns null
        // and adding to it throws.
        sendWithQueue(context, Request.Method.GET, url, jsonPayload, listener, errorListener,
                getSecureQueue(context));
    }

    /**
     * The socket factory is built once, together with the queue. Certificate resources are
     * therefore read only on the first secure request of the process.
     */
    private static RequestQueue getSecureQueue(Context context) {
        if (secureQueue == null && context != null) {
            secureQueue = Volley.newRequestQueue(context, new HurlStack(null, createSslSocketFactory()));
        }
        return secureQueue;
    }


    /**
     * Builds an empty keystore, parses X.509 certificates from raw resources, and stores the
     * aliased entries below. It then wraps the keystore in trust managers, so a server chain
     * validates only against those entries. Any failure, such as a missing resource or an
     * unparsable certificate, prints the stack trace and yields null.
     */
    private static SSLSocketFactory createSslSocketFactory() {
        try {
            final KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null arguments initialises an empty store. setCertificateEntry throws
            // KeyStoreException on a keystore that was never loaded.
            trusted.load(null, null);
            // try-with-resources closes every opened stream, even when a later open or a parse
            // throws.
            try (InputStream localCertIn = FoboApplication.instance
                    .getResources()
                    .openRawResource(2131820551);

                 InputStream fobowebCertIn = FoboApplication.instance
                         .getResources()
                         .openRawResource(2131820552);

                 InputStream extraCertIn = FoboApplication.instance
                         .getResources()
                         .openRawResource(2131820556);

                 InputStream latestCertIn = FoboApplication.instance
                         .getResources()
                         .openRawResource(2131820554);

                 InputStream latestCerIn = FoboApplication.instance
                         .getResources()
                         .openRawResource(2131820555);

                 InputStream godaddyCertIn = FoboApplication.instance
                         .getResources()
                         .openRawResource(2131820553);
            ) {
                // Each generateCertificate call reads one certificate from its stream, in DER or
                // PEM form.
                CertificateFactory cf = CertificateFactory.getInstance("X509");

                X509Certificate localCert = (X509Certificate) cf.generateCertificate(localCertIn);
                X509Certificate fobowebCert = (X509Certificate) cf.generateCertificate(fobowebCertIn);
                X509Certificate extraCert = (X509Certificate) cf.generateCertificate(extraCertIn);
                X509Certificate latestCert = (X509Certificate) cf.generateCertificate(latestCertIn);
                X509Certificate latestCer = (X509Certificate) cf.generateCertificate(latestCerIn);
                X509Certificate goddaddyCert = (X509Certificate) cf.generateCertificate(godaddyCertIn);

                // Aliases must stay distinct, because setCertificateEntry on an existing alias
                // replaces that entry.
                trusted.setCertificateEntry("foboweb", fobowebCert);
                trusted.setCertificateEntry("latest", latestCert);
                trusted.setCertificateEntry("latest_cer", latestCer);
                trusted.setCertificateEntry("godaddycert", goddaddyCert);
            }

            // Trust managers from the default algorithm accept only chains that lead to an entry
            // in this keystore, not to the system CA store.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext context = SSLContext.getInstance("SSL");
            // The null key managers mean no client certificate is offered. The null SecureRandom
            // uses the default source.
            context.init(null, tmf.getTrustManagers(), null);

            return context.getSocketFactory();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses Volley's default network stack. It shares its field with getDefaultQueue and
     * createQueue, so whichever of the three runs first fixes the stack.
     */
    public static RequestQueue getQueue(Context context) {
        if (requestQueue == null && context != null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    /**
     * Same lazy creation as getQueue, kept private for sendRequest. With a null context and no
     * queue yet it returns null, and the add in sendRequest then throws.
     */
    private static RequestQueue createQueue(Context context) {
        if (requestQueue == null && context != null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    // ---- Prepare helpers ----
    public static void prepare(Context context) {
    }

    /**
     * Substitutes the application instance when the context is null. prepareDefault does the same.
     */
    public static void prepareWithContext(Context context) {
        prepare((context == null) ? FoboApplication.instance : context);
    }

    public static void prepareDefault(Context context) {
        prepare((context == null) ? FoboApplication.instance : context);
    }

    /**
     * Returns false when there is no active network, and true while the active network is
     * connected or still connecting. getActiveNetworkInfo requires the ACCESS_NETWORK_STATE
     * permission.
     */
    public static boolean isNetworkAvailable(Activity context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    // ---- JSON Request Senders ----
    public static void sendPost(Context context, String url, JSONObject jsonPayload, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        sendRequest(context, Request.Method.POST, url, jsonPayload, listener, errorListener);
    }

    private static void sendRequest(Context context, int method, String url, JSONObject jsonPayload, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Request<JSONObject> request = new JsonObjectRequest(
                method, url.toString(), jsonPayload, listener, errorListener
        );
        // DefaultRetryPolicy(30000, 0, 1.0f) allows one attempt with a 30000 ms timeout. With zero
        // retries the backoff multiplier never applies.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        createQueue(context).add(request);
    }

    /**
     * Builds the same request as sendRequest but adds it to the queue the caller passes, which
     * must be non-null.
     */
    private static void sendWithQueue(Context context, int method, String url, JSONObject jsonPayload, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, RequestQueue queue) {
        Request<JSONObject> request = new JsonObjectRequest(
                method, url.toString(), jsonPayload, listener, errorListener
        );
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        queue.add(request);
    }
}
