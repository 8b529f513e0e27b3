/*
 * A JsonObjectRequest that sends a given string as the UTF-8 body in place of the JSON object.
 * With no string, it falls back to the JSON serialization. Response parsing is left to
 * JsonObjectRequest.
 */
package com.calbelio.decorationmate.request;

import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class TextBodyJsonRequest extends JsonObjectRequest {

    private String body;

    public TextBodyJsonRequest(int method, String url, JSONObject jsonRequest, String body, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.body = body;
    }

    @Override
    public byte[] getBody() {
        byte[] bytes = null;
        // If encoding fails, the error is logged and the body is null.
        if (body != null) {
            try {
                if (body != null)
                    bytes = body.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
            }
        } else {
            // With no text body, the parent serializes the JSONObject given to the constructor.
            bytes = super.getBody();
        }
        return bytes;
    }


}
