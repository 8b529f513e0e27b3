/*
 * Runs one HTTP call synchronously over a Volley RequestQueue. The caller fills params, path
 * params, JSON fields and headers, then calls get or post. Either one resolves URL placeholders,
 * adds a request with a 15-second timeout and no retries, and blocks up to 60 seconds on a
 * RequestFuture. Volley's parse callbacks write statusCode and responseText into this object
 * before the future returns. After a result, finish cancels the request and restarts the queue. A
 * failure becomes a RequestException that carries this object.
 */
package com.calbelio.decorationmate.commons.http;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.calbelio.decorationmate.net.PlaceholderFiller;
import com.calbelio.decorationmate.net.QueryStringBuilder;
import com.calbelio.decorationmate.request.TextBodyJsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyHttpRequest implements HttpRequest {

    // 请求的URL
    private String url;
    /**
     * A Volley method code: 0 is GET, and 1, 2 and 7 are POST, PUT and PATCH.
     */
    private int method;

    private String charset = "UTF-8";

    /**
     * get appends these to the URL only for GET but also returns them as the form body. post
     * always puts them in the query string.
     */
    private Map<String, String> params = new HashMap<>();
    /**
     * Values for the URL placeholders, filled in by resolvePath before each send.
     */
    private Map<String, String> pathParams = new HashMap<>();
    /**
     * When non-null, post sends this text as the body in place of jsonParams.
     */
    private String requestBody;
    private JSONObject jsonParams = new JSONObject();
    /**
     * Shared by every send from this object. getHeaders writes Content-Length into it each time.
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * 40101 marks an error that came back with no HTTP response.
     */
    private int statusCode;
    private String responseText;
    private RequestQueue queue;

    public VolleyHttpRequest(String url, int method, RequestQueue queue) {
        this.url = url;
        this.method = method;
        this.queue = queue;
    }

    @Override
    public HttpRequest get() throws RequestException {

        String u = this.resolvePath(this.url);
        // 0 为 GET, 参数拼接到 url 上
        if (this.method == 0) {
            // Keeps an existing query. For example, "list?page=1" with a param k=v becomes
            // "list?page=1&k=v".
            if (u.indexOf("?") == -1) {
                u += "?" + QueryStringBuilder.build(this.params, this.charset);
            } else {
                u += "&" + QueryStringBuilder.build(this.params, this.charset);
            }
        }

        // 创建一个获取请求结果的 future
        RequestFuture<String> future = newFuture();

        // Params are also returned as the form body; only GET puts them in the URL, so POST and PUT
        // send them in the body alone (a DELETE sends no body).
        StringRequest request = new StringRequest(method, u, future, future) {
            protected Map<String, String> getParams() throws AuthFailureError {
                return VolleyHttpRequest.this.params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs on a Volley worker thread before the future completes, so the value is set
                // by the time get resumes.
                VolleyHttpRequest.this.statusCode = response.statusCode;
                // 这里修正下
                String contentType = response.headers.get("Content-Type");
                // Makes HttpHeaderParser decode the body as UTF-8. If the header is absent,
                // contentType is null, and the value "null;charset=UTF-8" still carries the
                // charset.
                response.headers.put("Content-Type", contentType + ";charset=UTF-8");
                return super.parseNetworkResponse(response);
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                Log.e("zxapp_commons", "err", volleyError);
                // With a response, such as a 4xx or 5xx status, the error body and its status are
                // kept. With none, such as a timeout or no connection, the message and 40101 are
                // kept.
                if (volleyError.networkResponse != null) {
                    try {
                        VolleyHttpRequest.this.responseText = new String(volleyError.networkResponse.data, VolleyHttpRequest.this.charset);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("zxapp_commons", "err", e);
                    }
                    VolleyHttpRequest.this.statusCode = volleyError.networkResponse.statusCode;
                } else {
                    VolleyHttpRequest.this.responseText = volleyError.getMessage();
                    VolleyHttpRequest.this.statusCode = 40101;
                }
               return super.parseNetworkError(volleyError);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Measured from this request's own body, so it is 0 for methods that send no body.
                VolleyHttpRequest.this.headers.put("Content-Length", String.valueOf(contentLength(this)));
                return VolleyHttpRequest.this.headers;
            }

            protected String getParamsEncoding() {
                return VolleyHttpRequest.this.charset;
            }
        };

        try {
            enqueue(request);
            // A 60-second wait exceeds the 15-second socket timeout. A TimeoutException lands in
            // the last catch.
            String responseText = future.get(60, TimeUnit.SECONDS);
            this.responseText = responseText;
            // Runs only after a result. When an exception is thrown, the request is neither
            // cancelled nor the queue restarted.
            finish(request);
            return this;
        }
        // 出现异常
        catch (ExecutionException e) {
            throw wrapException(e);
        } catch (InterruptedException e) {
            throw wrapException(e);
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    private void finish(Request<?> request) {
        // stop and start recreate the dispatchers of the whole queue, which was passed in from
        // outside and may carry other requests.
        request.cancel();
        this.queue.stop();
        this.queue.start();
    }


    // 格式化 url
    private String resolvePath(String url) {
        // Hands the URL and pathParams to PlaceholderFiller. The result is the base URL both get
        // and post send to.
        return PlaceholderFiller.fillPlaceholders(url, pathParams);
    }

    @Override
    public HttpRequest post() throws RequestException {

        String u = resolvePath(this.url);
        // For a JSON request, Volley takes the body from getBody, not getParams, so here params
        // reach the server only through this query string.
        if (this.params.size() > 0) {
            u += (u.indexOf("?") == -1 ? "?" : "&") + QueryStringBuilder.build(this.params, this.charset);
        }

        // 创建一个获取请求结果的 future (volley 相关代码)
        @SuppressWarnings("unchecked")
        final RequestFuture<JSONObject> future = newFuture();

        // A one-element array lets the anonymous request set a flag that the code after future.get
        // reads.
        final boolean[] isMessage = new boolean[1];
        TextBodyJsonRequest request = new TextBodyJsonRequest(this.method, u, this.jsonParams, requestBody, future, future) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return VolleyHttpRequest.this.params;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                VolleyHttpRequest.this.statusCode = response.statusCode;

                Response<JSONObject> r = null;
                // A 204 carries no body, so an empty object stands in, and responseText becomes
                // "{}".
                if (VolleyHttpRequest.this.statusCode == 204) {
                    r = Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
                } else {
                    try {
                        // The raw text is decoded up front so it can be wrapped if JSON parsing
                        // fails.
                        String jsonStr = new String(response.data, HttpHeaderParser.parseCharset(response.headers, VolleyHttpRequest.this.charset));
                        r = super.parseNetworkResponse(response);
                        // 200 但正文不是 JSON 时, 把原文包装成 message 返回
                        if (VolleyHttpRequest.this.statusCode == 200) {
                            // Only a 200 is rescued. For example, a body "OK" becomes
                            // {"message":"OK"} and later responseText "OK". Any other status with
                            // a body that is not JSON stays an error and reaches the
                            // ExecutionException catch.
                            if (r.error != null) {
                                try {
                                    isMessage[0] = true;
                                    JSONObject jsonObj = new JSONObject();
                                    jsonObj.put("message", jsonStr);
                                    r = Response.success(jsonObj, HttpHeaderParser.parseCacheHeaders(response));
                                } catch (JSONException e) {
                                    r = Response.error(new ParseError(e));
                                }
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        r = Response.error(new ParseError(e));
                    }
                }
                return r;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                Log.e("zxapp_commons", "err", volleyError);
                if (volleyError.networkResponse != null) {
                    try {
                        VolleyHttpRequest.this.responseText = new String(volleyError.networkResponse.data, VolleyHttpRequest.this.charset);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("zxapp_commons", "err", e);
                    }
                    VolleyHttpRequest.this.statusCode = volleyError.networkResponse.statusCode;
                } else {
                    VolleyHttpRequest.this.responseText = volleyError.getMessage();
                    VolleyHttpRequest.this.statusCode = 40101;
                }
               return super.parseNetworkError(volleyError);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                VolleyHttpRequest.this.headers.put("Content-Length", String.valueOf(contentLength(this)));
                return VolleyHttpRequest.this.headers;
            }

            protected String getParamsEncoding() {
                return VolleyHttpRequest.this.charset;
            }
        };

        try {

            JSONObject result;
            // 新发起请求
            enqueue(request);
            result = future.get(60, TimeUnit.SECONDS);

            finish(request);

            // Without the flag, responseText is the parsed object written out again by toString,
            // not the exact bytes received.
            if (isMessage[0]) {
                responseText = result.getString("message");
            } else {
                responseText = result.toString();
            }
        }
        // 出现异常
        catch (ExecutionException e) {
            Log.e("calbelio", "err", e);
            throw wrapException(e);
        } catch (InterruptedException e) {
            throw wrapException(e);
        }
        catch (Exception e) {
            throw wrapException(e);
        }
        return this;
    }

    /**
     * 返回的是真正正文的 content-length
     */
    private long contentLength(Request<?> request) {

        // 1、2、7 分别为 POST、PUT、PATCH
        if (request.getMethod() == 1
                || request.getMethod() == 2
                || request.getMethod() == 7) {

            // getBody may throw AuthFailureError. Any exception here yields a length of 0.
            try {
                return request.getBody().length;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * An interrupted wait gets a fixed message. Any other failure reports the status code and the
     * URL with its placeholders still unfilled, for example "request failure 40101 " followed by
     * the url field.
     */
    private RequestException wrapException(Exception e) {
        if (e instanceof InterruptedException) {
            return new RequestException("线程被中断,取消请求", e, this);
        }
        return new RequestException(String.format("request failure %d %s", statusCode, getUrl()), e, this);
    }

    public String getUrl() {
        return url;
    }

    public int getMethod() {
        return method;
    }

    public String getCharset() {
        return charset;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getPathParams() {
        return pathParams;
    }

    public String getRequestBody() {
        return requestBody;
    }

    @Override
    public String getResponse() {
        return responseText;
    }

    @Override
    public <T> T parseResult(Class<T> valueType) {
        // Gson maps responseText onto the given class. A null responseText gives null.
        return fromJson(valueType, this.getResponse());
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public HttpRequest addParam(String key, String value) {
        // A repeated key overwrites the earlier value. HashMap order means the query string does
        // not keep insertion order.
        this.params.put(key, value);
        return this;
    }

    @Override
    public HttpRequest addPathParam(String key, String value) {
        this.pathParams.put(key, value);
        return this;
    }

    public HttpRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    @Override
    public HttpRequest addJsonField(String key, Object value) {
        try {
            // With org.json, putting a null value removes the key. A failing put, such as a NaN
            // number, is logged and the field is skipped.
            this.jsonParams.put(key, value);
        } catch (JSONException e) {
            Log.e("zxapp_commons", "err", e);
        }
        return this;
    }

    public JSONObject getJsonParams() {
        return this.jsonParams;
    }

    protected <T> T fromJson(Class<T> valueType, String json) {
        return new Gson().fromJson(json, valueType);
    }

    private void enqueue(Request<?> request) throws ExecutionException, InterruptedException {
        // 15 seconds per attempt, with 0 retries and a backoff multiplier of 1.0.
        int mTimeingMillis = (int) TimeUnit.SECONDS.toMillis(15);
        request.setRetryPolicy(new DefaultRetryPolicy(mTimeingMillis, 0, 1.0f));
        queue.add(request);
    }

    private <T> RequestFuture<T> newFuture() {
        // The future serves as both the success and error listener for the request it is passed
        // to.
        return RequestFuture.newFuture();
    }
}
