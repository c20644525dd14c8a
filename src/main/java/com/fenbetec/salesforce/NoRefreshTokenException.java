package com.fenbetec.salesforce;

/**
 * No refresh token is stored: the user has to sign in to Salesforce first.
 */
public class NoRefreshTokenException extends Exception {

	public NoRefreshTokenException(String message) {
		super(message);
	}
}
