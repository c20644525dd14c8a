/*
 * Volley POST request that sends a JSON body and attaches custom headers. getHeaders returns the
 * caller's HMAC as Authorization, the caller's timestamp and a JSON content type.
 */
package com.telsavex

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectModifiedRequest
import org.json.JSONObject

/**
 * Network request class extending JsonObjectModifiedRequest to override getHeaders method
 */
class NabUploadRequest(url: String,
                       private val hMac: String,
                       private val timeStamp: String,
                       postModel: JSONObject,
                       listener: Response.Listener<JSONObject>,
                       errorListener: Response.ErrorListener)
        : JsonObjectModifiedRequest(Method.POST, url, postModel, listener, errorListener) {

    /**
     * Builds a new map on each call from the values given to the constructor.
     */
    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>().apply {
            // Sent exactly as given, with no prefix or encoding added.
            put("Authorization", hMac)
            put("Content-Type", "application/json")
            put("Timestamp", timeStamp)
        }
        return headers
    }
}
