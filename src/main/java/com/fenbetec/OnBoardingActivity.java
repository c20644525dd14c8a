/*
 * Runs a three-step onboarding flow: two information panels, then a web sync registration panel
 * with a Smart OCR opt-in checkbox. From there the user can register (validated in
 * onRegisterClicked, run off the main thread by RegisterAsyncTask), open the login screen, or
 * skip. Every exit that leaves for HomeActivity calls setUserOCRChoice before sendSmartOCROption,
 * because the request reads the opt-in preference that setUserOCRChoice writes. The only shared
 * state is mProgressDialog: onRegisterClicked creates it, and the task's onPostExecute dismisses
 * it.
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
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrito.util.CBCryptoUtils;
import com.zaldenex.nab.CircleBackPreferences;
import com.fenbetec.util.SBCAnalytics;
import com.fenbetec.util.SBCLog;
import com.fenbetec.websync.PasswordTooShortException;
import com.fenbetec.websync.WebSyncManager;
import com.fenbetec.websync.WebSyncUserExistsException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class OnBoardingActivity extends ParentActivity {

	/**
	 * Null until the first registration attempt that passes validation; after that it holds the
	 * most recently shown dialog.
	 */
	private ProgressDialog mProgressDialog = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.onboardig);


		// First Next button: moves the step indicator to 2 and replaces the app info panel with
		// the web sync info panel.
		findViewById(R.id.appInfoLayout_btnNext).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						((ImageView) findViewById(R.id.imgIndicator))
								.setImageResource(R.drawable.indicator_2);
						findViewById(R.id.appInfoLayout).setVisibility(
								View.GONE);
						findViewById(R.id.webSyncInfoLayout).setVisibility(
								View.VISIBLE);
					}
				});

		// Second Next button: shows the registration panel and rewrites the bottom text, which no
		// longer contains "Sign in", so tapping it afterwards takes the skip branch of the
		// textBottom handler.
		findViewById(R.id.webSyncInfoLayout_btnNext).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						((ImageView) findViewById(R.id.imgIndicator))
								.setImageResource(R.drawable.indicator_3);
						findViewById(R.id.webSyncInfoLayout).setVisibility(
								View.GONE);
						findViewById(R.id.webSyncRegisterLayout)
								.setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.textBottom)).setText("I don't want to create an account at this time.");
					}
				});

		findViewById(R.id.btnCreateAccount).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						onRegisterClicked();
					}
				});

		((EditText) findViewById(R.id.email)).addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Trimming first means surrounding spaces don't count toward showing the floating
				// email label.
				String data = arg0.toString().trim();
				if (!CommonUtils.isEmpty(data)) {
					findViewById(R.id.lblEmail).setVisibility(View.VISIBLE);
				}
				else {
					findViewById(R.id.lblEmail).setVisibility(View.GONE);
				}
			}
		});

		((EditText) findViewById(R.id.password)).addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Same rule as the email field: the password label is visible only while the
				// trimmed text is non-empty.
				String data = arg0.toString().trim();
				if (!CommonUtils.isEmpty(data)) {
					findViewById(R.id.lblPassword).setVisibility(View.VISIBLE);
				}
				else {
					findViewById(R.id.lblPassword).setVisibility(View.GONE);
				}
			}
		});


		final TextView textBox = (TextView)findViewById(R.id.textBottom);

		textBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				// The action is chosen by the text currently shown: "Sign in" opens login, and any
				// other text means the user skips account creation.
				if (textBox.getText().toString().trim().contains("Sign in"))
					redirectToLogin();
				else {
					// Records the skip, then stores the OCR choice before the opt-in request reads
					// it, and finishes so that back does not return here.
					ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("UserOptForAccCreation",false).commit();
					setUserOCRChoice();
					redirectToHome();
					sendSmartOCROption();
					finish();
				}
			}
		});

		findViewById(R.id.textLogin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				redirectToLogin();
			}
		});

		final TextView textView = (TextView) findViewById(R.id.textTermsAndCondition);
		String myString = textView.getText().toString().trim();
		// The layout text must contain "Terms", "Use", "Privacy" and "Policy"; a missing word
		// gives -1 and makes setSpan throw. For the text "Terms of Use", "Terms" is at 0 and the
		// last "Use" is at 9, so the span is [0, 12).
		int myTermsStartIndex = myString.indexOf("Terms");
		int myTermsLastIndex = myString.lastIndexOf("Use");
		
		int myPrivacyStartIndex = myString.indexOf("Privacy");
		int myPrivacyLastIndex = myString.lastIndexOf("Policy");

		// Without LinkMovementMethod, taps on the ClickableSpans below would not reach their
		// onClick.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// Setting the text as SPANNABLE makes getText return a mutable Spannable, so the spans
		// added below change the displayed text in place.
		textView.setText(myString, TextView.BufferType.SPANNABLE);
		Spannable mySpannable = (Spannable) textView.getText();
		ClickableSpan myClickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				// The "action" extra tells TermsAndPrivacyPolicyScreen which document to show;
				// this span passes "terms" and the second passes "privacy".
				Intent intent = new Intent(OnBoardingActivity.this, TermsAndPrivacyPolicyScreen.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("action", "terms");
				startActivity(intent); 
				
			}
		};
		
		ClickableSpan myClickableSpan2 = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(OnBoardingActivity.this, TermsAndPrivacyPolicyScreen.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("action", "privacy");
				startActivity(intent); 
				
			}
		};
		// Adding 3 and 6 extends each span past the last letter of "Use" and "Policy", the lengths
		// of those words.
		mySpannable.setSpan(myClickableSpan, myTermsStartIndex,

		myTermsLastIndex + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mySpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.actionbar_color)),
				myTermsStartIndex, myTermsLastIndex + 3,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		

		mySpannable.setSpan(myClickableSpan2, myPrivacyStartIndex,

		myPrivacyLastIndex + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mySpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.actionbar_color)),
				myPrivacyStartIndex, myPrivacyLastIndex + 6,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		((CheckBox) findViewById(R.id.chkOptOCR)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only unchecking prompts. "No" re-checks the box, and that fires this listener
				// again with true, which does nothing, so there is no loop. "Yes" leaves it
				// unchecked.
				if (!isChecked) {
					android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(OnBoardingActivity.this);
			        b.setTitle("Smart OCR")
			                .setMessage(R.string.msg_onboarding_smart_ocr)
			                .setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
						    		((CheckBox) findViewById(R.id.chkOptOCR)).setChecked(true);
								}
			                }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
			                });
			        Dialog d = b.create();
			        // A non-cancelable dialog forces an explicit Yes or No, so the checkbox state
			        // always matches the answer given.
			        d.setCancelable(false);
			        d.setOwnerActivity(OnBoardingActivity.this);
			        d.show();
			        
				}
			}
		});
		
        //setting bold style to the SalesForce and SugarCRM names only
		
		TextView textView1 = (TextView) findViewById(R.id.appInfoLayout_middle_lyt_3_text);
		myString = textView1.getText().toString().trim();
		// Bolds exactly that phrase. As with the links above, the phrase must be present, or the
		// -1 start index makes setSpan throw.
		int startindex = myString.indexOf("SalesForce and SugarCRM");

	
		textView1.setText(myString, TextView.BufferType.SPANNABLE);
		Spannable mySpannable1 = (Spannable) textView1.getText();
		mySpannable1.setSpan(new StyleSpan(Typeface.BOLD), startindex, startindex+"SalesForce and SugarCRM".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// If the user already opted in, the OCR section is hidden, and setUserOCRChoice then
		// leaves the stored choice alone. Otherwise the box starts checked; the listener is
		// already attached, but checking calls it with true, which shows no dialog.
		if (CircleBackPreferences.getOptin()) {
			findViewById(R.id.webSyncRegisterLayout_smart_ocr_lyt).setVisibility(View.GONE);
		} else ((CheckBox) findViewById(R.id.chkOptOCR)).setChecked(true);
		
		EditText emailBox = (EditText) findViewById(R.id.email);
		
		Typeface regularRobot = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		emailBox.setTypeface(regularRobot);
		textBox.setFilters(new InputFilter[] { CommonUtils.getFilterSmileys() });
		
		EditText passwordBox = (EditText) findViewById(R.id.password);
		passwordBox.setTypeface(regularRobot);
	}

	/**
	 * Runs on the task's background thread. initWebSyncLogicNewUser aborts by throwing, so
	 * credentials are saved and work() starts only after it succeeds. Every exception propagates
	 * to RegisterAsyncTask.
	 */
	private void registerToWebSync(final String email, final String pass) throws Exception {
		final WebSyncManager wsm = WebSyncManager.getInstance();
		wsm.initWebSyncLogicNewUser(email, pass);
		// The following code is executed if no exception has occurred above.
		writeUserAndPass(email, pass);
        wsm.work();	
	}
	
	/**
	 * The email is stored as typed, while the password is stored only as the output of
	 * CBCryptoUtils.encrypt. commit writes synchronously, which is acceptable here because the
	 * caller is off the main thread.
	 */
	private void writeUserAndPass(final String email, final String pass) {
		SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
		editor.putString("websync_email", email);
		editor.putString("websync_password", CBCryptoUtils.encrypt(pass));
		editor.commit();
	}

	/**
	 * Both fields are trimmed and must be non-empty. An empty one shows a message and returns
	 * before the progress dialog or the task is created.
	 */
	void onRegisterClicked() {

		final String email = ((TextView) findViewById(R.id.email))
				.getText().toString().trim();
		final String password = ((TextView) findViewById(R.id.password))
				.getText().toString().trim();

		if (email.length() == 0) {
			final Dialog d = new AlertDialog.Builder(this).setMessage(
					R.string.please_enter_email).setNeutralButton(R.string.ok,
					null).create();
			d.show();
			return;
		}

		if (password.length() == 0) {
			final Dialog d = new AlertDialog.Builder(this).setMessage(
					R.string.please_enter_password).setNeutralButton(R.string.ok,
					null).create();
			d.show();
			return;
		}

		// The dialog is shown before the task starts so that onPostExecute always has one to
		// dismiss.
		mProgressDialog = ProgressDialog.show(this, getString(R.string.registering),
				getString(R.string.please_wait));
		final RegisterAsyncTask task = new RegisterAsyncTask(email, password);
		task.execute();

	}	

	/**
	 * The task returns an Exception as its result: null means registration succeeded, and any
	 * other value is the failure to report.
	 */
	class RegisterAsyncTask extends AsyncTask<Void, Integer, Exception> {

		private String email;
		private String password;

		RegisterAsyncTask(final String emailAddress, final String userPassword) {
			email = emailAddress;
			password = userPassword;
		}

		@Override
		protected Exception doInBackground(final Void... params) {
			// Catching everything here hands failures to onPostExecute on the main thread, where
			// the UI can show them.
			Exception exception = null;
			try {
				registerToWebSync(email, password);
			} catch (final Exception e) {
				exception = e;
			}
			return exception;
		}

		@Override
		protected void onPostExecute(final Exception result) {
			super.onPostExecute(result);
			DialogUtils.dismissProgressDialog(mProgressDialog);
			// On success the activity finishes first. finish only marks it as finishing, so
			// setUserOCRChoice can still read the checkbox before HomeActivity opens and the
			// opt-in is sent. The email becomes appboy_userid only if none is stored yet.
			if (result == null) {
				WebSyncManager.getInstance().getStatusMgr().fireStatusUpdate(getString(R.string.logged_in));
				finish();
				setUserOCRChoice();
				redirectToHome();
				sendSmartOCROption();
				ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("introScreenDisplayed", true).commit();
				if (CommonUtils.isEmpty(ScanBizCardApplication.getInstance()
						.getSharedPreferences()
						.getString("appboy_userid", null))) {
					ScanBizCardApplication appInst = ScanBizCardApplication.getInstance();
					appInst
							.getSharedPreferences()
							.edit()
							.putString(
									"appboy_userid",
									email)
							.commit();
				}
			} else {
				// The exception message becomes the dialog body. The type checks below have empty
				// branches, so every failure is shown the same way.
				final String error = result.getMessage();
				if (result instanceof PasswordTooShortException) {
				} else if (result instanceof WebSyncUserExistsException) {
				}

				final android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(OnBoardingActivity.this);
		        b.setTitle("Error!").
		                setMessage(error).
		                setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
		                });
		        Dialog d = b.create();
		        d.setOwnerActivity(OnBoardingActivity.this);
		        // The dialog is shown only while isActivityExists from the parent class reports
		        // the activity as present.
		        if (isActivityExists()) {
		        	d.show();
		        }
			}
		}
	}	
	
	private void redirectToHome() {
		// Redirecting to home activity
		Intent intent = new Intent(OnBoardingActivity.this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent); 
	}
	
	/**
	 * Request code 100 links this launch to the check in onActivityResult. CLEAR_TOP removes any
	 * login screen already above this activity.
	 */
	private void redirectToLogin() {
		// Redirecting to login activity
		Intent intent = new Intent(OnBoardingActivity.this, OnBoardingWebSyncLoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 100); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Only a RESULT_OK login completes onboarding; any other result leaves the user on the
	  // registration panel.
	  if(requestCode == 100) {
	     if(resultCode == RESULT_OK) {

			setUserOCRChoice();
			redirectToHome();
			sendSmartOCROption();
	    	finish();	 
	     }
	  }
	}
	
	private void setUserOCRChoice() {
        // Acts only while the OCR section exists and is visible. It stores the checkbox state as
        // the opt-in preference and logs a "SmartOCR" analytics event with the same boolean.
        if (findViewById(R.id.webSyncRegisterLayout_smart_ocr_lyt) != null && findViewById(R.id.webSyncRegisterLayout_smart_ocr_lyt).getVisibility() == View.VISIBLE) {
        	if (((CheckBox) findViewById(R.id.chkOptOCR)).isChecked()) {
        		CircleBackPreferences.setOptin(true);
        		HashMap<String, Object> param = new HashMap<String, Object>();
        		param.put("SmartOCR_Enable", true);
        		SBCAnalytics.getInstance().addEventWithParam("SmartOCR", param);
        	} else {
        		CircleBackPreferences.setOptin(false);
        		HashMap<String, Object> param = new HashMap<String, Object>();
        		param.put("SmartOCR_Enable", false);
        		SBCAnalytics.getInstance().addEventWithParam("SmartOCR", param);
        	}
        }
	}
	
	/*
	 * Sends the user's smart OCR opt-in choice over http:
	 * store_opt_in.php?enc_device_id=<device id>&smartocr_opt_in=1 or -1
	*/
	private void sendSmartOCROption() {
		// A fire-and-forget request on the two-thread executor, so it can still be running after
		// the activity finishes. Its result is never used.
		new CustomAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
		        	// For device id "abc" with opt-in on, the request becomes
		        	// store_opt_in.php?enc_device_id=abc&smartocr_opt_in=1; with opt-in off the
		        	// last value is -1.
		        	String urlString = "https://www.optin-service.example/store_opt_in.php";
	    			String deviceId;
					try {
						// A null device id makes URLEncoder throw NullPointerException. The
						// fallback "invalid_" plus the current time in milliseconds still sends a
						// request, with a per-call id.
						deviceId = URLEncoder.encode(GeneralUtils.getDeviceId(), "UTF-8");
					} catch (NullPointerException e) {
		    			deviceId = "invalid_" + System.currentTimeMillis();
					}
		    		StringBuilder url = new StringBuilder(urlString);
		            url.append("?enc_device_id=").append(deviceId);
		            // The preference is read here, at send time, which is why every caller runs
		            // setUserOCRChoice first.
		            url.append("&smartocr_opt_in=").append((CircleBackPreferences.getOptin()) ? 1 : -1);

					HttpClient client = new DefaultHttpClient();
					SBCLog.i("store_opt_in.php Request : " + url.toString());
					HttpGet get = new HttpGet(url.toString());
					// The response body is logged and written as a RequestLog through
					// HttpLogHelper. Network and encoding errors are only logged, and the task
					// always returns null.
					HttpResponse response = client.execute(get);
					String res = CommonUtils.getStreamContents(response.getEntity().getContent());
					SBCLog.i("store_opt_in.php Response-" + res);
	                RequestLog log = new RequestLog();
	                log.setmUrl(url.toString());
	                log.setResponse(res);
	                HttpLogHelper.getInstance().writeLogs(log);
	            } catch (UnsupportedEncodingException uee) {
	                SBCLog.e("Error sending user smart ocr option", uee);
	            } catch (ClientProtocolException e) {
	                SBCLog.e("Error sending user smart ocr option", e);
	            } catch (IOException e) {
	                SBCLog.e("Error sending user smart ocr option", e);
	            }
				return null;
			}				
		}.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR, (Void[]) null);
	}
}
