/*
 * A campaign record that also reads its start and end dates, changing every dash to a slash. It
 * shows the dates beside the name only when both look set.
 */
package com.fenbetec.sugar;

import com.fenbetec.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SugarCampaign extends SugarBean {

	/**
	 * "false" marks an unset date and remains if reading fails before the field is assigned.
	 */
	private String mStart = "false";
	private String mEnd = "false";
	
	SugarCampaign(JSONObject json) {
		super(json);
        // The base constructor has already read the id and name from the same "name_value_list".
        try {
			JSONObject nvJson = json.getJSONObject("name_value_list");
			mStart = nvJson.getJSONObject("start_date").getString("value");
			mStart = mStart.replaceAll("-", "/");
			mEnd = nvJson.getJSONObject("end_date").getString("value");
			mEnd = mEnd.replaceAll("-", "/");
		} catch (JSONException e) {
			// TODO Handle this
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		// Dates that are "false" in any case, or that contain "1970", count as unset. The name
		// then stands alone, or "No Name" when it is empty.
		if (!mStart.equalsIgnoreCase("false") && !mStart.contains("1970") && !mEnd.equalsIgnoreCase("false") && !mEnd.contains("1970")) {
			res.append(getName()).append(" (").append(mStart).append(" - ").append(mEnd).append(")");
		} else {
			if (!CommonUtils.isEmpty(getName()) ) {
				res.append(getName());
			} else {
				res.append("No Name");
			}
		}
		return res.toString();
	}
	
	@Override
	public String getIdKey() {
		return "campaign_id";
	}

	@Override
	public String firstLine() {
		return getName();
	}

	@Override
	public String secondLine() {
		StringBuilder res = new StringBuilder();
		// Only show the date range when both dates are set
		if (!mStart.equalsIgnoreCase("false") && !mStart.contains("1970") && !mEnd.equalsIgnoreCase("false") && !mEnd.contains("1970")) {
			res.append(mStart).append(" - ").append(mEnd);
		}
		// Returns an empty string when either date is unset.
		return res.toString();
	}
}
