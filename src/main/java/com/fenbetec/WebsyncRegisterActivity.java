/*
 * Lets the user create or sign in to a WebSync account with an email and password. Each button
 * checks connectivity, then requires an email matching the shared pattern and a password of at
 * least 7 characters before a Volley request is sent through SBCPortalRequests. On success the
 * email, encrypted password and user id are stored under WebSyncManagementActivity's keys, cards
 * are fetched, transcription credits are set, and the card given as "card_ID" gets transcription
 * status 1; the activity finishes with RESULT_OK after the user confirms. LoginAsyncTask is a
 * second path that logs in or registers through WebSyncManager on a background thread. The terms
 * text is turned into two links.
 */
package com.fenbetec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elrito.util.CBCryptoUtils;
import com.elrito.util.CBFont;
import com.fenbelix.imageProcessor.Patterns;
import com.fenbetec.beans.SBCPortalCreateUserBean;
import com.fenbetec.beans.SBCPortalLoginBean;
import com.fenbetec.request.SBCPortalRequests;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.SBCAnalytics;
import com.fenbetec.websync.WebSyncManager;
import com.ui.DialogListener;
import com.ui.SBCDialogFactory;
import com.utility.Utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebsyncRegisterActivity extends ParentActionBarActivity {

	public static final String FORCE_ONE_YEAR = "forceOneYear";

    /**
     * Progress dialog for the request in flight; each success and error callback dismisses it, and
     * so does LoginAsyncTask.onPostExecute.
     */
    ProgressDialog mProgressDialog;
	/**
	 * Card whose manual-transcription status becomes 1 after a successful login or registration; 0
	 * when the intent has no "card_ID".
	 */
	long cardId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.websync_register);
		initializeActionBar(true);
		setActionTitle("");
		setIcon();
		
		cardId = getIntent().getLongExtra("card_ID", 0);
		
		// On Sony tablets textView4 is hidden and textView6 shown instead; the link spans below
		// are still applied to textView4.
		if(PartnerUtils.isSonyTablet()){
			findViewById(R.id.textView4).setVisibility(View.GONE);
			findViewById(R.id.textView6).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.register).setOnClickListener (
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The network check comes before validation, so when offline only the
						// dialog appears and no request is sent.
						if (CommonUtils.isNetworkOnline(ScanBizCardApplication.getInstance())) {
							onRegisterClicked();
						} else {
							showNoInternetDialog();
						}
					}
				}
				);
		
		findViewById(R.id.login).setOnClickListener (
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (CommonUtils.isNetworkOnline(ScanBizCardApplication.getInstance())) {
							onLoginClicked();
						} else {
							showNoInternetDialog();
						}
					}
				}
				);
		findViewById(R.id.recover_password).setOnClickListener (
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SBCAnalytics.getInstance().addMixpanelEvent("forgot password pressed");
						Intent intent = new Intent(WebsyncRegisterActivity.this, WebSyncForgotPassword.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});

		// Debug builds prefill both fields with test values.
		if (VersionUtils.debug()) {
			((EditText) findViewById(R.id.email)).setText("tester@mail.example");
			((EditText) findViewById(R.id.password)).setText("PASSWORD_PLACEHOLDER");
		}
		
		TextView textView = (TextView)findViewById(R.id.textView4);
		String str = textView.getText().toString().trim();
		// Link ranges are found from the text itself: from "Terms" to the end of the last "Use"
		// (+3 is its length), and from "Privacy" to the end of the last "Policy" (+6). In "Agree
		// to Terms of Use and Privacy Policy", Terms is at 9 and Use at 18, so the span is 9 to
		// 21. Each word must be present, because a -1 index makes setSpan throw.
		int idx1 = str.indexOf("Terms");
		int idx2 = str.lastIndexOf("Use");
		int idx3 = str.indexOf("Privacy");
		int idx4 = str.lastIndexOf("Policy");

		// LinkMovementMethod is what passes taps on to the ClickableSpans.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// BufferType.SPANNABLE makes getText() return a Spannable, which the cast on the next line
		// relies on.
		textView.setText(str, TextView.BufferType.SPANNABLE);

		Spannable mySpannable = (Spannable)textView.getText();
		// Both links open the same screen and differ only in the "action" extra: "terms" or
		// "privacy".
		ClickableSpan myClickableSpan = new ClickableSpan() {

			@Override
			public void onClick(View widget) {				
				Intent intent = new Intent(WebsyncRegisterActivity.this, TermsAndPrivacyPolicyScreen.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("action", "terms");
				startActivity(intent);
			}
		};
		ClickableSpan myClickableSpan1 = new ClickableSpan() {

			@Override
			public void onClick(View widget) {				
				Intent intent = new Intent(WebsyncRegisterActivity.this, TermsAndPrivacyPolicyScreen.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("action", "privacy");
				startActivity(intent);
			}
		};

		mySpannable.setSpan(myClickableSpan, idx1, idx2 + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mySpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.actionbar_color)), idx1, idx2 + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mySpannable.setSpan(myClickableSpan1, idx3, idx4 + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mySpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.actionbar_color)), idx3, idx4 + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		((EditText)findViewById(R.id.email)).setFilters(new InputFilter[]{CommonUtils.getFilterSmileys()});
	}

	/**
	 * The dialog is not cancelable, so only the OK button closes it.
	 */
	private void showNoInternetDialog(){

		new AlertDialog.Builder(WebsyncRegisterActivity.this)
		.setPositiveButton(CBFont.getMuseo700Font(R.string.ok),  new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}
		})
		.setTitle(CBFont.getMuseo700Font(R.string.network_error))
		.setMessage(CBFont.getMuseo300Font(R.string.no_internet))
		.setCancelable(false)
		.create()
		.show();
	}
	
	/**
	 * The email is checked first, then the password length; the progress dialog appears and the
	 * request is sent only when both pass. find() accepts a match anywhere in the text unless the
	 * pattern itself is anchored.
	 */
	void onRegisterClicked () {
		final String email = ((TextView)findViewById(R.id.email)).getText().toString().trim();
		final String password = ((TextView)findViewById(R.id.password)).getText().toString().trim();
		Pattern emailPattern = Pattern.compile(Patterns.INSTANCE.getEMAIL_PATTERNS(),
				 Pattern.CASE_INSENSITIVE);
		 
		 Matcher matcher = emailPattern.matcher(email);
		if(!matcher.find())  
		{  
			SBCDialogFactory.INSTANCE.showAlertDialog(this, getResources().getString(R.string.please_enter_correct_email),null);
		}
		else if(password.length() < 7){
			SBCDialogFactory.INSTANCE.showAlertDialog(this, getResources().getString(R.string.please_enter_password),null);
		}else {
			// Kept in the field so the asynchronous callbacks can dismiss it.
			mProgressDialog = ProgressDialog.show(this, getString(R.string.registering), getString(R.string.please_wait));
			SBCPortalRequests.postCreateUser(email, password, 
					new Response.Listener<SBCPortalCreateUserBean>() {
				@Override
				public void onResponse(SBCPortalCreateUserBean response) {
					DialogUtils.dismissProgressDialog(mProgressDialog);
					
					SBCAnalytics.getInstance().addMixpanelEvent("signup successfull");
					
					Utility.INSTANCE.fetchCards();
					
					SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
					editor.putString(WebSyncManagementActivity.WEBSYNC_EMAIL, email);
					// The password is stored only in encrypted form. apply() writes in the
					// background, unlike the commit() calls elsewhere.
					editor.putString(WebSyncManagementActivity.WEBSYNC_PASSWORD, CBCryptoUtils.encrypt(password));
					editor.putInt(WebSyncManagementActivity.WEBSYNC_USER_ID, response.id);
					editor.apply();
					SharePrefsDataProvider.getInstance().setHideForceResetMTDialog();
					// Credits come from the server's totalCredit in the response.
					ManualTranscriptionManager.getInstance().setCredits(response.totalCredit);
					BizCard.instance(cardId).setManualTranscriptionStatus(1);

					SBCDialogFactory.INSTANCE.showAlertDialog(WebsyncRegisterActivity.this, getString(R.string.msg_websync_account_creation_success), new DialogListener() {

						@Override
						public void ok() {
							setResult(RESULT_OK);
							finish();
						}

						@Override
						public void cancel() {
						}
					});
				}
			}, 
			new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					DialogUtils.dismissProgressDialog(mProgressDialog);
					// Status 409 means the email already has an account. Any other failure,
					// including errors with no network response such as timeouts, gets the generic
					// message.
					if(error.networkResponse != null && error.networkResponse.statusCode == 409){
						SBCDialogFactory.INSTANCE.showAlertDialog(WebsyncRegisterActivity.this, "Registration Failed. There is already an account with that e-mail address.",null);	
					} else {
						SBCDialogFactory.INSTANCE.showAlertDialog(WebsyncRegisterActivity.this, "Registration Failed. Please try again later.",null);
					}
				}
			});				
		}
	}
	
	/**
	 * Uses the same validation as registration. On success it stores the email returned by the
	 * server (response.userEmail) instead of the typed one, and also records the login time under
	 * "app_install_time_new".
	 */
	void onLoginClicked () {
		final String email = ((TextView) findViewById(R.id.email)).getText().toString().trim();
		final String password = ((TextView) findViewById(R.id.password)).getText().toString().trim();
		Pattern emailPattern = Pattern.compile(Patterns.INSTANCE.getEMAIL_PATTERNS(),
				Pattern.CASE_INSENSITIVE);

		Matcher matcher = emailPattern.matcher(email);
		if (!matcher.find()) {
			SBCDialogFactory.INSTANCE.showAlertDialog(this, getResources().getString(R.string.please_enter_correct_email),null);
		} else if (password.length() < 7) {
			SBCDialogFactory.INSTANCE.showAlertDialog(this, getResources().getString(R.string.please_enter_password),null);
		} else {
			mProgressDialog = ProgressDialog.show(this, getString(R.string.logging_in), getString(R.string.please_wait));
			SBCPortalRequests.getUsersLogin(email, password, new Response.Listener<SBCPortalLoginBean>() {

				@Override
				public void onResponse(SBCPortalLoginBean response) {
					DialogUtils.dismissProgressDialog(mProgressDialog);
					
					Utility.INSTANCE.fetchCards();
					SBCAnalytics.getInstance().addMixpanelEvent("signin success");
					SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
					editor.putString(WebSyncManagementActivity.WEBSYNC_EMAIL, response.userEmail);
					editor.putString(WebSyncManagementActivity.WEBSYNC_PASSWORD, CBCryptoUtils.encrypt(password));
					editor.putInt(WebSyncManagementActivity.WEBSYNC_USER_ID, response.userId);
					editor.putLong("app_install_time_new", System.currentTimeMillis());
					editor.apply();
					
					ManualTranscriptionManager.getInstance().setCredits(response.totalCredit);
					BizCard.instance(cardId).setManualTranscriptionStatus(1);
					
					SBCDialogFactory.INSTANCE.showAlertDialog(WebsyncRegisterActivity.this, getString(R.string.msg_websync_account_login_success), new DialogListener() {

						@Override
						public void ok() {
							setResult(RESULT_OK);
							finish();
						}

						@Override
						public void cancel() {
						}
					});
				}
			},
			new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					DialogUtils.dismissProgressDialog(mProgressDialog);
					// Status 401 is taken as wrong credentials; every other error gets the generic
					// message.
					if(error.networkResponse != null && error.networkResponse.statusCode == 401){
						SBCDialogFactory.INSTANCE.showAlertDialog(WebsyncRegisterActivity.this, "Login Failed. Please check again credentials.",null);	
					} else {
						SBCDialogFactory.INSTANCE.showAlertDialog(WebsyncRegisterActivity.this, "Login Failed. Please try again later.",null);
					}
				}
			});
		}
	}


	/**
	 * Passed as LoginAsyncTask's first execute parameter to choose login or registration.
	 */
	enum WhatToDo {
		REGISTER,
		LOGIN
	}

	/**
	 * Does its WebSyncManager work synchronously and lets exceptions propagate, so it runs from
	 * LoginAsyncTask.doInBackground. The order is: create the account, unpause if paused, save
	 * credentials, then start work().
	 */
	public void registerToWebSync(String email, String password) throws Exception {

		WebSyncManager mgr = WebSyncManager.getInstance();
		mgr.initWebSyncLogicNewUser(email, password);

		if (mgr.isPaused()) {
			mgr.unpause();
		}	

		writeUserAndPass(email, password);
		mgr.work();
	}

	/**
	 * Same sequence as registration, but it also sets webSyncLogoutStatus to true and commits the
	 * login time before unpausing.
	 */
	public void loginToWebSync(String email, String password) throws Exception {

		WebSyncManager mgr = WebSyncManager.getInstance();
		mgr.initWebSyncLogic(email, password);
		ScanBizCardApplication.webSyncLogoutStatus=true;
		SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
		editor.putLong("app_install_time_new",System.currentTimeMillis());
		editor.commit();
		
		if (mgr.isPaused()) {
			mgr.unpause();
		}

		writeUserAndPass(email, password);
		mgr.work();
	}

	/**
	 * commit() blocks until the values are written; its callers run on LoginAsyncTask's background
	 * thread.
	 */
	private void writeUserAndPass(String email, String password) {
		final SharedPreferences.Editor spe = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
		spe.putString(WebSyncManagementActivity.WEBSYNC_EMAIL, email);
		spe.putString(WebSyncManagementActivity.WEBSYNC_PASSWORD, CBCryptoUtils.encrypt(password));
		spe.commit();
	}

	/**
	 * Runs login or registration off the UI thread and returns any exception instead of throwing
	 * it, so onPostExecute on the UI thread can show its message. The chosen action is kept in a
	 * field for onPostExecute.
	 */
	class LoginAsyncTask extends AsyncTask<WhatToDo, Integer, Exception> {

		private String email;
		private String password;
		private WhatToDo action = null;

		LoginAsyncTask(String email, String password) {
			this.email = email;
			this.password = password;
		}

		@Override
		protected Exception doInBackground(WhatToDo... params) {
			try {
				// Only the first parameter is read; any value other than LOGIN leads to
				// registration.
				action = params[0];

				if (action == WhatToDo.LOGIN) {
					loginToWebSync(email, password);
				} else {
					// REGISTER
					registerToWebSync(email, password);
				}
				
				return null;
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);
			
			DialogUtils.dismissProgressDialog(mProgressDialog);
			if (result == null) {
				
				WebSyncManager.getInstance().getStatusMgr().fireStatusUpdate(getString(R.string.logged_in));
				WebSyncManager.getInstance().expired = false;
				
				// The email is saved as appboy_userid only when none is stored yet, so an existing
				// id is kept.
				if(CommonUtils.isEmpty(ScanBizCardApplication.getInstance().getSharedPreferences().getString("appboy_userid", null))) {
					ScanBizCardApplication.getInstance().getSharedPreferences().edit().putString("appboy_userid", email).commit();
				}				
				if (action == WhatToDo.REGISTER) {
					// This path grants a fixed 2 credits, while the Volley registration uses the
					// server's totalCredit.
					ManualTranscriptionManager.getInstance().setCredits(2);
					BizCard.instance(cardId).setManualTranscriptionStatus(1);
					displayDialog(getString(R.string.msg_websync_account_creation_success), "Success!", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_OK);
							finish();
						}
					});
				} else {
					BizCard.instance(cardId).setManualTranscriptionStatus(1);
					setResult(RESULT_OK);
					finish();
				}	
							
			} else {
				// The exception's message becomes the dialog text and may be null.
				String msg = result.getMessage();
				displayDialog(msg, "Error!", null);
			}
		}
	};

	/**
	 * Builds a non-cancelable dialog and shows it only while isActivityExists() is true. A null
	 * listener makes OK simply close it, and a null title leaves it untitled.
	 */
	private void displayDialog(String message, String title, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(WebsyncRegisterActivity.this);
		builder
		.setMessage(message)
		.setPositiveButton(R.string.ok, listener);
		if (title != null) {
			builder.setTitle(title);
		}
		
		final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setOwnerActivity(WebsyncRegisterActivity.this);
		if(isActivityExists()){
			dialog.show();
		}
	}
	
	/**
	 * Home finishes the activity, but every item, home included, is still passed on to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		}
		return super.onOptionsItemSelected(item);
	}

}
