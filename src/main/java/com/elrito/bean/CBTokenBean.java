/*
 * Carries a token value with its created and expiry times kept as strings.
 */
package com.elrito.bean;

import java.io.Serializable;

public class CBTokenBean implements Serializable {

	public String value;

	public String createdOn;

	public String expiresOn;
}
