package com.fenbetec.beans;

import java.io.Serializable;

/**
 * A campaign offered on the export's campaign screen.
 */
public class CampaignBean implements Serializable {
	public String campaignId;
	public String name;
	public String question;
	public boolean enabled;
	public boolean autoAssign;
}
