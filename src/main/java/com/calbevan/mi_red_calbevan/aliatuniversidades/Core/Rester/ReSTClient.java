/*
 * Turns a ReSTRequest into a Volley request and its answer into a ReSTResponse. execute builds the
 * URL, with query parameters for a GET, and adds a Call to a queue shared by every client. The
 * Call supplies headers and a form or multipart body. On success or error toResponse fills the
 * status, decoded body, length, content type and parsed JSON. The queue has no cache and is
 * created on first use, independent of any Context.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.JsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Sends ReSTRequests to one URL through a process-wide Volley queue. The callback runs on the
 * main thread: onSuccess for a 2xx answer, onError for a failure or any other status, with the
 * status and body when the server answered. Bodies are read as UTF-8 unless the answer names
 * another charset.
 */
public class ReSTClient {

    private static RequestQueue queue;

    private final String url;

    public ReSTClient(String url) {
        this.url = url;
    }

    private static synchronized RequestQueue getQueue() {
        if (queue == null) {
            // No cache and a plain HurlStack, so no Context is needed; start launches the dispatch
            // threads, without which added requests would never be sent.
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }

    public void execute(ReSTRequest request, final ReSTCallback callback) {
        try {
            getQueue().add(new Call(request, buildUrl(request), callback));
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(new ReSTResponse());
                }
            });
        }
    }

    private String buildUrl(ReSTRequest request) throws UnsupportedEncodingException {
        String full = url + request.path;
        // Only a GET with parameters changes the URL; other methods carry their parameters in the
        // body.
        if (request.method != Request.Method.GET || request.parameters.isEmpty()) {
            return full;
        }
        // Appends with "&" when the path already has a query: "/grades?term=1" plus a=1 gives
        // "/grades?term=1&a=1".
        return full + (full.contains("?") ? "&" : "?") + encode(request.parameters);
    }

    private static String encode(Map<String, String> values) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Form encoding in map order: {"q": "a b", "n": "1"} gives "q=a+b&n=1".
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static ReSTResponse toResponse(NetworkResponse network) {
        ReSTResponse response = new ReSTResponse();
        // No server answer, as on a timeout or lost connection, gives an empty response.
        if (network == null) {
            return response;
        }
        response.statusCode = network.statusCode;
        if (network.data != null) {
            // The charset comes from the Content-Type header, UTF-8 when none is named; an unknown
            // one also falls back to UTF-8.
            String charset = HttpHeaderParser.parseCharset(network.headers, "UTF-8");
            try {
                response.body = new String(network.data, charset);
            } catch (UnsupportedEncodingException e) {
                response.body = new String(network.data, StandardCharsets.UTF_8);
            }
            response.contentLength = network.data.length;
        }
        if (network.headers != null) {
            for (Map.Entry<String, String> h : network.headers.entrySet()) {
                // Header names match case-insensitively; with several matches the last one seen
                // wins.
                if ("Content-Type".equalsIgnoreCase(h.getKey())) {
                    response.contentType = h.getValue();
                }
            }
        }
        // Null when the body is not a JSON object, such as an array or HTML.
        response.json = JsonBuilder.stringToJson(response.body);
        return response;
    }

    private static class Call extends Request<ReSTResponse> {

        private final ReSTRequest request;
        private final ReSTCallback callback;
        /**
         * Random for each request so the delimiter is unlikely to occur inside the parts.
         */
        private final String boundary = "----ReST" + UUID.randomUUID().toString().replace("-", "");

        Call(ReSTRequest request, String url, final ReSTCallback callback) {
            super(request.method, url, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // networkResponse is null when the server never answered; toResponse then
                    // yields an empty response.
                    callback.onError(toResponse(error.networkResponse));
                }
            });
            this.request = request;
            this.callback = callback;
            // A 30-second timeout and no retries, so a failed POST is never sent twice.
            setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            setShouldCache(false);
        }

        private boolean isMultipart() {
            return !request.fields.isEmpty() || !request.files.isEmpty();
        }

        private boolean hasBody() {
            // A GET never has a body; other methods have one when there are parameters, fields or
            // files.
            return getMethod() != Method.GET && (isMultipart() || !request.parameters.isEmpty());
        }

        /**
         * The callers' headers, except that a body's own content type replaces theirs.
         */
        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, String> h : request.headers.entrySet()) {
                // With a body the content type comes from getBodyContentType, so the caller's is
                // left out.
                if (!(hasBody() && "Content-Type".equalsIgnoreCase(h.getKey()))) {
                    headers.put(h.getKey(), h.getValue());
                }
            }
            return headers;
        }

        @Override
        public String getBodyContentType() {
            return isMultipart() ? "multipart/form-data; boundary=" + boundary
                    : "application/x-www-form-urlencoded; charset=UTF-8";
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            if (!hasBody()) {
                return null;
            }
            try {
                if (!isMultipart()) {
                    // With parameters only the body is URL-encoded, the same text a GET would put
                    // in the query.
                    return encode(request.parameters).getBytes(StandardCharsets.UTF_8);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Map<String, String> texts = new LinkedHashMap<>(request.parameters);
                // A field whose name matches a parameter replaces its value but keeps the
                // parameter's position.
                texts.putAll(request.fields);
                for (Map.Entry<String, String> e : texts.entrySet()) {
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n");
                }
                for (Map.Entry<String, byte[]> f : request.files.entrySet()) {
                    // The part name doubles as the file name, and every file is sent as
                    // application/octet-stream.
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + f.getKey() + "\"; filename=\"" + f.getKey()
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    out.write(f.getValue(), 0, f.getValue().length);
                    write(out, "\r\n");
                }
                write(out, "--" + boundary + "--\r\n");
                return out.toByteArray();
            } catch (UnsupportedEncodingException e) {
                // Volley reports this to the error listener.
                throw new AuthFailureError(e.getMessage());
            }
        }

        private static void write(ByteArrayOutputStream out, String text) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            out.write(bytes, 0, bytes.length);
        }

        @Override
        protected Response<ReSTResponse> parseNetworkResponse(NetworkResponse response) {
            // A null cache entry stores nothing; only 2xx answers get here, and the others go to
            // the error listener.
            return Response.success(toResponse(response), null);
        }

        @Override
        protected void deliverResponse(ReSTResponse response) {
            // Delivered on the main thread by the queue's default delivery.
            callback.onSuccess(response);
        }
    }
}
