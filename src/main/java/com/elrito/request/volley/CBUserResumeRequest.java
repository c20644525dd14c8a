/*
 * Volley Gson request that resumes a session: the reply is parsed into CBLoginBean, and the
 * Authorization header uses the CB-API scheme with the stored token. Unlike the authorized
 * requests, the caller's error listener goes to the base class unwrapped.
 */
package com.elrito.request.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.GsonModifiedRequest;
import com.elrito.CBConfig;
import com.elrito.bean.CBLoginBean;
import com.elrito.core.CBAccountManager;

import java.util.HashMap;
import java.util.Map;

public class CBUserResumeRequest extends GsonModifiedRequest {

  public CBUserResumeRequest(int method, String url, Response.Listener<CBLoginBean> listener,
          Response.ErrorListener errorListener) {
    super(method, url, CBLoginBean.class, listener, errorListener);
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {

    Map<String, String> map = new HashMap<String, String>();
    // When CBAccountManager.isLogin() is false, the header is just "CB-API " with an empty token,
    // and the request is still sent.
    map.put("Authorization", "CB-API " + (CBAccountManager.isLogin()
            ? CBAccountManager.tokenBean.value : ""));
    map.put("User-Agent", CBConfig.REQ_USER_AGENT);
    map.put("Accept", "application/json");
    map.put("Accept-Language", "en;q=1");
    return map;
  }
}
