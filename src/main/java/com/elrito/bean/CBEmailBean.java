/*
 * Holds one email address entry with its type, starred and blocked flags, state and source
 * contexts.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBEmailBean implements Serializable {

	public String type;

	public boolean starred;

	public boolean isblocked;

	public String state;

	public String value;

	public ArrayList<String> sourceContexts = new ArrayList<String>();
}
