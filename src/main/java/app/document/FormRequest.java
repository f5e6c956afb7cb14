/*
 * Sends a form-style Volley request and hands the raw response body to its listener as bytes,
 * keeping the response headers in a public field. Caching is turned off, and getParams supplies
 * the map given at construction. On success, parseNetworkResponse runs before deliverResponse, so
 * responseHeaders is already set when the listener receives the bytes.
 */
package app.document;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;


public class FormRequest extends Request {
    private final Response.Listener listener;
    private Map params;
    public Map responseHeaders;

    public FormRequest(int method, String url, Response.Listener listener, Response.ErrorListener errorListener, HashMap params) {
        super(method, url, errorListener);
        setShouldCache(false);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Map getParams() {
        return this.params;
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        this.responseHeaders = response.headers;
        // The body is returned unparsed, and deliverResponse casts it back to byte[].
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    protected void deliverBytes(byte[] bytes) {
        this.listener.onResponse(bytes);
    }

    @Override
    protected void deliverResponse(Object response) {
        deliverBytes((byte[]) response);
    }
}
