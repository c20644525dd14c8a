/*
 * Sends a JSONObject request with the headers CBAccountManager.getAuthenticatedHeaders returns
 * each time Volley asks for them, and reports errors through the caller's listener as wrapped by
 * getAuthenticatedErrorListener.
 */
package com.elrito.request.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elrito.core.CBAccountManager;

import java.util.Map;

import org.json.JSONObject;

public class CBAuthorizedJsonObjRequest extends JsonObjectRequest {

  public CBAuthorizedJsonObjRequest(int method, String url, JSONObject jsonRequest,
      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    super(method, url, jsonRequest, listener,
        CBAccountManager.getAuthenticatedErrorListener(errorListener));
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    return CBAccountManager.getAuthenticatedHeaders();
  }
}
