/*
 * An authorized JSON request whose body is wrapped as a single form-data part named json, with the
 * authenticated headers built for that body's length.
 */
package com.elrito.request.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elrito.core.CBAccountManager;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the JSON as the one part of a multipart/form-data body, with its byte count as
 * Content-Length.
 */
public class CBAuthorizedJsonObjRequestMultiPart extends JsonObjectRequest {

  private static final String BOUNDARY = "CBMultiPartBoundary";

  public CBAuthorizedJsonObjRequestMultiPart(int method, String url, JSONObject jsonRequest,
      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    super(method, url, jsonRequest, listener,
        CBAccountManager.getAuthenticatedErrorListener(errorListener));
  }

  @Override
  public String getBodyContentType() {
    return "multipart/form-data; boundary=" + BOUNDARY;
  }

  @Override
  public byte[] getBody() {
    // super.getBody() is the JSON text as UTF-8 bytes; it is decoded and re-encoded so the part
    // headers and boundaries can be joined around it.
    String body = "--" + BOUNDARY + "\r\n"
        + "Content-Disposition: form-data; name=\"json\"\r\n"
        + "Content-Type: application/json; charset=utf-8\r\n\r\n"
        + new String(super.getBody(), StandardCharsets.UTF_8) + "\r\n"
        + "--" + BOUNDARY + "--\r\n";
    return body.getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    // getBody rebuilds the whole multipart text, so the length passed on matches the bytes Volley
    // then sends for the same request.
    return CBAccountManager.getAuthenticatedHeadersMultiPart(getBody().length);
  }
}
