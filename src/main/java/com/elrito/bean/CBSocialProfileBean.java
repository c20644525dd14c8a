/*
 * Holds one social profile entry with its type, starred and blocked flags, state and source
 * contexts, and a nested value with handle, profile id, profile type and url.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBSocialProfileBean implements Serializable {

	public String type;

	public boolean starred;

	public boolean isblocked;

	public String state;

	/**
	 * Created with the bean, so its fields can be read without a null check until something
	 * replaces it.
	 */
	public CBSocialProfileValueBean value = new CBSocialProfileValueBean();

	public ArrayList<String> sourceContexts = new ArrayList<String>();

	public static class CBSocialProfileValueBean implements Serializable {

		public String handle;

		public String profileId;

		public String profileType;

		public String url;
	}
}
