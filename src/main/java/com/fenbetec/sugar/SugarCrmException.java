package com.fenbetec.sugar;

/**
 * A SugarCRM call that failed: the server's error (e.g. "Invalid Session ID"), no answer, or an
 * answer that could not be read.
 */
public class SugarCrmException extends Exception {

	public SugarCrmException(String message) {
		super(message);
	}
}
