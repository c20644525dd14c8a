/*
 * Volley POST request with a JSON body whose headers carry the given HMAC as Authorization, the
 * given timestamp and a JSON content type. Its headers match NabUploadRequest's.
 */
package com.telsavex

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectModifiedRequest
import org.json.JSONObject

/*
Network request class extending JsonObjectModifiedRequest to override getHeaders method
 */
class NabUserIdRequest(url: String,
                       private val hMac: String,
                       private val timeStamp: String,
                       postModel: JSONObject,
                       listener: Response.Listener<JSONObject>,
                       errorListener: Response.ErrorListener)
    : JsonObjectModifiedRequest(Method.POST, url, postModel, listener, errorListener) {

    /**
     * Returns a new map on each call, filled with the strings held from the constructor.
     */
    override fun getHeaders(): Map<String, String> {
        //Generate get user id headers
        val headers = HashMap<String, String>().apply {
            // Sent exactly as given, with no prefix or encoding added.
            put("Authorization", hMac)
            put("Content-Type", "application/json")
            put("Timestamp", timeStamp)
        }
        return headers
    }
}
