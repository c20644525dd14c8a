/*
 * Unchecked exception for a wrong password; WebSyncManager catches it to report BAD_PASSWORD.
 */
package com.fenbetec.websync;

class IncorrectPasswordException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	IncorrectPasswordException(String msg) {
		super(msg);
	}
}
