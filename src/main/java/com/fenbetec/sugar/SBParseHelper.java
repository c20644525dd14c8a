/*
 * Flattens a JSON object whose every entry is itself an object with a "value" member into a map
 * from key to that value's string. For example, {"name":{"value":"Acme"}} gives name to Acme.
 */
package com.fenbetec.sugar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class SBParseHelper {
	
	static Map<String,String> getNameValuePairs(String strJson) throws SugarCrmException {
		Map<String, String> res = new HashMap<String, String>();
		try {
			JSONObject jsonObj = new JSONObject(strJson);
			Iterator<?> keys = jsonObj.keys();
			while (keys.hasNext()) {
				String key = (String)keys.next();
				JSONObject attributeObj = (JSONObject)jsonObj.get(key); 
				res.put(key, attributeObj.get("value").toString());
			}
		} catch (JSONException e) {
	    	 // Any JSON error, including a missing "value" member, becomes a SugarCrmException.
	    	 throw new SugarCrmException("No name value pairs available!" );
		}
		
		return res;
	}

}
