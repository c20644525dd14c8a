/*
 * Wraps a list of CBExternalPrincipal entries that starts empty.
 */
package com.elrito.bean;

import java.util.ArrayList;
import java.util.List;

public class CBExternalPrincipalBean {

	public List<CBExternalPrincipal> externalPrincipals = new ArrayList<CBExternalPrincipal>();
}
