/*
 * Holds profile type, state and source contexts, with the birth date split into year, month and
 * day ints that start at zero.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBProfileBean implements Serializable {

	public String type;

	public String state;

	public int birthYear;

	public int birthMonth;

	public int birthDay;

	public ArrayList<String> sourceContexts = new ArrayList<String>();
}
