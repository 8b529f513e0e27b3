package com.calbelio.decorationmate.request;

import com.android.volley.n;
import com.android.volley.t;
import com.android.volley.toolbox.j;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * Volley JSON request whose body can be replaced by a plain text string instead of the serialized
 * JSON object.
 */
public class TextBodyJsonRequest extends j {

    private String body;

    public TextBodyJsonRequest(int method, String url, JSONObject jsonRequest, String body, n.b<JSONObject> listener,
                               n.a errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.body = body;
    }

    @Override
    public byte[] p() {
        byte[] bytes = null;
        if (body != null) {
            try {
                if (body != null)
                    bytes = body.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                // On encoding failure the method returns null, so no body is sent.
                t.d("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
            }
        } else {
            bytes = super.p();
        }
        return bytes;
    }


}
