/*
 * Holds sign-in data: tracking id, email, password, a registration flag and a token.
 */
package com.elrito.bean;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

public class CBSSOLoginBean implements Serializable {

	public String trackingId;

	public String email;

	public String password;

	public boolean isRegistration;

	public CBTokenBean token;

	@Override
	public String toString() {

		// Serializes the non-null fields through a fresh Gson with HTML escaping off, so
		// characters such as < and & stay literal in the text.
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		return gson.toJson(this);
	}
}
