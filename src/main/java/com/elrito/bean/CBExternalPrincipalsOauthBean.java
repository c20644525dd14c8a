/*
 * Carries authResult and authUserId strings with a CBExternalPrincipal list that starts empty.
 */
package com.elrito.bean;

import java.util.ArrayList;
import java.util.List;

public class CBExternalPrincipalsOauthBean {

	public String authResult;

	public String authUserId;

	public List<CBExternalPrincipal> externalPrincipals = new ArrayList<CBExternalPrincipal>();
}
