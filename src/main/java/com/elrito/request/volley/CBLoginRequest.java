/*
 * Volley GET request that logs in with HTTP Basic credentials and parses the reply into
 * CBLoginBean. The email and password are kept from the constructor and combined into the header
 * only when Volley asks for headers.
 */
package com.elrito.request.volley;

import android.os.Build;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.GsonModifiedRequest;
import com.elrito.CBConfig;
import com.elrito.bean.CBLoginBean;
import com.elrito.util.CBUtil;

import java.util.HashMap;
import java.util.Map;

public class CBLoginRequest extends GsonModifiedRequest {

  private String email;
  private String password;

  public CBLoginRequest(String email, String password, Response.Listener<CBLoginBean> listener,
          Response.ErrorListener errorListener) {
    // The base URL is read from the system property bizcard.circleback.url, with a default when it
    // is unset. The version value is CBUtil.getVersion() followed directly by CBConfig.REQ_OS_NAME
    // with no separator.
    super(Request.Method.GET, System.getProperty("bizcard.circleback.url", "https://mobilebackend-api.example") + "/user/login"
            + "?applicationName=ScanBizCardESC"
            + "&applicationVersion=" + CBUtil.getVersion() + CBConfig.REQ_OS_NAME
            + "&osVersion=" + Build.VERSION.RELEASE, CBLoginBean.class, listener,
            errorListener);
    this.email = email;
    this.password = password;
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    Map<String, String> map = new HashMap<String, String>();
    // A null email or password becomes the text null here; getBytes below uses the platform
    // default charset.
    final String credentials = email + ":" + password;
    // NO_WRAP keeps line breaks out of the header value, e.g. "a:b" encodes to "YTpi".
    map.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(),
            Base64.NO_WRAP));
    map.put("User-Agent", CBConfig.REQ_USER_AGENT);
    map.put("Accept", "application/json");
    map.put("Accept-Language", "en;q=1");
    return map;
  }
}
