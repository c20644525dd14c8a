/*
 * A token refresh call sent with the authenticated headers; as a GsonModifiedRequest an empty body
 * succeeds with null, and the caller's error listener is passed on unwrapped.
 */
package com.elrito.request.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.GsonModifiedRequest;
import com.elrito.core.CBAccountManager;

import java.util.Map;

public class CBTokenRefreshRequest<T> extends GsonModifiedRequest<T> {

  public CBTokenRefreshRequest(int method, String url, Class<T> clazz,
      Response.Listener<T> listener, Response.ErrorListener errorListener) {
    super(method, url, clazz, listener, errorListener);
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    return CBAccountManager.getAuthenticatedHeaders();
  }
}
