/*
 * Volley string request that adds CBAccountManager's standard authenticated headers on each send
 * and routes errors through CBAccountManager's wrapping listener before the caller's.
 */
package com.elrito.request.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.elrito.core.CBAccountManager;

import java.util.Map;

public class CBAuthorizedStringRequest extends StringRequest {

  public CBAuthorizedStringRequest(int method, String url, Response.Listener<String> listener,
      Response.ErrorListener errorListener) {
    super(method, url, listener, CBAccountManager.getAuthenticatedErrorListener(errorListener));
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    return CBAccountManager.getAuthenticatedHeaders();
  }
}
