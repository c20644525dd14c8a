package com.fenbetec.salesforce;

/**
 * A Salesforce call failed; the message is the one Salesforce or the connection gave.
 */
public class SalesForceException extends Exception {

	public SalesForceException(String message) {
		super(message);
	}
}
