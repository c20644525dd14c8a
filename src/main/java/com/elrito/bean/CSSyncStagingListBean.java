/*
 * Describes one sync staging record: its ids, sync type and mode, source context, the full
 * contact, and long timestamps.
 */
package com.elrito.bean;

public class CSSyncStagingListBean {

	public String syncStagingId;

	public String syncType;

	public String syncMode;

	public String sourceContext;

	public String contactId;

	public CBContactBean contact;

	public String userId;

	public long createdOn;

	public long updatedOn;
}
