/*
 * Volley Gson request that sends a caller-supplied params string, adds CBAccountManager's standard
 * authenticated headers on each send and routes errors through CBAccountManager's wrapping
 * listener.
 */
package com.elrito.request.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.GsonStringRequest;
import com.elrito.core.CBAccountManager;

import java.util.Map;

public class CBAuthorizedGsonStringRequest<T> extends GsonStringRequest {

  public CBAuthorizedGsonStringRequest(int method, String url, Class clazz, String params,
      Response.Listener listener, Response.ErrorListener errorListener) {
    super(method, url, clazz, params, listener,
        CBAccountManager.getAuthenticatedErrorListener(errorListener));
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    return CBAccountManager.getAuthenticatedHeaders();
  }
}
