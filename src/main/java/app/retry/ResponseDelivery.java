/*
 * Declares callbacks that hand a Volley request's response or error back; postResponse also takes
 * a Runnable.
 */
package app.retry;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public interface ResponseDelivery {
    void deliverResponse(Request request, Response response);

    void postResponse(Request request, Response response, Runnable runnable);

    void deliverError(Request request, VolleyError error);
}
