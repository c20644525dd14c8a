/*
 * Unchecked WebSyncException subtype for an invalid card id, constructed only within websync.
 */
package com.fenbetec.websync;

class InvalidCardIdException extends WebSyncException {
	private static final long	serialVersionUID	= 1L;
	
	InvalidCardIdException(String msg) {
		super(msg);
	}
	
}
