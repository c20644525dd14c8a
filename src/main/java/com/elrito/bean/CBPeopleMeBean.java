/*
 * Holds a list of Email entries, each with one value; the list is null until assigned.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.List;

public class CBPeopleMeBean implements Serializable {

	public List<Email> emails = null;

	public class Email {

		public String value;

	}

}
