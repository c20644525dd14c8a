/*
 * Plain data for one card: the contact's name parts, job title, organization and state, email with
 * its state, and phone, all as public fields.
 */
package com.elrito.bean;

/**
 * What one card of the captured-signature list shows.
 */
public class CSContactListBean {

	public int contactId;

	public int position;

	public String prefix;

	public String firstName;

	public String middleName;

	public String lastName;

	public String suffix;

	public String jobTitle;

	public String jobOrganization;

	public String jobState;

	public String email;

	public String emailState;

	public String phone;
}
