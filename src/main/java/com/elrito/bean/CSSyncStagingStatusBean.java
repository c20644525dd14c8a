/*
 * Pairs a sync staging id with a boxed success flag that can be null.
 */
package com.elrito.bean;

public class CSSyncStagingStatusBean {

	public String syncStagingId;

	public Boolean success;
}
