/*
 * Thrown by WebSyncRPCWrap when the service answers error code 2.
 */
package com.fenbetec.websync;

public class WebSyncUserExistsException extends WebSyncException {
	private static final long serialVersionUID = 1L;

	WebSyncUserExistsException(String msg) {
		super(msg);
	}
}
