/*
 * Onboarding screen that collects the smart OCR opt-in, asks for contacts access and leads either
 * straight to HomeActivity or through an enterprise login. onCreate starts a two-second graphic
 * swap, turns the words Terms and Privacy Policy into links, guards the OCR checkbox with a
 * confirmation dialog and picks a rationale dialog or a settings dialog for contacts access. Each
 * exit to home runs the same order: store UserOptForAccCreation as false, write the OCR choice,
 * send it to the server in the background, start HomeActivity and finish. The login path clears
 * web cookies, waits for the result in onActivityResult and shows a success or failure dialog
 * depending on enterprise status.
 */
package com.fenbetec;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zaldenex.nab.CircleBackPreferences;
import com.elrito.util.CBFont;
import com.elrito.util.CBPreferences;
import com.fenbetec.util.SBCLog;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class OnBoarding2Activity extends ParentActionBarActivity implements View.OnClickListener {

    private ImageView graphicScan;
    private TextView txtTerms = null;
    /**
     * Request codes that onActivityResult uses to tell the permission, settings and login results
     * apart.
     */
    private static final int CONTACTS_PERMISSION_CONSTANT = 100;
    private static final int REQUEST_PERMISSION_SETTINGS = 101;
    private static final int REQUEST_SALESFORCE_LOGIN = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding2);

        // Set status bar background color
        // Change status bar color only if Android lollipop and above
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        graphicScan = (ImageView) findViewById(R.id.graphicScan);
        graphicScan.setImageResource(R.drawable.graphic_scan_unchecked);

        // Handler created on the main thread in onCreate, so the swap from the unchecked to the
        // checked scan graphic runs on the UI thread 2000 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                graphicScan.setImageResource(R.drawable.graphic_scan_checked);
            }
        }, 2000);

        txtTerms = (TextView) findViewById(R.id.terms);
        populateSpannableTerms();

        findViewById(R.id.launchHome).setOnClickListener(this);
        findViewById(R.id.launchSalesforce).setOnClickListener(this);

        final CheckBox optOCRCheckBox = (CheckBox) findViewById(R.id.chkOptOCR);
        optOCRCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only unchecking asks for confirmation, and the dialog cannot be cancelled, so
                // the user must choose. No re-checks the box, which calls this listener again with
                // isChecked true and so shows nothing; Yes leaves the box unchecked.
                if (!isChecked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(OnBoarding2Activity.this);
                    builder.setTitle("Smart OCR").setMessage(R.string.msg_onboarding_smart_ocr)
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    ((CheckBox) findViewById(R.id.chkOptOCR)).setChecked(true);
                                }

                            }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    Dialog alertDialog = builder.create();
                    alertDialog.setCancelable(false);
                    alertDialog.setOwnerActivity(OnBoarding2Activity.this);

                    alertDialog.show();
                }
            }
        });

        // Runs only when neither READ_CONTACTS nor WRITE_CONTACTS is granted.
        if (PackageManager.PERMISSION_GRANTED
                != ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) &&
                PackageManager.PERMISSION_GRANTED
                        != ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS)) {

            boolean explain = false;
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
                // A rationale is expected, show the explanation.
                explain = true;
            }

            // The platform's rationale flag is false both before the first request and after the
            // user has blocked further prompts. The saved contacts-permission flag tells these
            // apart: a returning user is sent to the app's settings page, and a first-time user
            // gets the explanation.
            if (explain) {
                showExplanation();
            } else if (CBPreferences.isContactsPermission()) {
                AlertDialog.Builder showSettingAlert = new AlertDialog.Builder(this)
                        .setPositiveButton(CBFont.getMuseo300Font(R.string.grant), (dialog, which) -> {
                            Intent appDetailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The package URI points the settings screen at this app's own details
                            // page.
                            appDetailsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivityForResult(appDetailsIntent, REQUEST_PERMISSION_SETTINGS);
                        })
                        .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), null)
                        .setTitle(CBFont.getMuseo700Font(R.string.access_contacts))
                        .setMessage(CBFont.getMuseo300Font(R.string.access_contacts_txt_1));

                AlertDialog alert = showSettingAlert.create();
                alert.show();
            } else {
                showExplanation();
            }
            // Recorded after either dialog, so the next launch without a rationale takes the
            // settings route.
            CBPreferences.saveContactsPermission(true);
        }

    }

    private void showExplanation() {

        // Access requests both contacts permissions together under CONTACTS_PERMISSION_CONSTANT;
        // the neutral button gets a null listener here and is wired in onShow instead.
        AlertDialog showExplanationAlert = new AlertDialog.Builder(this)
                .setPositiveButton(CBFont.getMuseo300Font(R.string.access), (dialog, which) -> ActivityCompat.requestPermissions(OnBoarding2Activity.this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, CONTACTS_PERMISSION_CONSTANT))
                .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), ((dialog, which) -> dialog.dismiss()))
                .setNeutralButton(CBFont.getMuseo300Font(R.string.ca_privacy_policy), null)
                .setTitle(CBFont.getMuseo700Font(R.string.access_contacts_new))
                .setMessage(CBFont.getMuseo300Font(R.string.access_contacts_txt_new_1))
                .setCancelable(false).create();

        // The neutral button is wired after the dialog is shown because its Button view exists
        // only then. A listener set through the builder would dismiss the dialog, while this one
        // opens the privacy policy and leaves the explanation open.
        showExplanationAlert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button neutralButton = showExplanationAlert.getButton(DialogInterface.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent termsIntent = new Intent(OnBoarding2Activity.this, TermsAndPrivacyPolicyScreen.class);
                        termsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        termsIntent.putExtra("action", "privacy");
                        termsIntent.putExtra("hideTabs", true);
                        startActivity(termsIntent);
                    }
                });
            }
        });

        showExplanationAlert.show();
    }

    public void onClick(View v) {
        if (v.getId() == R.id.launchHome) {
            // Stores UserOptForAccCreation as false before the shared home sequence.
            // setUserOCRChoice must run before sendSmartOCROption, because the request reads the
            // opt-in that it saves.
            ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("UserOptForAccCreation", false).apply();
            setUserOCRChoice();
            sendSmartOCROption();
            redirectToHome();
            finish();
        } else if (v.getId() == R.id.launchSalesforce) {
            // Cookies are cleared first so the login starts without an earlier web session.
            clearCookies();
            startActivityForResult(new Intent(this, SalesforceLoginActivity.class), REQUEST_SALESFORCE_LOGIN);
        }
    }

    /**
     * Saves the checkbox state as the opt-in flag through CircleBackPreferences.
     */
    private void setUserOCRChoice() {
        CheckBox chkOptOCR = (CheckBox) findViewById(R.id.chkOptOCR);
        if (chkOptOCR.isChecked()) {
            CircleBackPreferences.setOptin(true);
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("SmartOCR_Enable", true);
        } else {
            CircleBackPreferences.setOptin(false);
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("SmartOCR_Enable", false);
        }
    }

    /**
     * Redirect to the home activity.
     */
    private void redirectToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void sendSmartOCROption() {

        // Runs the request on DUAL_THREAD_EXECUTOR, off the main thread, since the platform does
        // not allow network access on the UI thread.
        CustomAsyncTask<Void, Void, Void> async = new CustomAsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String enc_device_id = null;
                    // A null device id makes URLEncoder.encode throw NullPointerException, and a
                    // placeholder of "invalid_" plus the current milliseconds is sent instead.
                    try {
                        enc_device_id = URLEncoder.encode(
                                GeneralUtils.getDeviceId(), "UTF-8");
                    } catch (NullPointerException ex) {
                        enc_device_id = "invalid_" + System.currentTimeMillis();
                    }

                    // The base URL can be overridden with the bizcard.vendor.optin.url system
                    // property; the query adds the encoded id and smartocr_opt_in, set to 1 when
                    // opted in and -1 otherwise.
                    StringBuilder requestURL = new StringBuilder(System.getProperty("bizcard.vendor.optin.url", "https://www.vendor.example/store_opt_in.php"));
                    requestURL.append("?enc_device_id=").append(enc_device_id);
                    requestURL
                            .append("&smartocr_opt_in=")
                            .append(CircleBackPreferences.getOptin() ? 1 : -1);

                    HttpClient httpClient = new DefaultHttpClient();
                    SBCLog.i("store_opt_in.php Request : " + requestURL.toString());
                    HttpResponse httpResponse = httpClient.execute(new HttpGet(
                            requestURL.toString()));

                    String response = CommonUtils.getStreamContents(httpResponse
                            .getEntity().getContent());
                    SBCLog.i("store_opt_in.php Response-" + response);

                    // The request URL and response body are also written to the HTTP log. An
                    // IOException, including a failed request, is only logged, and the task
                    // returns null either way.
                    RequestLog logReq = new RequestLog();
                    logReq.setmUrl(requestURL.toString());
                    logReq.setResponse(response);
                    HttpLogHelper.getInstance().writeLogs(logReq);

                } catch (IOException e) {
                    SBCLog.e("Error sending user smart ocr option", e);
                }
                return null;
            }
        };
        async.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR, (Void) null);
    }

    /**
     * Makes "Terms" and the stretch from "Privacy" to the last "Policy" bold, white and clickable.
     * For "Agree to Terms and Privacy Policy", Terms at 9 gives 9 to 14, and Privacy at 19 with
     * Policy at 27 gives 19 to 33; 5 and 6 are the lengths of those words. The text must contain
     * all three words, because a missing one gives index -1, which setSpan rejects.
     */
    private void populateSpannableTerms() {
        String mText = txtTerms.getText().toString().trim();
        int termsIndex = mText.indexOf("Terms");
        int privacyIndex = mText.indexOf("Privacy");
        int policyIndex = mText.lastIndexOf("Policy");

        txtTerms.setMovementMethod(LinkMovementMethod.getInstance());
        // The text must be set as SPANNABLE for the cast below to hold, and LinkMovementMethod is
        // what passes taps to the ClickableSpans.
        txtTerms.setText(mText, TextView.BufferType.SPANNABLE);

        Spannable spans = (Spannable) txtTerms.getText();

        ClickableSpan clickTerms = new ClickableSpan() {
            public void onClick(View widget) {
                Intent termsIntent = new Intent(OnBoarding2Activity.this, TermsAndPrivacyPolicyScreen.class);
                termsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                termsIntent.putExtra("action", "terms");
                startActivity(termsIntent);
            }

            public void updateDrawState(TextPaint ds) { // override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }

        };

        ClickableSpan clickPrivacy = new ClickableSpan() {
            public void onClick(View widget) {
                Intent termsIntent = new Intent(OnBoarding2Activity.this, TermsAndPrivacyPolicyScreen.class);
                termsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                termsIntent.putExtra("action", "privacy");
                startActivity(termsIntent);
            }

            public void updateDrawState(TextPaint ds) { // override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }

        };

        spans.setSpan(clickTerms, termsIndex, termsIndex + 5,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spans.setSpan(new StyleSpan(Typeface.BOLD), termsIndex, termsIndex + 5,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        spans.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.white)),
                termsIndex, termsIndex + 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        spans.setSpan(clickPrivacy, privacyIndex, policyIndex + 6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spans.setSpan(new StyleSpan(Typeface.BOLD), privacyIndex, policyIndex + 6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spans.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.white)),
                privacyIndex, policyIndex + 6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    }

    /**
     * Only successful results act. The contacts code runs the home sequence, and a login result
     * shows the success dialog for an enterprise user or the failure dialog otherwise; any other
     * code or a cancel does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CONTACTS_PERMISSION_CONSTANT && resultCode == RESULT_OK) {
            setUserOCRChoice();
            sendSmartOCROption();
            redirectToHome();
            finish();
        } else if (requestCode == REQUEST_SALESFORCE_LOGIN && resultCode == RESULT_OK) {
            if (VersionUtils.isEnterpriseUser()) {
                showEnterpriseLoginSuccess();
            } else {
                showEnterpriseLoginFailure();
            }
        }
    }

    /**
     * The only button is Continue. It grants the permanent upgrade to a user who is not already
     * premium, then runs the same home sequence as the home button. The dialog keeps the default
     * cancelable setting, so back or an outside tap dismisses it without any of that.
     */
    private void showEnterpriseLoginSuccess() {
        AlertDialog continueAlert = new AlertDialog.Builder(this)
                .setPositiveButton(CBFont.getMuseo300Font(R.string.continue_), (dialog, which) -> {
                    dialog.dismiss();

                    if (!VersionUtils.isPremium())
                        VersionUtils.setUpgradeForever();

                    ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("UserOptForAccCreation", false).apply();
                    setUserOCRChoice();
                    sendSmartOCROption();
                    redirectToHome();
                    finish();

                })
                .setTitle(CBFont.getMuseo700Font(R.string.enterprise_login_title))
                .setMessage(CBFont.getMuseo300Font(R.string.enterprise_login_message)).create();

        continueAlert.show();
    }

    /**
     * Only closes the dialog, leaving the user on the onboarding screen to try again or go home.
     */
    private void showEnterpriseLoginFailure() {
        AlertDialog continueAlert = new AlertDialog.Builder(this)
                .setPositiveButton(CBFont.getMuseo300Font(R.string.close), (dialog, which) -> dialog.dismiss())
                .setTitle(CBFont.getMuseo700Font(R.string.non_enterprise_login_title))
                .setMessage(CBFont.getMuseo300Font(R.string.non_enterprise_login_message)).create();

        continueAlert.show();
    }

    /**
     * Clear cookies before starting the Salesforce login flow.
     */
    private void clearCookies() {
        // The CookieSyncManager instance is created before CookieManager is used, as older
        // platform versions expect.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }
}
