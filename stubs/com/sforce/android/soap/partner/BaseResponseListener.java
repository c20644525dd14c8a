/*
 * Stand-in for the Force.com Android toolkit's BaseResponseListener (the toolkit is not served): the
 * base class the app's Salesforce call listeners extend.
 */
package com.sforce.android.soap.partner;

public abstract class BaseResponseListener implements Salesforce.ResponseListener {
}
