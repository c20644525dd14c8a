/*
 * Package-private unchecked base for the websync exceptions; IncorrectPasswordException extends
 * RuntimeException directly instead.
 */
package com.fenbetec.websync;

class WebSyncException extends RuntimeException {

	WebSyncException(String msg) {
		super(msg);
	}

}
