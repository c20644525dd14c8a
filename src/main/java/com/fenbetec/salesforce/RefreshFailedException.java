package com.fenbetec.salesforce;

/**
 * Refreshing the access token gave no new token.
 */
public class RefreshFailedException extends Exception {

	public RefreshFailedException() {
		super("Refreshing the access token failed");
	}

	public RefreshFailedException(String message) {
		super(message);
	}
}
