/*
 * Serves as the element type of CBContactBean.externalSourceInfoList and holds three plain
 * strings.
 */
package com.elrito.bean;

import java.io.Serializable;

/**
 * Like CBExternalSourceBean but with clientSourceMeta.
 */
public class CBExternalSourceInfoBean implements Serializable {

	public String externalSourceId;

	public String sourceContext;

	public String clientSourceMeta;
}
