/*
 * Holds a tracking id and a token, and renders itself as JSON text.
 */
package com.elrito.bean;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

public class CBLoginBean implements Serializable {

	public String trackingId;

	public CBTokenBean token;

	@Override
	public String toString() {

		// A fresh Gson is built on each call with HTML escaping off, so characters such as < and &
		// appear literally.
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		return gson.toJson(this);
	}
}
