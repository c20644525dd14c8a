package com.fenbetec.beans;

/** The portal's answer to a sign-in: POST /users/login. */
public class SBCPortalLoginBean {
	public String userEmail;
	public int userId;
	public int totalCredit;
}
