/*
 * Volley JSON object request signed with HMAC-SHA256 over the fixed path /users/sso/oauth, a
 * SHA-256 hash of {} and the current time in seconds. The signature goes in Authorization and the
 * matching seconds in a Timestamp header. The JSON body passed in is sent as is but is not part of
 * the signature. An empty or absent reply body is reported as success with a null JSONObject
 * instead of being parsed.
 */
package com.elrito.request.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elrito.CBConfig;
import com.elrito.core.CBAccountManager;
import com.elrito.util.CBUtil;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class CBAuthorizedJsonObjRequestHMAC extends JsonObjectRequest {

  public CBAuthorizedJsonObjRequestHMAC(int method, String url, JSONObject jsonRequest,
      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    super(method, url, jsonRequest, listener,
            CBAccountManager.getAuthenticatedErrorListener(errorListener));
  }


  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    String secretKey = "HMAC_SECRET_KEY_PLACEHOLDER";
    // Whole seconds, e.g. 5999 ms gives "5"; the Timestamp header must carry this exact string.
    String hmac_timeStamp = String.valueOf(CBUtil.getCurrentUTCMilli()/1000);
    String postBody = "{}";
    String requestURI = "/users/sso/oauth";
    String requestHashToVerify = "";
    try {
      MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
      // The text to sign is the path, a newline, the lowercase hex SHA-256 of {}, a newline, then
      // the timestamp.
      String requestBody =requestURI+"\n"+bin2hex(sha256Digest.digest(postBody.getBytes()));
      requestBody = requestBody+"\n"+hmac_timeStamp;
      Charset asciiCs = Charset.forName("US-ASCII");
      Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
      SecretKeySpec signingKey = new SecretKeySpec(asciiCs.encode(secretKey).array(), "HmacSHA256");
      sha256_HMAC.init(signingKey);
      // HMAC-SHA256 over the ASCII bytes of the text, keyed by the ASCII bytes of the key string.
      byte[] signature = sha256_HMAC.doFinal(asciiCs.encode(requestBody).array());
      // signature is 32 (* 8b); let's convert it to a 64 bytes long hex.
      String sigString = "";
      for (byte aSignature : signature) {
        // Each byte plus 0x100 prints as three hex digits; dropping the first keeps two, e.g. 0xff
        // gives "1ff", then "ff".
        sigString += Integer.toString((aSignature & 0xff) + 0x100, 16).substring(1);
      }
      requestHashToVerify = sigString;
    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
      e.printStackTrace();
    }
    Map<String, String> authHeader = new HashMap<String, String>();
    authHeader.put("Authorization", "HMACSHA256 "+requestHashToVerify);
    authHeader.put("User-Agent", CBConfig.REQ_USER_AGENT);
    authHeader.put("Accept", "application/json");
    authHeader.put("Accept-Language", "en;q=1");
    // Must be the same value that was signed, or the receiver cannot rebuild the text.
    authHeader.put("Timestamp", hmac_timeStamp);
    return authHeader;
  }

  private String bin2hex(byte[] data) {
    // BigInteger with sign 1 reads the bytes as unsigned; zero-padding to twice the length keeps
    // leading zero bytes.
    return String.format("%0" + (data.length * 2) + "x", new BigInteger(1, data));
  }

  @Override
  protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
    // The base JsonObjectRequest would fail to parse an empty body and report an error; returning
    // success with null lets the listener treat an empty reply as done, and cache headers are
    // still parsed as for a normal reply.
    if (response.data == null
        || response.data.length == 0) {
      return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }

    return super.parseNetworkResponse(response);
  }
}
