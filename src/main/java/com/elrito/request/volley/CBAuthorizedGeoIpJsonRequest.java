/*
 * Volley Gson request whose error listener is wrapped by CBAccountManager before reaching the base
 * class. On each send, getHeaders asks CBAccountManager for its geo-IP header set, so the headers
 * follow the current account state.
 */
package com.elrito.request.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.GsonRequest;
import com.elrito.core.CBAccountManager;

import java.util.Map;

public class CBAuthorizedGeoIpJsonRequest<T> extends GsonRequest {

  public CBAuthorizedGeoIpJsonRequest(int method, String url, Class clazz,
      Response.Listener listener, Response.ErrorListener errorListener) {
    super(method, url, clazz, listener,
        CBAccountManager.getAuthenticatedErrorListener(errorListener));
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    return CBAccountManager.getAuthenticatedHeadersForGeoIp();
  }
}
