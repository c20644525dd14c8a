/*
 * Builds a username field, a sign-in button and a status line in code. Sign-in runs off the UI
 * thread in signIn: the authorize request is sent with that username, and its code goes to the
 * token request, both through request. The tokens, instance URL and user id from the answer are
 * written to SharePrefsDataProvider. When signIn throws, the exception's message appears in the
 * status line and the screen stays open. On success afterSignIn loads data with the stored access
 * token, and only then does the screen end with RESULT_OK.
 */
package com.fenbetec;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.ApplicationConstants;
import com.fenbetec.util.SBCLog;
import com.sforce.android.soap.partner.Salesforce;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Signs the user in to Salesforce with OAuth (authorization code): the user names the account,
 * the authorize step gives a code, the token step turns it into the access and refresh tokens and
 * the instance URL, which are stored. Then the user's details, the fields, campaigns and settings
 * are loaded. Ends with RESULT_OK once signed in; back ends it with RESULT_CANCELED.
 */
public class SalesforceLoginActivity extends ParentActionBarActivity {

	/**
	 * Appended to the sign-in host. Both OAuth steps must send the same redirect URI.
	 */
	private static final String REDIRECT_PATH = "/services/oauth2/success";

	private EditText username;
	private TextView message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeActionBar(true);
		setActionTitle(getString(R.string.pref_sf_login_title));
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = CommonUtils.convertDpToPixels(16, this);
		layout.setPadding(padding, padding, padding, padding);
		username = new EditText(this);
		username.setHint("Username");
		username.setSingleLine();
		username.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		layout.addView(username);
		Button login = new Button(this);
		login.setText(R.string.pref_sf_login_title);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login(username.getText().toString().trim());
			}
		});
		layout.addView(login);
		message = new TextView(this);
		layout.addView(message);
		setContentView(layout);
	}

	/** The sign-in host: the custom domain when one is set, else the login server (test.salesforce.com for a sandbox). */
	private String loginUrl() {
		// A custom domain ending in a slash loses that slash, so appending REDIRECT_PATH does not
		// give a double slash. Without a custom domain, a system property can replace the default
		// host.
		SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
		String customDomain = prefs.getString("sf_custom_domain", null);
		if (!CommonUtils.isEmpty(customDomain))
			return customDomain.endsWith("/") ? customDomain.substring(0, customDomain.length() - 1) : customDomain;
		return System.getProperty("bizcard.salesforce.login.url",
				prefs.getBoolean("sf_sandbox", false) ? "https://test.salesforce.com" : "https://login.salesforce.com");
	}

	void login(final String user) {
		// An empty username stops here, before any network request.
		if (user.length() == 0) {
			message.setText("Enter your Salesforce username.");
			return;
		}
		message.setText("Signing in...");
		// doInBackground returns null on success or the error message on failure. onPostExecute
		// runs on the UI thread, so the status text, afterSignIn and finish all run there.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					signIn(user);
					return null;
				} catch (Exception e) {
					SBCLog.e("Salesforce sign-in failed", e);
					return e.getMessage();
				}
			}

			@Override
			protected void onPostExecute(String error) {
				if (error != null) {
					message.setText("Sign-in failed: " + error);
					return;
				}
				afterSignIn();
				setResult(RESULT_OK);
				finish();
			}
		}.execute();
	}

	private void signIn(String user) throws Exception {
		SharePrefsDataProvider dataProvider = SharePrefsDataProvider.getInstance();
		String login = loginUrl();
		String redirect = login + REDIRECT_PATH;
		// The authorize answer must be JSON with a "code" field. That code is then exchanged, with
		// the same client id and redirect URI, in the token POST.
		JSONObject authorization = request(login + "/services/oauth2/authorize?response_type=code&client_id=" + encode(dataProvider.getClientId())
				+ "&redirect_uri=" + encode(redirect) + "&login_hint=" + encode(user), null);
		JSONObject token = request(login + "/services/oauth2/token", "grant_type=authorization_code&code=" + encode(authorization.getString("code"))
				+ "&client_id=" + encode(dataProvider.getClientId()) + "&redirect_uri=" + encode(redirect));
		String id = token.getString("id");
		dataProvider.setRefreshToken(token.getString("refresh_token"));
		dataProvider.setAccessToken(token.getString("access_token"));
		dataProvider.setInstanceUrl(token.getString("instance_url"));
		// The user id is the text after the last slash of the identity URL in "id".
		dataProvider.setUserId(id.substring(id.lastIndexOf('/') + 1));
		// an enterprise user is one the managed package keeps settings for
		ApplicationConstants.isloginWithNonEnterpriseUser = true;
		try {
			new SalesForceManager(dataProvider).shouldDownloadSfSettings();
		} catch (Exception e) {
			SBCLog.e("Checking the Salesforce settings failed", e);
		}
		dataProvider.setLoginWithNonEnterpriseUser(ApplicationConstants.isloginWithNonEnterpriseUser);
	}

	/** GET (no form) or form POST; an OAuth error answer ({error, error_description}) throws. */
	private static JSONObject request(String url, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (form != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			// A status below 400 reads the response body and anything else reads the error stream.
			// Both are parsed as JSON, so an answer that is not JSON throws, and that message
			// becomes the one shown in the UI.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			in.close();
			JSONObject answer = new JSONObject(body.toString("UTF-8"));
			// The error description is preferred, falling back to the error code. This becomes the
			// text after "Sign-in failed:".
			if (answer.has("error"))
				throw new SalesForceLoginError(answer.optString("error_description", answer.getString("error")));
			return answer;
		} finally {
			// The connection is disconnected in finally, so this also happens when reading or
			// parsing throws.
			connection.disconnect();
		}
	}

	private static String encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** Loads what the exports use: the user's details, licence, fields, campaigns and, after them, the settings. */
	private void afterSignIn() {
		SharePrefsDataProvider dataProvider = SharePrefsDataProvider.getInstance();
		dataProvider.setLoginWithSalesForce();
		Salesforce.init(getApplicationContext());
		Salesforce.updateOAuthAccessToken(dataProvider.getAccessToken());
		SalesForceManager manager = new SalesForceManager(dataProvider);
		manager.lookupUserEmail(dataProvider.getLastUserId());
		manager.lookupUserBCCEmail(dataProvider.getLastUserId());
		manager.lookupUserOrganization();
		manager.loadTaskSettingsDetails();
		manager.updateManagedPackageLicense(this);
		manager.resetFields(SalesForceManager.ExportType.LEAD);
		manager.resetFields(SalesForceManager.ExportType.CONTACT);
		manager.resetSfFieldsForAccounts();
		manager.resetCampaigns();
		SalesforceRefreshAlarmManager.getInstance().start(getApplicationContext());
	}

	/**
	 * A checked exception whose message is the OAuth error text.
	 */
	private static class SalesForceLoginError extends Exception {
		SalesForceLoginError(String message) {
			super(message);
		}
	}
}
