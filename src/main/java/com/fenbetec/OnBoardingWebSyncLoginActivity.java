/*
 * Runs the WebSync sign-in and sign-up screen: the two buttons read and trim the email and
 * password, reject empty values with a dialog, then show a progress dialog and start a
 * LoginAsyncTask. On a background thread the task calls loginToWebSync or registerToWebSync; each
 * sets up the WebSyncManager singleton, saves the email and encrypted password to shared
 * preferences, and starts sync work. Back on the UI thread, onPostExecute dismisses the progress
 * dialog kept in mProgressDialog. On success it marks the intro as shown and closes the screen; on
 * failure it shows the exception message. The terms text also gets two tappable links that open
 * TermsAndPrivacyPolicyScreen.
 */
package com.fenbetec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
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

import com.elrito.util.CBCryptoUtils;
import com.fenbetec.util.SBCAnalytics;
import com.fenbetec.websync.PasswordTooShortException;
import com.fenbetec.websync.WebSyncManager;
import com.fenbetec.websync.WebSyncUserExistsException;

public class OnBoardingWebSyncLoginActivity extends ParentActionBarActivity {

	/**
	 * Tells LoginAsyncTask which WebSync call to make; only the first value passed to execute is
	 * read.
	 */
	enum WhatToDo{ REGISTER, LOGIN }

	/** Progress dialog for registering/logging in. */
	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initializeActionBar(true);
		setActionTitle("WebSync");
		
		setContentView(R.layout.onboarding_web_sync_login);

		findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRegisterClicked();
			}
		});

		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onLoginClicked();
			}
		});
		
		findViewById(R.id.lblForgotPass).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(OnBoardingWebSyncLoginActivity.this, WebSyncForgotPassword.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
		
		TextView textView = (TextView)findViewById(R.id.textTermsAndCondition);
		String myString = textView.getText().toString().trim();
		
		// The layout text must contain all four words, because the indexes feed setSpan directly.
		// lastIndexOf finds the final "Use" and "Policy" even if those words also appear earlier.
		final int termsStart = myString.indexOf("Terms");
		final int termsEnd = myString.lastIndexOf("Use");
		final int privacyStart = myString.indexOf("Privacy");
		final int privacyEnd = myString.lastIndexOf("Policy");
		
		// Without LinkMovementMethod the ClickableSpans below would never receive taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// SPANNABLE makes getText return a Spannable, which the cast on the next line needs.
		textView.setText(myString, TextView.BufferType.SPANNABLE);
		Spannable mySpannable = (Spannable)textView.getText();
		
		ClickableSpan myClickableSpan = new ClickableSpan() {
			public void onClick(View widget) {
				
			   Intent i = new Intent(OnBoardingWebSyncLoginActivity.this, TermsAndPrivacyPolicyScreen.class);
               i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               i.putExtra("action", "terms");
               startActivity(i);
			}   
			};
			
		ClickableSpan myClickableSpan2 = new ClickableSpan() {
			  @Override    	  
			   public void onClick(View widget) {
			    	  Intent i = new Intent(OnBoardingWebSyncLoginActivity.this, TermsAndPrivacyPolicyScreen.class);
			          i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			          i.putExtra("action", "privacy");
			          startActivity(i);	
			      }    
		};
			    
		
		// The end offsets add each last word's length: +3 for "Use" and +6 for "Policy". For
		// "Terms of Use", the span therefore runs from the T up to just after the e. Each range
		// gets both a click span and a colour span.
		mySpannable.setSpan(myClickableSpan, termsStart, termsEnd + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
 		mySpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.actionbar_color)), termsStart, termsEnd + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
 	
 		mySpannable.setSpan(myClickableSpan2, privacyStart, privacyEnd + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
 		mySpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.actionbar_color)), privacyStart, privacyEnd + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
 		

        EditText textBox = (EditText)findViewById(R.id.email);
        Typeface regularRobot = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        textBox.setTypeface(regularRobot);
        // Only the email field gets the CommonUtils input filter; the password field only gets the
        // font.
        textBox.setFilters(new InputFilter[]{CommonUtils.getFilterSmileys()});
        
        EditText textBox1 = (EditText)findViewById(R.id.password);
        textBox1.setTypeface(regularRobot);
		
	}

	/**
	 * Logs in to the WebSync service with the given credentials, stores them and
	 * starts the sync work.
	 * @param email The email that the user logged in with.
	 * @param pass The password that the user logged in with.
	 */
	private void loginToWebSync(String email, String pass) throws Exception {
		WebSyncManager wsm = WebSyncManager.getInstance();

		// If this throws, writeUserAndPass and work() are skipped, so a failed login leaves the
		// stored credentials unchanged. The exception reaches doInBackground, which hands it to
		// onPostExecute.
		wsm.initWebSyncLogic(email, pass);

		writeUserAndPass(email, pass);
		wsm.work();
	}

	/**
	 * Registers a new user at the WebSync service, stores the credentials and
	 * starts the sync work.
	 * @param email The email that the user registered with.
	 * @param pass The password that the user registered with.
	 */
	public void registerToWebSync(String email, String pass) throws Exception {
		WebSyncManager wsm = WebSyncManager.getInstance();

		wsm.initWebSyncLogicNewUser(email, pass);
		
		ScanBizCardApplication.webSyncLogoutStatus=true;
		
		SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
		// Only the register path stores this timestamp and sets the flag above; loginToWebSync
		// does neither.
		editor.putLong("app_install_time_new", System.currentTimeMillis());
		editor.commit();
					
		// A paused manager is resumed before work() runs; the login path does no such check.
		if (wsm.isPaused()) {
			wsm.unpause();
		}
		
		writeUserAndPass(email, pass);

		wsm.work();
	}

	/**
	 * Called when the "Register" button was clicked on. Verifies there is input for
	 * the email and password fields, then calls registerToWebSync on an async thread.
	 */
	void onRegisterClicked() {
      
	    // Both values are trimmed, so whitespace-only input counts as empty and spaces around a
	    // password are dropped before the password is sent.
	    String email = ((TextView)findViewById(R.id.email)).getText().toString().trim();
	    String password = ((TextView)findViewById(R.id.password)).getText().toString().trim();
	    
	    // The email is checked first, so at most one prompt is shown and no task starts until both
	    // fields have text.
	    if (email.length() == 0) {
	    	Dialog d = new AlertDialog.Builder(this)
             .setMessage(R.string.please_enter_email)
             .setNeutralButton(R.string.ok, null).create();
             d.show();
             return;
	    } else if (password.length() == 0) {
	    	Dialog d = new AlertDialog.Builder(this)
             .setMessage(R.string.please_enter_password)
             .setNeutralButton(R.string.ok, null).create();
             d.show();
             return;
	    }
	    
	    mProgressDialog = ProgressDialog.show(this, getString(R.string.registering), getString(R.string.please_wait));
	    
	    LoginAsyncTask task = new LoginAsyncTask(email, password);
	    task.execute(WhatToDo.REGISTER);
	}

	/**
	 * Called when the "Login" button was clicked on. Verifies there is input for
	 * the email and password fields, then calls loginToWebSync on an async thread.
	 */
	void onLoginClicked() {
		
		String email = ((EditText)findViewById(R.id.email)).getText().toString().trim();
		String password = ((EditText)findViewById(R.id.password)).getText().toString().trim();
			
		if (email.length() == 0) {
			Dialog d = new AlertDialog.Builder(this)
			.setMessage(R.string.please_enter_email)
			.setNeutralButton(R.string.ok, null).create();
			d.show();
			return;
		} else if (password.length() == 0) {
			Dialog d = new AlertDialog.Builder(this)
			.setMessage(R.string.please_enter_password)
			.setNeutralButton(R.string.ok, null).create();
			d.show();
			return;
		}
		      
		// Only the login path hides the keyboard before the progress dialog appears.
		hideKeyboard();
		mProgressDialog = ProgressDialog.show(this, getString(R.string.logging_in), getString(R.string.please_wait));
		
		LoginAsyncTask task = new LoginAsyncTask(email, password);
		task.execute(WhatToDo.LOGIN);
	}
	
	/**
	 * An async task that takes care of handling the registration or login process in the
	 * background. Prevents the login screen from being frozen. 
	 *
	 */
	class LoginAsyncTask extends AsyncTask<WhatToDo, Integer, Exception> {
		/**
		 * The credentials are captured when the task is built, so the background thread never
		 * reads the views.
		 */
		private String email;
		private String password;
		/**
		 * Recorded in doInBackground so onPostExecute can choose between the register and login
		 * outcomes.
		 */
		private WhatToDo action = null;
		
		LoginAsyncTask(String e, String p) {
			email = e;
			password = p;
		}
		
		@Override
		protected Exception doInBackground(WhatToDo... params) {
			// Exceptions are returned instead of thrown, so onPostExecute always runs on the UI
			// thread; a null result means success.
			try {
				action = params[0];
				if (params[0] == WhatToDo.LOGIN) {
					loginToWebSync(email, password);
				}
				else {
					registerToWebSync(email, password);
				}
			}
			catch (Exception e) {
				return e;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);
			// Dismissed before either branch, so a failed call never leaves the progress dialog
			// up.
			DialogUtils.dismissProgressDialog(mProgressDialog);
			if (result == null) {

				WebSyncManager.getInstance().getStatusMgr().fireStatusUpdate(getString(R.string.logged_in));
				setResult(RESULT_OK);	
				ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("introScreenDisplayed", true).commit();
				
				// The email is stored as the user id only when none is saved yet, so the first
				// account's id is kept across later logins.
				if (CommonUtils.isEmpty(ScanBizCardApplication.getInstance().getSharedPreferences().getString("appboy_userid", null))) {
					ScanBizCardApplication appInst = ScanBizCardApplication.getInstance();
					appInst.getSharedPreferences().edit().putString("appboy_userid", email).commit();
				}
				
				// Registration waits for the user to tap OK on a non-cancelable dialog before
				// finishing. Login finishes at once. Both report RESULT_OK.
				if (action == WhatToDo.REGISTER) {
					SBCAnalytics.getInstance().addEvent("Onboarding_CreateAccount");
					displayDialog(getString(R.string.msg_websync_account_creation_success), "Success!", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							OnBoardingWebSyncLoginActivity.this.finish();
						}
					});
				}
				else {
					SBCAnalytics.getInstance().addEvent("Onboarding_SignIn");
					finish();
				}
			} else {
				// The exception's own message becomes the dialog text, under a fixed "Error!"
				// title.
				String error = result.getMessage();
				 
				if (result instanceof PasswordTooShortException || !(result instanceof WebSyncUserExistsException)) {
				}
				 
				AlertDialog.Builder b = new AlertDialog.Builder(OnBoardingWebSyncLoginActivity.this);
				
				b.setTitle("Error!")
				.setMessage(error)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				Dialog d = b.create();
				d.setOwnerActivity(OnBoardingWebSyncLoginActivity.this);
				// The dialog is shown only while the activity is not finishing, so it never opens
				// on a closing screen.
				if (!isFinishing()) {
					d.show();
				}
			}
		}
	}
	
	/**
	 * Writes the email and password entered for logging in or registering to the
	 * shared preferences.
	 * @param email The email of the user.
	 * @param pass The password of the user. 
	 */
	private void writeUserAndPass(String email, String pass) {
		SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
		editor.putString("websync_email", email);
		// Only the password passes through CBCryptoUtils.encrypt; the email is stored as typed.
		// commit writes synchronously, which is acceptable because callers run on the background
		// thread.
		editor.putString("websync_password", CBCryptoUtils.encrypt(pass));
		editor.commit();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// After finish() the call still falls through to super, and that super result is what gets
		// returned.
		case android.R.id.home:
			// app icon in action bar clicked; close this screen
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
    }
	
	/**
	 * The dialog is non-cancelable, so only the OK button dismisses it and runs the listener. A
	 * null title leaves the dialog untitled, and nothing is shown unless isActivityExists() is
	 * true.
	 */
	private void displayDialog(String msg, String title, DialogInterface.OnClickListener listener){
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(msg)
		 .setNeutralButton(R.string.ok, listener);
		 if(title != null)
			 b.setTitle(title);
		 Dialog d = b.create();
		 d.setCancelable(false);
		 d.setOwnerActivity(OnBoardingWebSyncLoginActivity.this);
		 if(isActivityExists())
			 d.show();
	}

}
