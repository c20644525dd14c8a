/*
 * Unchecked WebSyncException subtype for an invalid folder id, constructed only within websync.
 */
package com.fenbetec.websync;

class InvalidFolderIdException extends WebSyncException {

	private static final long	serialVersionUID	= 1L;
	
	InvalidFolderIdException(String msg) { super(msg); }

}
