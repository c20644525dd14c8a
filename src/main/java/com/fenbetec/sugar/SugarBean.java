/*
 * Base for records read from a JSON object holding "name_value_list", from which it takes the id
 * and name "value" entries. Subclasses supply the id key and the two display lines.
 */
package com.fenbetec.sugar;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SugarBean {

	private String mId;
	private String mName;

	SugarBean(JSONObject json) {
        // A missing entry is only printed, so the fields can stay null; if the id fails, the name
        // is never read.
        try {
			JSONObject nvJson = json.getJSONObject("name_value_list");
			mId = nvJson.getJSONObject("id").getString("value");
			mName = nvJson.getJSONObject("name").getString("value");
		} catch (JSONException e) {
			// TODO Handle this
			e.printStackTrace();
		}
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	abstract public String getIdKey();
	abstract public String firstLine();
	abstract public String secondLine();
}
