/*
 * Wraps a list of SignatureBean entries that starts empty.
 */
package com.elrito.bean;

import java.util.ArrayList;
import java.util.List;

public class SignatureListsBean {

	public List<SignatureBean> signatures = new ArrayList<SignatureBean>();
}
