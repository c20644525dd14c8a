/*
 * Carries a single batch id string.
 */
package com.elrito.bean;

public class CSBatchBean {

	public String batchId;
}
