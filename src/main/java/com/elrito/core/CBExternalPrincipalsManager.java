/*
 * Loads the user's external principals from the server through a lazily created shared instance.
 * fetchExternalSources skips the request when the in-memory map already has entries and no refresh
 * is forced; otherwise it hands the fetched list to SigCapManager.INSTANCE.savePrincipals and
 * signals ResponseListener. The static SCAN_CONTEXT table maps the selected account, read from
 * CBPreferences, to the context type that CBSigCapManager.startFlashback marks as running.
 */
package com.elrito.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elrito.bean.CBExternalPrincipal;
import com.elrito.bean.CBExternalPrincipalBean;
import com.elrito.request.CBSigCapRequests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class CBExternalPrincipalsManager {

    /**
     * Network identifiers, the kind of integer getNetworkPrincipal takes.
     */
    public final static int NETWORK_NEW = 1000;
    public final static int NETWORK_GMAIL = 10;
    public final static int NETWORK_OUTLOOK = 190;
    public final static int NETWORK_EMAILSCAN = 200;
    public final static int NETWORK_TWITTER = 40;
    public final static int NETWORK_YAHOO = 50;
    public final static int NETWORK_EXCHANGE = 260;
    public final static int NETWORK_EMAILSCAN_EXCHANGE = 280;
    public final static int NETWORK_MICROSOFT = 320;
    public final static int NETWORK_EMAILSCAN_MICROSOFT = 330;

    public final static int STATUS_NEED_LOGIN = 0;
    public final static int STATUS_CONNECTED = 1;
    public final static int STATUS_REAUTH = 2;
    public final static int STATUS_REMOVE = 3;

    /**
     * Created on the first getInstance call; the constructor is public, so other instances with
     * their own maps can also exist.
     */
    public static CBExternalPrincipalsManager instance;

    // principals keyed by networkID
    private HashMap<Integer, CBExternalPrincipal> mPrincipals;

    public static ArrayList<Integer> GMAIL = new ArrayList<Integer>();
    /**
     * Keyed by the value of CBPreferences.getSigCapSelectedAccount; an unmapped key yields null in
     * startFlashback.
     */
    public static LinkedHashMap<Integer, Integer> SCAN = new LinkedHashMap<Integer, Integer>();
    public static LinkedHashMap<Integer, String> SCAN_CONTEXT = new LinkedHashMap<Integer, String>();
    public static ArrayList<Integer> EXCHANGE = new ArrayList<Integer>();
    public static ArrayList<Integer> MICROSOFT = new ArrayList<Integer>();

    public interface ResponseListener {
        void fetched();
        void error(int statusCode);
    }

    public static CBExternalPrincipalsManager getInstance() {
        if (instance == null) {
            instance = new CBExternalPrincipalsManager();
        }
        return instance;
    }

    public CBExternalPrincipalsManager() {
        mPrincipals = new HashMap<>();
    }

    //region fetchPrincipals
    public void fetchExternalSources(boolean forceRefresh,final ResponseListener listener) {

        // Cache hit, e.g. entries present and forceRefresh false: the listener is called
        // synchronously and no request is sent.
        if (mPrincipals != null && !mPrincipals.isEmpty() && !forceRefresh) {
            listener.fetched();
            return;
        }

        CBSigCapRequests.getExternalPrincipals(new Response.Listener<CBExternalPrincipalBean>() {
            @Override
            public void onResponse(CBExternalPrincipalBean cbExternalPrincipalBean) {

                // The fetched list goes to SigCapManager and is not put into mPrincipals here.
                List<CBExternalPrincipal> list = cbExternalPrincipalBean.externalPrincipals;
                SigCapManager.INSTANCE.savePrincipals(list);

                listener.fetched();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Errors without an HTTP response, such as timeouts or no connection, give 0.
                listener.error(volleyError.networkResponse != null ? volleyError.networkResponse.statusCode : 0);
            }
        });
    }
    //endregion

    //region getters
    public CBExternalPrincipal getNetworkPrincipal(int networkId){
        // Returns null for a network ID with no principal.
        return mPrincipals.get(networkId);
    }

    public List<CBExternalPrincipal> getPrincipalList(){
        // A new list, so callers may change it without touching the map; its order follows the
        // HashMap and is not fixed.
        return new ArrayList<>(mPrincipals.values());
    }
    //endregion
}
