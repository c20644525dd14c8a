/*
 * Static helpers here each build one Volley request for a backend endpoint, attach the caller's
 * listeners and add the request to the shared queue returned by CBUtil.getRequestQueue(). Every
 * call returns at once, and the result arrives later on the listener or the error listener. URLs
 * are built from two base constants read from system properties. Requests that come back as a
 * JSONObject are turned into bean types with Gson inside a wrapping listener before the caller's
 * listener sees them. No state is shared apart from the two constants and the queue.
 */
package com.elrito.request;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.elrito.bean.CBApiKeysBean;
import com.elrito.bean.CBEmailDomainBean;
import com.elrito.bean.CBExternalPrincipalBean;
import com.elrito.bean.CBExternalPrincipalsOauthBean;
import com.elrito.bean.CBGeoIPBean;
import com.elrito.bean.CBLoginBean;
import com.elrito.bean.CBPeopleMeBean;
import com.elrito.bean.CBSSOLoginBean;
import com.elrito.bean.CBUserProfilesBean;
import com.elrito.bean.CSBatchBean;
import com.elrito.bean.CSContactResponseBean;
import com.elrito.bean.CSEmailScanOperationsResponseBean;
import com.elrito.bean.CSSyncStagingDeleteStatusListBean;
import com.elrito.bean.CSSyncStagingListsBean;
import com.elrito.bean.CSSyncStagingStatusListBean;
import com.elrito.bean.SignatureIdsBean;
import com.elrito.bean.SignatureListsBean;
import com.elrito.core.CBAccountManager;
import com.elrito.request.volley.CBAuthorizedGeoIpJsonRequest;
import com.elrito.request.volley.CBAuthorizedGsonRequest;
import com.elrito.request.volley.CBAuthorizedGsonRequestHMAC;
import com.elrito.request.volley.CBAuthorizedGsonRequestPeopleMe;
import com.elrito.request.volley.CBAuthorizedGsonStringRequest;
import com.elrito.request.volley.CBAuthorizedJsonObjRequest;
import com.elrito.request.volley.CBAuthorizedJsonObjRequestHMAC;
import com.elrito.request.volley.CBAuthorizedJsonObjRequestMultiPart;
import com.elrito.request.volley.CBAuthorizedStringRequest;
import com.elrito.request.volley.CBLoginRequest;
import com.elrito.request.volley.CBTokenRefreshRequest;
import com.elrito.request.volley.CBUserResumeRequest;
import com.elrito.util.CBUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CBSigCapRequests {

	/**
	 * Read once at class load, so setting the property later has no effect on this class; the
	 * default applies when it is unset. Each path below starts with "/", so a value ending in "/"
	 * would produce a double slash.
	 */
	private static final String BACKEND_URL = System.getProperty("bizcard.circleback.url", "https://mobilebackend-api.example");
	/**
	 * Same rule as the backend base; the default ends in a version path segment, so every core
	 * endpoint built from it sits under that version.
	 */
	private static final String CORE_URL = System.getProperty("bizcard.circleback.core.url", "https://svc.example/v1_6");

	/**
	 * The token-refresh request type decides the headers and body; the class argument tells it to
	 * parse the reply into CBLoginBean for the listener.
	 */
	public static void postUsersToken(Listener<CBLoginBean> listener, ErrorListener errorListener) {

		CBTokenRefreshRequest<CBLoginBean> cbrequest;
    	
    	cbrequest = new CBTokenRefreshRequest<CBLoginBean>(Method.POST, CORE_URL + "/users/token", CBLoginBean.class, listener, errorListener);
		
		CBUtil.getRequestQueue().add(cbrequest);
	}	
	
	
	/**
	 * The HTTP method and backend path are set here, but the response type comes from
	 * CBUserResumeRequest itself.
	 */
	public static void postUsersResume(Listener<CBLoginBean> listener, ErrorListener errorListener) {
		
		CBUserResumeRequest cbrequest;
    	
    	cbrequest = new CBUserResumeRequest(Method.POST, BACKEND_URL + "/users/resume", listener, errorListener);
		
		CBUtil.getRequestQueue().add(cbrequest);
	}	
	
	/**
	 * Despite the "get" prefix, the HTTP method and URL come from CBLoginRequest, which receives
	 * the credentials directly; this method only queues it.
	 */
	public static void getUsersLogin(String email, String password, Listener<CBLoginBean> listener, ErrorListener errorListener) {
		
		CBLoginRequest cbrequest;
		cbrequest = new CBLoginRequest(email, password, listener, errorListener);		
		
		CBUtil.getRequestQueue().add(cbrequest);
	}

	
	/**
	 * Uses the HMAC variant of the Gson request, which maps the reply onto CBApiKeysBean by the
	 * class passed in.
	 */
	public static void getOauthSettings(Listener<CBApiKeysBean> listener ,ErrorListener errorListener) {

		CBAuthorizedGsonRequestHMAC<CBApiKeysBean> cbrequest;

		cbrequest = new CBAuthorizedGsonRequestHMAC<CBApiKeysBean>(Method.GET, BACKEND_URL + "/settings/oauth", CBApiKeysBean.class, listener, errorListener);

		CBUtil.getRequestQueue().add(cbrequest);
	}
	
	
	/**
	 * The listener is final because the anonymous wrapper captures it; the wrapper converts the
	 * JSON reply and only then calls it.
	 */
	public static void postOauth(JSONObject requestBody, final Listener<CBSSOLoginBean> listener, ErrorListener errorListener) {

		CBAuthorizedJsonObjRequestHMAC cbrequest;
		cbrequest = new CBAuthorizedJsonObjRequestHMAC(Method.POST, BACKEND_URL + "/users/sso/oauth", requestBody, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Gson maps the reply's fields by name onto the bean through its string form;
				// fields missing from the reply stay at their Java defaults.
				CBSSOLoginBean login = new Gson().fromJson(response.toString(), CBSSOLoginBean.class);
				listener.onResponse(login);
			}
		}, errorListener);

		CBUtil.getRequestQueue().add(cbrequest);
	}
	
	
	/**
	 * Same convert-then-forward pattern as postOauth, but with the non-HMAC authorized request.
	 */
	public static void postExternalPrincipalsOauth(JSONObject requestBody, final Listener<CBExternalPrincipalsOauthBean> listener, ErrorListener errorListener) {

		CBAuthorizedJsonObjRequest cbrequest;
		cbrequest = new CBAuthorizedJsonObjRequest(Method.POST, BACKEND_URL + "/externalprincipals/oauth", requestBody, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				CBExternalPrincipalsOauthBean oauth = new Gson().fromJson(response.toString(), CBExternalPrincipalsOauthBean.class);
				listener.onResponse(oauth);
			}
		}, errorListener);

		CBUtil.getRequestQueue().add(cbrequest);
	}
	
	
	/**
	 * Produces the same CBSSOLoginBean as postOauth, but sends an unsigned authorized request to
	 * the basic-auth path.
	 */
	public static void postBasicAuth(JSONObject requestBody, final Listener<CBSSOLoginBean> listener, ErrorListener errorListener) {

		CBAuthorizedJsonObjRequest cbrequest;
		cbrequest = new CBAuthorizedJsonObjRequest(Method.POST, BACKEND_URL + "/users/sso/basicauth", requestBody, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				CBSSOLoginBean login = new Gson().fromJson(response.toString(), CBSSOLoginBean.class);
				listener.onResponse(login);		
			}
		}, errorListener);

		CBUtil.getRequestQueue().add(cbrequest);
	}

	
	/**
	 * No bean conversion here: the caller gets the raw JSONObject reply unchanged.
	 */
	public static void postExternalPrincipalsBasicAuth(JSONObject requestBody, final Listener<JSONObject> listener, ErrorListener errorListener) {

		CBAuthorizedJsonObjRequest cbrequest;
		cbrequest = new CBAuthorizedJsonObjRequest(Method.POST, BACKEND_URL + "/externalprincipals/basicauth", requestBody, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				listener.onResponse(response);
			}
		}, errorListener);

		CBUtil.getRequestQueue().add(cbrequest);
	}

	
	public static void deleteUsersToken(Listener<String> listener, ErrorListener errorListener) {

		// The session to end is read now: the caller clears it as soon as this is queued.
		final Map<String, String> headers = CBAccountManager.getAuthenticatedHeaders();
		CBAuthorizedStringRequest cbrequest;
		cbrequest = new CBAuthorizedStringRequest(Method.DELETE, BACKEND_URL + "/users/token",
				listener, errorListener) {

			// Volley asks for headers when the request actually runs on its network thread, which
			// can be after this method returns; returning the captured map keeps the header set
			// from the moment of the call.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return headers;
			}
		};
		CBUtil.getRequestQueue().add(cbrequest);		
	}	


	/**
	 * A DELETE on the user resource itself; the reply is handed back as a plain string.
	 */
	public static void deleteUsers(Listener<String> listener, ErrorListener errorListener) {

		CBAuthorizedStringRequest cbrequest;
		cbrequest = new CBAuthorizedStringRequest(Method.DELETE, BACKEND_URL + "/users",
				listener, errorListener);
		CBUtil.getRequestQueue().add(cbrequest);	
	}


	/**
	 * The type parameter is final so the anonymous subclass can read it when Volley calls
	 * getParams at send time.
	 */
	public static void postSyncStagingMultiBatch(final String type, Listener<String> listener, ErrorListener errorListener) {

		CBAuthorizedStringRequest cbrequest;
		cbrequest = new CBAuthorizedStringRequest(Method.POST, CORE_URL + "/syncstaging/multibatch", listener, errorListener) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {

				// Sent as form parameters of the POST body
				Map<String, String> params = new HashMap<String, String>();
				params.put("contextTypes", type);
				return params;
		    }			
		};
		CBUtil.getRequestQueue().add(cbrequest);
	}

   	
   	/**
   	 * The body is a one-key JSON object built here; the reply is converted to CSBatchBean before
   	 * the caller's listener runs.
   	 */
   	public static void postSyncStagingBatch(final String type, final Listener<CSBatchBean> listener, ErrorListener errorListener) {
     	
       	JSONObject requestBody = new JSONObject();
		
		// JSONObject.put declares a checked exception; if it fails, the trace is printed and the
		// request still goes out without the key. With org.json, putting a null value removes the
		// key, so a null type yields an empty object.
		try { requestBody.put("contextType", type); }
		catch (Exception e) { e.printStackTrace(); }
	
		CBAuthorizedJsonObjRequest cbrequest;
		cbrequest = new CBAuthorizedJsonObjRequest(Method.POST, CORE_URL + "/syncstaging/batch", requestBody,	new Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									CSBatchBean contacts = new Gson().fromJson(response.toString(), CSBatchBean.class);
									listener.onResponse(contacts);
								}
							},errorListener);
		CBUtil.getRequestQueue().add(cbrequest);		
   	}	
   	
   	
	/**
	 * The empty JSONObject only satisfies the constructor; the query string carries all
	 * parameters. Inside the wrapper, an exception from conversion or from the listener is
	 * printed, and neither callback is reached for that reply.
	 */
	public static void getSyncStagingContacts(Listener<CSSyncStagingListsBean> listener, ErrorListener errorListener) {

		JSONObject content = new JSONObject();

		CBAuthorizedJsonObjRequest cbrequest;
		cbrequest = new CBAuthorizedJsonObjRequest(Method.GET, CORE_URL + "/syncstaging?includeContacts=true&syncMode=Manual", content, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try { 
					CSSyncStagingListsBean syncstaging = new Gson().fromJson(response.toString(), CSSyncStagingListsBean.class);
					listener.onResponse(syncstaging);
				} catch (Exception e) { e.printStackTrace(); }
			}
		}, errorListener);
		CBUtil.getRequestQueue().add(cbrequest);
	}

	
	/**
	 * The caller's JSON goes as the PUT body; the reply becomes a CSSyncStagingStatusListBean.
	 */
	public static void putSyncStagingSave(JSONObject contactids, final Listener<CSSyncStagingStatusListBean> listener, ErrorListener errorListener) {
	      	
    	CBAuthorizedJsonObjRequest cbrequest;
		cbrequest = new CBAuthorizedJsonObjRequest(Method.PUT, CORE_URL + "/syncstaging", contactids, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				CSSyncStagingStatusListBean saveall_bean = new Gson().fromJson(response.toString(), CSSyncStagingStatusListBean.class);
				listener.onResponse(saveall_bean);
			}
		}, errorListener);
		
    	// DefaultRetryPolicy(30000, 0, 1) means one attempt with a 30-second socket timeout and
    	// zero retries, so the backoff multiplier of 1 never applies and a timed-out save is not
    	// sent again.
    	cbrequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		CBUtil.getRequestQueue().add(cbrequest);
	}
	
	
	/**
	 * Uses the multipart variant of the authorized JSON request; the reply becomes a
	 * CSSyncStagingDeleteStatusListBean.
	 */
	public static void postSyncStagingIgnore(JSONObject contactids, final Listener<CSSyncStagingDeleteStatusListBean> listener, ErrorListener errorListener) {
      	
    	CBAuthorizedJsonObjRequestMultiPart cbrequest;
		cbrequest = new CBAuthorizedJsonObjRequestMultiPart(Method.POST, CORE_URL + "/syncstaging/delete", contactids, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				CSSyncStagingDeleteStatusListBean deleteall_bean = new Gson().fromJson(response.toString(), CSSyncStagingDeleteStatusListBean.class);
				listener.onResponse(deleteall_bean);		
			}
		}, errorListener);

		// As with the save call, one 30-second attempt with no resend.
		cbrequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		CBUtil.getRequestQueue().add(cbrequest);
	}
	
	
	/**
	 * The stagingId is concatenated into the path as given, so it must already be a valid path
	 * segment; the contact JSON goes as a multipart PUT.
	 */
	public static void postSyncStagingEditAndSave(JSONObject contact, String stagingId, final Listener<CSContactResponseBean> listener, ErrorListener errorListener) {
		
		CBAuthorizedJsonObjRequestMultiPart cbrequest;
		cbrequest = new CBAuthorizedJsonObjRequestMultiPart(Method.PUT, CORE_URL + "/syncstaging/" + stagingId, contact, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				CSContactResponseBean contact = new Gson().fromJson(response.toString(), CSContactResponseBean.class);
				listener.onResponse(contact);
			}
		}, errorListener);
		
		CBUtil.getRequestQueue().add(cbrequest);
	}
	
   	
	/**
	 * The query flag asks the backend to include job details; the Gson request maps the reply onto
	 * CBExternalPrincipalBean.
	 */
	public static void getExternalPrincipals(Listener<CBExternalPrincipalBean> listener, ErrorListener errorListener) {
		
		CBAuthorizedGsonRequest<CBExternalPrincipalBean> cbrequest;
	
		cbrequest = new CBAuthorizedGsonRequest<CBExternalPrincipalBean>(Method.GET, BACKEND_URL + "/externalprincipals?includeJobDetails=true", CBExternalPrincipalBean.class, listener, errorListener);
		CBUtil.getRequestQueue().add(cbrequest);
	}
	
	
	/**
	 * The reply is parsed only to complete the request; on success the listener always receives
	 * true. Failures go only to errorListener, so the listener never sees false.
	 */
	public static void deleteExternalPrincipals(String userId, final Listener<Boolean> listener, ErrorListener errorListener) {
		
		CBAuthorizedGsonRequest<JSONObject> cbrequest;
		cbrequest = new CBAuthorizedGsonRequest<JSONObject>(Method.DELETE, BACKEND_URL + "/externalprincipals/"+userId, JSONObject.class, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				
				listener.onResponse(true);
			}
		}, errorListener);
		
		CBUtil.getRequestQueue().add(cbrequest);
	}
	
	
	/**
	 * A plain authorized GET against the core URL, parsed straight into CBUserProfilesBean.
	 */
	public static void getUserProfiles(Listener<CBUserProfilesBean> listener, ErrorListener errorListener){
    	CBAuthorizedGsonRequest<CBUserProfilesBean> cbrequest;
		
		cbrequest = new CBAuthorizedGsonRequest<CBUserProfilesBean>(Method.GET, CORE_URL + "/userprofiles", CBUserProfilesBean.class, listener, errorListener);
		CBUtil.getRequestQueue().add(cbrequest);	
    }

	
	/**
	 * This is the one helper that checks the queue for null first; when it is null, the request is
	 * dropped and neither callback runs.
	 */
	public static void getGeoIP(Listener<CBGeoIPBean> listener, ErrorListener errorListener) {
		
		CBAuthorizedGeoIpJsonRequest<CBGeoIPBean> cbrequest;

		cbrequest = new CBAuthorizedGeoIpJsonRequest<CBGeoIPBean>(Method.GET, BACKEND_URL + "/geoip", CBGeoIPBean.class, listener, errorListener);
		// One attempt with a 3000 ms timeout and no retries, so a slow lookup fails to
		// errorListener after about 3 seconds.
		cbrequest.setRetryPolicy(new DefaultRetryPolicy(3000, 0, 1));
		
		RequestQueue queue = CBUtil.getRequestQueue();
		if (queue != null)
			queue.add(cbrequest);
	}

	
    /**
     * The domain part is taken from the email by CBUtil.getDomainFromEmail and appended to the
     * query string without further encoding.
     */
    public static void getDomainType(String email, final Listener<CBEmailDomainBean> listener, ErrorListener errorListener) {
		
		CBAuthorizedGsonRequest<CBEmailDomainBean> cbrequest;
    	
    	cbrequest = new CBAuthorizedGsonRequest<CBEmailDomainBean>(Method.GET, BACKEND_URL + "/lookup?domain=" + CBUtil.getDomainFromEmail(email), CBEmailDomainBean.class, listener, errorListener);
		
		CBUtil.getRequestQueue().add(cbrequest);
	} 
 	
 	
 	/**
 	 * The URL comes from a system property with a fixed default, and the access token is handed to
 	 * the request type by the caller rather than read from the account manager.
 	 */
 	public static void getPeopleMe(String accessToken, Listener<CBPeopleMeBean> listener, ErrorListener errorListener) {
	  
	   	CBAuthorizedGsonRequestPeopleMe<CBPeopleMeBean> cbrequest;
	   	cbrequest = new CBAuthorizedGsonRequestPeopleMe<CBPeopleMeBean>(Method.GET, System.getProperty("bizcard.google.people.url", "https://www.googleapis.com/plus/v1/people/me"), accessToken, CBPeopleMeBean.class, listener, errorListener);
 	
	   	CBUtil.getRequestQueue().add(cbrequest);
 	}
   	
   	
	/**
	 * Same pattern as getSyncStagingContacts: an empty body only fills the constructor argument,
	 * and a failure while converting or delivering the reply is printed instead of reported.
	 */
	public static void getSignatures(Listener<SignatureListsBean> listener, ErrorListener errorListener) {

    	JSONObject requestBody = new JSONObject();
    	
    	CBAuthorizedJsonObjRequest cbrequest;
		cbrequest = new CBAuthorizedJsonObjRequest(Method.GET, BACKEND_URL + "/signatures", requestBody, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try { 
					SignatureListsBean signatures = new Gson().fromJson(response.toString(), SignatureListsBean.class);
					listener.onResponse(signatures);
				} catch (Exception e) { e.printStackTrace(); }
			}
		}, errorListener);
		
		CBUtil.getRequestQueue().add(cbrequest);
	}
	
	
	/**
	 * Gson is built without HTML escaping, so characters such as < and & are written literally
	 * instead of as unicode escapes. Fields rejected by CBUtil.ContactExclusionStrategy are
	 * skipped. The resulting string is sent as the POST body, with one 30-second attempt and no
	 * retries.
	 */
	public static void saveSignatures(SignatureIdsBean postids, Listener<JSONObject> listener, ErrorListener errorListener) {
  	
        	Gson gson = new GsonBuilder().disableHtmlEscaping().addSerializationExclusionStrategy(new CBUtil.ContactExclusionStrategy()).create();
        	final String ids = gson.toJson(postids);

        	CBAuthorizedGsonStringRequest<SignatureIdsBean> cbrequest;
    		cbrequest = new CBAuthorizedGsonStringRequest<SignatureIdsBean>(Method.POST, BACKEND_URL + "/saveSignatures", SignatureIdsBean.class, ids, new Listener<JSONObject>() {
    			@Override
    			public void onResponse(JSONObject response) {
					listener.onResponse(response);
				}
			}, errorListener);
 
        	cbrequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
    		CBUtil.getRequestQueue().add(cbrequest);
    }	
	
	
	/**
	 * Serializes and sends the ids exactly as saveSignatures does, but to the ignore path; the
	 * reply is forwarded to the caller as raw JSON.
	 */
	public static void ignoreSignatures(SignatureIdsBean postids, Listener<JSONObject> listener, ErrorListener errorListener) {
    
    	Gson gson = new GsonBuilder().disableHtmlEscaping().addSerializationExclusionStrategy(new CBUtil.ContactExclusionStrategy()).create();
    	final String ids = gson.toJson(postids);

		CBAuthorizedGsonStringRequest<SignatureIdsBean> cbrequest;
		cbrequest = new CBAuthorizedGsonStringRequest<SignatureIdsBean>(Method.POST, BACKEND_URL + "/ignoreSignatures", SignatureIdsBean.class, ids, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				listener.onResponse(response);
			}
		}, errorListener);

		cbrequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
		CBUtil.getRequestQueue().add(cbrequest);
	}
    
    
    /**
     * The wrapper forwards the already parsed bean unchanged; listener is final so the anonymous
     * class can capture it.
     */
    public static void getEmailScanOperations(final Listener<CSEmailScanOperationsResponseBean> listener, ErrorListener errorListener) {
		
		CBAuthorizedGsonRequest<CSEmailScanOperationsResponseBean> cbrequest;

		cbrequest = new CBAuthorizedGsonRequest<CSEmailScanOperationsResponseBean>(
				Method.GET, BACKEND_URL + "/emailscan/operations",
				CSEmailScanOperationsResponseBean.class,
				new Listener<CSEmailScanOperationsResponseBean>() {

					@Override
					public void onResponse(CSEmailScanOperationsResponseBean response) {

						listener.onResponse(response);
					}
				}, errorListener);
		CBUtil.getRequestQueue().add(cbrequest);
    }

}
