/*
 * Holds one postal address entry with type, starred, blocked and state values, source contexts,
 * and a nested value carrying the address parts and optional coordinates.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBAddressBean implements Serializable {

	public String type;

	public boolean starred;

	public boolean isblocked;

	public String state;

	/**
	 * Created with the bean, so CBContactBean.getCity and getState can read its fields without a
	 * null check.
	 */
	public CBAddressValueBean value = new CBAddressValueBean();

	public ArrayList<String> sourceContexts = new ArrayList<String>();

	public static class CBAddressValueBean implements Serializable {

		public String address1;

		public String address2;

		public String city;

		public String stateOrProvince;

		public String postalCode;

		public String countryName;

		public CBGeoDataBean geoData;
	}

	public static class CBGeoDataBean implements Serializable {

		public float lon;

		public float lat;
	}
}
