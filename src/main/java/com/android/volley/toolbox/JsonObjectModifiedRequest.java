/*
 * Lets a JsonObjectRequest succeed on a response with no body, such as a 204, delivering a null
 * JSONObject to the listener.
 */
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * A JsonObjectRequest that answers an empty response body with a null object instead of an error.
 */
public class JsonObjectModifiedRequest extends JsonObjectRequest {

    public JsonObjectModifiedRequest(int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // JsonObjectRequest would build a JSONObject from the empty text and fail with a
        // ParseError; the cache headers are still parsed so the empty answer can be cached.
        if (response.data == null || response.data.length == 0) {
            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        }
        return super.parseNetworkResponse(response);
    }
}
