package com.fenbetec.salesforce;

/**
 * An error answer from Salesforce: its error code and, when it sent one, its description (the
 * message).
 */
public class SalesForceError extends SalesForceException {

	public final String error;

	public SalesForceError(String error) {
		super(error);
		this.error = error;
	}

	public SalesForceError(String error, String description) {
		super(description == null ? error : description);
		this.error = error;
	}
}
