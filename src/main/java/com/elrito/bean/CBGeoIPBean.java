/*
 * Carries one flag, usIpAddress, and nothing else.
 */
package com.elrito.bean;

import java.io.Serializable;

public class CBGeoIPBean implements Serializable {

	public boolean usIpAddress;
}
