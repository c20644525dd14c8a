/*
 * Holds one note entry; CBContactBean.getNotes joins the value fields of its notes with newlines.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBNoteBean implements Serializable {

	public String type;

	public boolean starred;

	public boolean isblocked;

	public String state;

	public String value;

	public ArrayList<String> sourceContexts = new ArrayList<String>();
}
