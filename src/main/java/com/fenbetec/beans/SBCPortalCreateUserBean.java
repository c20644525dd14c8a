package com.fenbetec.beans;

/** The portal's answer to a new account: POST /users. */
public class SBCPortalCreateUserBean {
	public int id;
	public int totalCredit;
}
