/*
 * Wraps a list of staging delete statuses that starts empty.
 */
package com.elrito.bean;

import java.util.ArrayList;
import java.util.List;

public class CSSyncStagingDeleteStatusListBean {

	public List<CSSyncStagingDeleteStatusBean> syncStagingStatusList = new ArrayList<>();

}
