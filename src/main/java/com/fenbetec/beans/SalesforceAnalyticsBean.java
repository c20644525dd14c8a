package com.fenbetec.beans;

/**
 * One day's usage counts, sent to the managed package's analytics service as JSON.
 */
public class SalesforceAnalyticsBean {
	public long cardsScanned;
	public long cardsExported;
	public long signaturesFound;
	public long signaturesExported;
	public String scanedDate;
}
