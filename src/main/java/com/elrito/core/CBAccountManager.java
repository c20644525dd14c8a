/*
 * Keeps the signed-in session in static fields (token bean, email, tracking ID and a login flag)
 * and mirrors it into CBPreferences so it can be rebuilt after a restart. loginSuccess records a
 * new session. isLogin and getTokenForAuthorizedRequest reload the stored token JSON whenever the
 * token or email is missing in memory, and the header builders put that token on outgoing
 * requests. resume checks the token's expiry, renews it with postUsersResume, falls back to a
 * stored-password login in redoLogin, and reports through ResumeListener codes. doLogout asks the
 * server to drop the token, then finishLogout wipes stored data, local data and all queued
 * requests.
 */
package com.elrito.core;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elrito.CBConfig;
import com.elrito.bean.CBLoginBean;
import com.elrito.bean.CBTokenBean;
import com.elrito.data.CBSigCapData;
import com.elrito.request.CBSigCapRequests;
import com.elrito.util.CBPreferences;
import com.elrito.util.CBUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenbetec.CommonUtils;
import com.fenbetec.ScanBizCardApplication;

import java.util.HashMap;
import java.util.Map;

public class CBAccountManager {

    /**
     * Cached login state, returned as-is only while tokenBean and email are both set in memory.
     */
    private static boolean isLogin;
    public static boolean isCreateAccount;
    public static String email;
    public static CBTokenBean tokenBean;
    private static String trackingID;

    //region loginSuccess
    public static void loginSuccess(CBTokenBean loginBean, String email, String password, String trackingId) {
        tokenBean = loginBean;

        // A null trackingId keeps the ID already stored, which is how the token refresh in resume
        // leaves it untouched.
        if (trackingId != null){
            trackingID = trackingId;
            CBPreferences.saveTrackingID(trackingId);
        }

        // Keeps characters such as = and & literal in the stored JSON instead of unicode escapes;
        // reading back with a plain Gson accepts either form.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // Only a full sign-in with both credentials stores them for redoLogin; a token-only
        // refresh, where resume passes nulls, overwrites just the token.
        if (email != null && password != null) {
            CBPreferences.saveNewLogin(gson.toJson(loginBean), email, password);
        } else {
            CBPreferences.saveLoginToken(gson.toJson(loginBean));
        }
        // A null email keeps the current in-memory user, so a token refresh does not forget who is
        // signed in.
        if(email != null){
            CBAccountManager.email = email;
        }
        isLogin = true;
        isCreateAccount = false;
    }
    //endregion

    public static boolean isLogin() {
        // Fast path with no preference reads; otherwise email is reloaded first and may become
        // null if none is stored.
        if (tokenBean != null && email != null) return isLogin;

        CBAccountManager.email = CBPreferences.getLoginUser();

        String token = CBPreferences.getLoginToken();

        // Returns without touching the isLogin field or tokenBean.
        if (token == null) return false;

        trackingID = CBPreferences.getTrackingID();

        // A malformed stored token is only logged, so tokenBean keeps whatever it held before and
        // the flag below follows that value.
        try {
            Gson gson = new Gson();
            tokenBean = gson.fromJson(token, CBTokenBean.class);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // The flag depends on tokenBean alone; email may still be null here.
        if(tokenBean == null){
            isLogin = false;
        }
        else {
            isLogin = true;
        }
        return isLogin;
    }

    //region getAuthenticatedHeaders
    public static Map<String, String> getAuthenticatedHeaders() {
        Map<String, String> headers = new HashMap<>();
        String token = getTokenForAuthorizedRequest();

        // With no token the empty string comes back and the header is left out, otherwise it reads
        // "CB-API <value>".
        if (!CommonUtils.isEmpty(token)) headers.put("Authorization", "CB-API " + token);

        headers.put("User-Agent", CBConfig.REQ_USER_AGENT);
        headers.put("Accept", "application/json");
        headers.put("Accept-Language", "en;q=1");
        return headers;
    }

    // headers without authorization
    public static Map<String, String> getAuthenticatedHeadersForGeoIp() {
        Map<String, String> headers = new HashMap<>();

        headers.put("User-Agent", CBConfig.REQ_USER_AGENT);
        headers.put("Accept", "application/json");
        headers.put("Accept-Language", "en;q=1");
        return headers;
    }

    /**
     * Unlike getAuthenticatedHeaders, Authorization is always set, as "CB-API " with nothing after
     * it when there is no token, and Content-Length comes from the caller's bodySize.
     */
    public static Map<String, String> getAuthenticatedHeadersMultiPart(int bodySize) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "CB-API " + getTokenForAuthorizedRequest());
        headers.put("User-Agent", CBConfig.REQ_USER_AGENT);
        headers.put("Accept", "application/json");
        headers.put("Accept-Language", "en;q=1");
        headers.put("Content-Length", String.valueOf(bodySize));
        return headers;
    }
    //endregion

    //region getAuthenticatedHeadersPeopleMe
    public static Map<String, String> getAuthenticatedHeadersPeopleMe(String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", token);
        headers.put("Accept", "application/json");
        return headers;
    }
    //endregion

    //region getTokenForAuthenticatedHeader
    private static String getTokenForAuthorizedRequest() {
        if (tokenBean != null && email != null) return tokenBean.value;

        // load the stored token directly
        String token = CBPreferences.getLoginToken();

        // The empty string means no token; header builders treat it as no Authorization.
        if (token == null) return "";

        try {
            Gson gson = new Gson();
            tokenBean = gson.fromJson(token, CBTokenBean.class);
        }
        catch (Exception e){
            // doLogout nulls tokenBean synchronously, so a parse failure ends in an empty return
            // below.
            doLogout();
            e.printStackTrace();
        }
        return tokenBean == null ? "" : tokenBean.value;
    }
    //endregion

    //region doLogout
    public static void doLogout() {
        // Both outcomes call finishLogout, so local cleanup happens whether or not the server
        // accepts the delete.
        CBSigCapRequests.deleteUsersToken(new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                finishLogout();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                finishLogout();
            }
        });
        // Cleared right away, before the request completes, so isLogin returns false and headers
        // carry no token during the wait.
        CBPreferences.saveLoginToken(null);
        tokenBean = null;
    }
    //endregion

    //region finishLogout
    public static void finishLogout() {

        CBPreferences.saveLoginToken(null);
        CBPreferences.saveTrackingID(null);
        CBPreferences.savePassword(null);
        CBPreferences.removeBenefitsRemindLater();
        CBPreferences.saveCBAccountCreated(false);


        CBSigCapData.getInstance().deleteForLogout();

        //cancel all requests
        RequestQueue requestQueue = CBUtil.getRequestQueue();

        // A filter that accepts every request cancels everything in the shared queue, including
        // requests of other features.
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });

        // if signed in with sso, remove login user email from preference
        if (CBPreferences.isSignedInWithSSO()) {
            CBPreferences.removeLoginUser();
            email = null;
        }

        tokenBean = null;
        isLogin = false;
    }
    //endregion

    //region hand resume needed situations
    public interface ResumeListener {
        /**
         * Result codes passed to onComplete; only OK means a usable token is in place.
         */
        int STATUS_CODE_OK = 1;
        int STATUS_CODE_NO_NETWORK = 0;
        int STATUS_CODE_LOGOUT = -1;
        void onComplete(int code);
    }

    /**
     * Each path calls the listener exactly once, some synchronously and some from a Volley
     * callback.
     */
    public static void resume(final ResumeListener listener) {
        //if there is no internet, don't bother checking for resume
        if (!CommonUtils.isNetworkOnline(ScanBizCardApplication.getInstance())) {
            listener.onComplete(ResumeListener.STATUS_CODE_NO_NETWORK);
            return;
        }

        //reload the stored token
        String token = CBPreferences.getLoginToken();
        // When nothing is stored, any tokenBean already in memory is still checked below.
        if (token != null){
            try {
                Gson gson = new Gson();
                tokenBean = gson.fromJson(token, CBTokenBean.class);
            }
            catch (Exception e){
                // doLogout nulls tokenBean, so a malformed token falls through to the else branch:
                // finishLogout and LOGOUT.
                CBPreferences.saveMigrationLogout(true);
                doLogout();
                e.printStackTrace();
            }
        }

        if (tokenBean != null) {
            // Expired when the expiry time lies before now in UTC; e.g. expiresOn one second ago
            // gives -1000 ms, expired, while exactly now gives 0, still valid.
            boolean expired = CBUtil.getMilliFromDate(tokenBean.expiresOn) - CBUtil.getCurrentUTCMilli() < 0; //is expired
            if (expired) {
                CBSigCapRequests.postUsersResume(new Response.Listener<CBLoginBean>() {
                    @Override
                    public void onResponse(CBLoginBean loginBean) {
                        //a null bean means failure
                        if (loginBean == null) {
                            finishLogout();
                            listener.onComplete(ResumeListener.STATUS_CODE_LOGOUT);
                            return;
                        }

                        // Nulls keep the stored email, password and tracking ID; only the renewed
                        // token is saved.
                        loginSuccess(loginBean.token, null, null, null);

                        listener.onComplete(ResumeListener.STATUS_CODE_OK);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A failed renewal retries with a full login from the stored credentials
                        // instead of logging out directly.
                        CBPreferences.saveMigrationLogout(true);
                        redoLogin(listener);
                    }
                });
            }
            else { //not expired, return directly
                listener.onComplete(ResumeListener.STATUS_CODE_OK);
            }
        }
        else { //no token exists
            finishLogout();
            listener.onComplete(ResumeListener.STATUS_CODE_LOGOUT);
        }

    }

    /**
     * Repeats the password login with the credentials saved by an earlier loginSuccess.
     */
    private static void redoLogin(final ResumeListener listener) {

        final String email = CBPreferences.getLoginUser();
        final String password = CBPreferences.getLoginPass();

        CBSigCapRequests.getUsersLogin(email, password, new Response.Listener<CBLoginBean>() {
            @Override
            public void onResponse(CBLoginBean loginBean) {
                //a null bean means failure
                if (loginBean == null) {
                    finishLogout();
                    listener.onComplete(ResumeListener.STATUS_CODE_LOGOUT);
                    return;
                }

                // Saves the new token and tracking ID; null email and password leave the stored
                // credentials as they are.
                loginSuccess(loginBean.token, null, null, loginBean.trackingId);
                listener.onComplete(ResumeListener.STATUS_CODE_OK);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Here the listener runs before finishLogout, so it still sees the session state
                // from before cleanup.
                listener.onComplete(ResumeListener.STATUS_CODE_LOGOUT);
                finishLogout();
            }
        });
    }
    //endregion


    public static Response.ErrorListener getAuthenticatedErrorListener(final Response.ErrorListener errorListener) {

        // On AuthFailureError a resume starts, and finishLogout runs when it completes with any
        // code other than OK, or with OK but the rejected token still stored (resume reports OK
        // for a token that has not expired locally). The wrapped listener is called at once,
        // before the resume finishes.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError instanceof AuthFailureError) {
                    // Snapshot taken before resume so the check below can tell whether a renewed
                    // token replaced the rejected one.
                    final String rejected = CBPreferences.getLoginToken();
                    CBAccountManager.resume(new ResumeListener() {
                        @Override
                        public void onComplete(int code) {
                            if (code != ResumeListener.STATUS_CODE_OK || TextUtils.equals(rejected, CBPreferences.getLoginToken())) finishLogout();
                        }
                    });
                }
                // Non-auth errors pass straight through with no session handling.
                errorListener.onErrorResponse(volleyError);
            }
        };
    }
}
