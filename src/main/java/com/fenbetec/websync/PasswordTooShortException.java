/*
 * Public WebSyncException subtype for a too-short password; only websync code can construct it.
 */
package com.fenbetec.websync;

public class PasswordTooShortException extends WebSyncException {
	private static final long serialVersionUID = 1L;
	
	PasswordTooShortException(String msg) {
		super(msg);
	}
}
