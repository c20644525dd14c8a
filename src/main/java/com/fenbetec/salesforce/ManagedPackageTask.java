/*
 * Checks in the background whether the signed-in Salesforce org reports the managed package as
 * licensed. It builds a SalesForceManager over the shared preferences provider and asks it for the
 * license node. A match sends an authorization analytics event with status 1 and the user's email,
 * org id and org name. A mismatch only sets the super property to 0, and any exception sends the
 * event with status 0.
 */
package com.fenbetec.salesforce;

import android.os.AsyncTask;

import com.fenbetec.util.SBCAnalytics;
import com.fenbetec.util.SBCLog;

import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

class ManagedPackageTask extends AsyncTask<Void, Integer, Boolean> {

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            SalesForceManager dataHandler = new SalesForceManager(SharePrefsDataProvider.getInstance());
            final JsonNode n = dataHandler.getIsLicensed();
            // A missing node returns null, not false, and records no analytics, so callers can
            // tell "unknown" apart from "not licensed".
            if (n == null) {
                return null;
            } else if (n.toString().equalsIgnoreCase("\"t\"")) {
                sendAuthorizationEvent(1);
                return true;
            } else {
                SBCAnalytics.getInstance().setSuperProperties(0);
                return false;
            }
        } catch (Exception ex) {
            sendAuthorizationEvent(0);
            SBCLog.e("Exception while checking license for managed package", ex);
            return null;
        }
    }

    private void sendAuthorizationEvent(int status) {
        SBCAnalytics.getInstance().setSuperProperties(status);

        JSONObject json = new JSONObject();
        try {
            json.put("salesforce email", SharePrefsDataProvider.getInstance().getUserEmail());
            json.put("salesforce org id,", SharePrefsDataProvider.getInstance().getUserOrgId());
            json.put("salesforce org name", SharePrefsDataProvider.getInstance().getUserOrgName());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        SBCAnalytics.getInstance().addMixpanelWithParam("salesforce authorization", json);

    }

}
