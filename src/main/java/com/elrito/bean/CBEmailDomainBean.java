/*
 * Carries an email domain's mxType string and an isIsp flag.
 */
package com.elrito.bean;

import java.io.Serializable;

public class CBEmailDomainBean implements Serializable {

	public String mxType;

	public boolean isIsp;
}
