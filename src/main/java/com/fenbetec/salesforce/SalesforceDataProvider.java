/*
 * Declares getters and setters for the access token, refresh token and instance URL that a
 * Salesforce client uses, plus a getter-only client id.
 */
package com.fenbetec.salesforce;

public interface SalesforceDataProvider
{
    public String getAccessToken();
    public String getRefreshToken();
    public String getInstanceUrl();
    public String getClientId();
    public void   setAccessToken(String accessToken);
    public void   setRefreshToken(String refreshToken);
    public void   setInstanceUrl(String instanceUrl);
}
