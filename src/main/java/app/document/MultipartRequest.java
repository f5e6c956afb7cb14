/*
 * Builds a multipart/form-data body for Volley by hand. getBody writes each text parameter, then
 * each file part from getByteData, then the closing boundary. getByteData returns null unless a
 * subclass overrides it, and null sends no files. The boundary is fixed when the request is
 * created and is used both in the body and in the content type. Responses are not parsed: the
 * listener gets the NetworkResponse with its cache entry.
 */
package app.document;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * A multipart/form-data request: getParams() go as text parts and getByteData() as file parts
 * (form name to FilePart). The reply reaches the listener as the raw NetworkResponse.
 */
public class MultipartRequest extends Request<NetworkResponse> {

    /**
     * Built from the creation time in milliseconds. getBodyContentType and getBody both read this
     * one field, so the header and the body always agree.
     */
    private final String boundary = "FoboBoundary" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    public MultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * Subclasses override this to send files, and each key becomes the form name of its part.
     */
    protected Map<String, FilePart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // Each part is dash-dash boundary, headers, a blank line, the value and CRLF,
                    // all encoded as UTF-8.
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n"
                            + param.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            Map<String, FilePart> files = getByteData();
            if (files != null) {
                for (Map.Entry<String, FilePart> file : files.entrySet()) {
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\""
                            + file.getValue().getFileName() + "\"\r\nContent-Type: " + file.getValue().getMimeType() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    // The whole file is read into memory, so the FilePart's file must be set, and
                    // a read failure aborts the body.
                    body.write(Files.readAllBytes(file.getValue().getFile().toPath()));
                    body.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
            }
            // The closing boundary has two trailing dashes and ends the body.
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The IOException is wrapped because getBody may only throw AuthFailureError.
            throw new AuthFailureError("Could not build multipart body", e);
        }
        return body.toByteArray();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }
}
