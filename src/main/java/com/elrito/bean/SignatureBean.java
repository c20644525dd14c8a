/*
 * Holds one signature record: ids, context type, a full name with separate name parts, times kept
 * as strings, and lists of urls, jobs, emails, phones, addresses and social profiles. It reuses
 * the contact detail beans, so code that reads those entries also works on signature data.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class SignatureBean implements Serializable{

	public String fullName;

	public String createdOn;

	public String updatedOn;

	public String receivedDate;

	public String contextType;

	public String signatureId;

	public String externalPrincipalId;

	public String prefix;

	public String firstName;

	public String lastName;

	public String middleName;

	public String suffix;

	public String nickname;

	public ArrayList<CBUrlBean> urls = new ArrayList<CBUrlBean>();

	/**
	 * Unlike CBContactBean.jobs, each job here is wrapped in a JobValue that adds a type string,
	 * and the job itself sits in its value field.
	 */
	public ArrayList<JobValue> jobs = new ArrayList<JobValue>();

	public ArrayList<CBEmailBean> emails = new ArrayList<CBEmailBean>();

	public ArrayList<CBPhoneBean> phones = new ArrayList<CBPhoneBean>();

	public ArrayList<CBAddressBean> addresses = new ArrayList<CBAddressBean>();

	public ArrayList<CBSocialProfileBean> socialProfiles = new ArrayList<CBSocialProfileBean>();

	public static class JobValue implements Serializable{

		public String type;

		public CBContactJobBean value;
	}
}
