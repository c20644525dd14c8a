/*
 * Records a typed field value and its source contexts; CBContactBean keeps these in its
 * ignoredFields list.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBIgnoredFieldBean implements Serializable {

	public String type;

	public String value;

	public ArrayList<String> sourceContexts = new ArrayList<String>();
}
