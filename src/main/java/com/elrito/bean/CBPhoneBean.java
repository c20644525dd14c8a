/*
 * Holds one phone entry with its type, starred and blocked flags, state, value and source
 * contexts.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBPhoneBean implements Serializable{

	public String type;

	public boolean starred;

	public boolean isblocked;

	public String state;

	public String value;

	public ArrayList<String> sourceContexts = new ArrayList<String>();
}
