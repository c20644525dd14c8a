/*
 * Volley Gson request that keeps the access token given to its constructor and passes it to
 * CBAccountManager each time Volley asks for headers; the error listener is wrapped by
 * CBAccountManager.
 */
package com.elrito.request.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.GsonRequest;
import com.elrito.core.CBAccountManager;

import java.util.Map;

public class CBAuthorizedGsonRequestPeopleMe<T> extends GsonRequest {
  /**
   * Set only in the constructor; getHeaders reads it on every call.
   */
  private String authorization;
  public CBAuthorizedGsonRequestPeopleMe(int method, String url, String accessToken, Class<T> clazz,
      Response.Listener<T> listener, Response.ErrorListener errorListener) {
    super(method, url, clazz, listener,
            CBAccountManager.getAuthenticatedErrorListener(errorListener));
    this.authorization = accessToken;
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    return CBAccountManager.getAuthenticatedHeadersPeopleMe(authorization);
  }
}
