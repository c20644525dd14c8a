/*
 * Pairs a job id with a list of per-record staging delete statuses that starts empty.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CSContactResponseBean implements Serializable {

	public String jobId;

	public List<CSSyncStagingDeleteStatusBean> syncStagingStatusList = new ArrayList<>();
}
