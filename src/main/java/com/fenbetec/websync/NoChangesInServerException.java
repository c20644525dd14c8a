/*
 * Unchecked WebSyncException subtype signalling that the server has no changes.
 */
package com.fenbetec.websync;

class NoChangesInServerException extends WebSyncException {
	private static final long serialVersionUID = 1L;
	
	NoChangesInServerException(String msg) {
		super(msg);
	}
}
