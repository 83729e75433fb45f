/*
 * A Volley JSON object request that sends a caller-supplied header map, used by BaseApiMethod to
 * attach the Authorization header.
 */
package com.talmerel.medan.nextgenapi.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

public class CustomJsonObjectRequest extends JsonObjectRequest {
    private Map<String, String> mHeaders;

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Volley reads this map when sending the request; the map is returned as given, not
        // copied.
        return this.mHeaders;
    }

    public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Map<String, String> headers) {
        super(method, url, jsonRequest, listener, errorListener);
        this.mHeaders = headers;
    }
}
