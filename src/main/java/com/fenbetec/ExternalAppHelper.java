package com.fenbetec;

/**
 * State of a scan started by another app (Salesforce1 opens the app with a callback URL and maybe
 * an account id): where to go back, the account to attach the card to, and how many cards were
 * made for it.
 */
public class ExternalAppHelper {
	private static ExternalAppHelper instance;

	private String callbackUrl;
	private String friendlyName;
	private String salesforceAccount;
	private boolean hasCard;
	private int allStatus;

	public static synchronized ExternalAppHelper getInstance() {
		if (instance == null) instance = new ExternalAppHelper();
		return instance;
	}

	public String getCallbackUrl() { return callbackUrl; }
	public void setCallbackUrl(String callbackUrl) { this.callbackUrl = callbackUrl; }
	public void setFriendlyName(String friendlyName) { this.friendlyName = friendlyName; }
	public String getSalesforceAccount() { return salesforceAccount; }
	public void setSalesforceAccount(String salesforceAccount) { this.salesforceAccount = salesforceAccount; }
	public void setHasCard(boolean hasCard) { this.hasCard = hasCard; }
	public int getAllStatus() { return allStatus; }
	public void incAllStatus() { allStatus++; }

	/** Home closes itself once a card was made for the calling app, which is then shown again. */
	public boolean shouldQuitHome() {
		return callbackUrl != null && hasCard;
	}
}
