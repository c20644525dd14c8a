/*
 * Pairs a source context string with an external source id.
 */
package com.elrito.bean;

import java.io.Serializable;

public class CBExternalSourceBean implements Serializable {

	public String sourceContext;

	public String externalSourceId;
}
