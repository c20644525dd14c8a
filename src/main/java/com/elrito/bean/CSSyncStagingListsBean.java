/*
 * Wraps a list of sync staging records that starts empty.
 */
package com.elrito.bean;

import java.util.ArrayList;
import java.util.List;

public class CSSyncStagingListsBean {

	public List<CSSyncStagingListBean> syncStagingList = new ArrayList<>();
}
