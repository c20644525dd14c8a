package com.fenbetec.salesforce;

/**
 * Salesforce refused the access token (INVALID_SESSION_ID); the caller refreshes it and retries.
 */
public class AccessTokenExpired extends SalesForceException {

	public AccessTokenExpired() {
		super("Session expired or invalid");
	}
}
