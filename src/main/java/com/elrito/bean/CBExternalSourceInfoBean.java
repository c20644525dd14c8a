package com.elrito.bean;

/**
 * Like CBExternalSourceBean but with clientSourceMeta, and not Serializable.
 */
public class CBExternalSourceInfoBean {

	public String externalSourceId;

	public String sourceContext;

	public String clientSourceMeta;
}
