package com.elrito.bean;

import java.io.Serializable;

/**
 * One mailbox connected to the account (an external principal), as listed by the server.
 */
public class CBExternalPrincipal implements Serializable {

	public String externalPrincipalId;

	public String oAuthUserId;

	public String contextType;

	public String jobStatus;

	public int totalContacts;

	public boolean hasPendingDelete;
}
