/*
 * Pairs a job id with a list of staging statuses that starts empty.
 */
package com.elrito.bean;

import java.util.ArrayList;
import java.util.List;

public class CSSyncStagingStatusListBean {

	public String jobId;

	public List<CSSyncStagingStatusBean> syncStagingStatusList = new ArrayList<>();
}
