/*
 * An account record whose name serves as both its text and its first line, with an empty second
 * line and "account_id" as its id key.
 */
package com.fenbetec.sugar;

import org.json.JSONObject;

public class SugarAccount extends SugarBean {

	SugarAccount(JSONObject json) {
		super(json);
	}
	
	@Override
	public String toString() {
		return getName();
	}

	@Override
	public String getIdKey() {
		return "account_id";
	}

	@Override
	public String firstLine() {
		return getName();
	}

	@Override
	public String secondLine() {
		return "";
	}

}
