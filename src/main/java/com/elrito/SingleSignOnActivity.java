/*
 * Offers the single sign-on choices plus the terms and privacy links. Google and Exchange taps go
 * straight to SingleSignOnLoginActivity with a domain type. A Microsoft tap first asks for an
 * email in a dialog and looks up its domain through CBSigCapRequests.getDomainType; only for a
 * non-ISP domain whose mx type is microsoft does it start the login, with domain type 2 and that
 * email. Each login starts with request code 1001, and a success or the static accountConnected
 * flag clears that flag and closes this screen with RESULT_OK. One progress dialog field is shared
 * between the lookup's start and its callbacks.
 */
package com.elrito;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elrito.bean.CBEmailDomainBean;
import com.elrito.request.CBSigCapRequests;
import com.elrito.util.CBFont;
import com.elrito.util.CBPreferences;
import com.elrito.util.CBUtil;
import com.fenbetec.R;
import com.fenbetec.TermsAndPrivacyPolicyScreen;

public class SingleSignOnActivity extends Activity implements View.OnClickListener
{

    /**
     * Request code for the logins started here; onActivityResult reacts only to it.
     */
    private final int RESULT_CODE_SSO = 1001;
    /**
     * Progress dialog for the domain lookup; showDialog(true) sets it and showDialog(false)
     * dismisses and clears it.
     */
    private ProgressDialog pDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_sign_on);

        // setStatusBarColor exists only from API 21 (Lollipop), so the check guards older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryCB));
        }

        initViews();
    }

    /**
     * Applies fonts to the static texts and registers this activity as click listener for the
     * terms and privacy links and the three sign-on options, so onClick dispatches on view id.
     */
    private void initViews()
    {
        TextView ssoTitle = (TextView) findViewById(R.id.sso_title);
        ssoTitle.setTypeface(CBFont.TYPEFACE.museoSans500());
        ((TextView) findViewById(R.id.sso_option_exchange_text)).setTypeface(CBFont.TYPEFACE.museoSans500());
        ((TextView) findViewById(R.id.sso_option_microsoft_text)).setTypeface(CBFont.TYPEFACE.museoSans500());
        ((TextView) findViewById(R.id.sso_option_google_text)).setTypeface(CBFont.TYPEFACE.getRobotoMedium());
        ((TextView) findViewById(R.id.sso_description)).setTypeface(CBFont.TYPEFACE.museoSans300());
        ((TextView) findViewById(R.id.onboarding_proceed)).setTypeface(CBFont.TYPEFACE.museoSans300());
        TextView onbardingTerms = (TextView) findViewById(R.id.onboarding_terms);
        onbardingTerms.setTypeface(CBFont.TYPEFACE.museoSans700());
        onbardingTerms.setOnClickListener(this);
        ((TextView) findViewById(R.id.onboarding_and)).setTypeface(CBFont.TYPEFACE.museoSans300());
        TextView onboardingPolicy = (TextView) findViewById(R.id.onboarding_policy);
        onboardingPolicy.setTypeface(CBFont.TYPEFACE.museoSans700());
        onboardingPolicy.setOnClickListener(this);

        LinearLayout layout = (LinearLayout)findViewById(R.id.sso_option_exchange);
        layout.setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.sso_option_microsoft)).setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.sso_option_google)).setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        Intent intent;
        switch (view.getId())
        {
            case R.id.sso_option_exchange:
            case R.id.sso_option_google:
                // Exchange and Google share this path. It records the SSO sign-in in preferences
                // and sets the static registration flag before launch, so both are in place when
                // the login screen starts.
                CBPreferences.saveSignedInWithSSO(true);
                SingleSignOnLoginActivity.isRegistrationProcess = true;
                intent = new Intent(SingleSignOnActivity.this, SingleSignOnLoginActivity.class);
                intent.putExtra(getString(R.string.view_key), "sso");
                intent.putExtra(getString(R.string.registration_key), true);
                // Maps the tapped option to the domain type extra: Google gives 1 and Exchange
                // gives 3.
                switch (view.getId())
                {
                    case R.id.sso_option_google:
                        intent.putExtra(getString(R.string.domain_type), 1);
                        break;
                    case R.id.sso_option_exchange:
                        intent.putExtra(getString(R.string.domain_type), 3);
                        break;
                    case R.id.sso_option_microsoft:
                        intent.putExtra(getString(R.string.domain_type), 2);
                        break;
                }
                // The login opened from here always carries the ESC opt-in as true.
                intent.putExtra(getString(R.string.esc_opt_value), true);
                startActivityForResult(intent, RESULT_CODE_SSO);
                break;
            case R.id.sso_option_microsoft:
                // Microsoft asks for an email first; the domain lookup then decides whether the
                // login opens.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final EditText editEmail = new EditText(this);

                editEmail.setTypeface(CBFont.TYPEFACE.museoSans300());
                editEmail.setHint(R.string.sso_exchange_hint_email);
                editEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                editEmail.setImeOptions(EditorInfo.IME_ACTION_GO);
                // Padding is given in dp and converted to pixels: 8 left and right, 24 top, 10
                // bottom.
                editEmail.setPadding(CBUtil.convertDpToPixels(8, this), CBUtil.convertDpToPixels(24, this), CBUtil.convertDpToPixels(8, this), CBUtil.convertDpToPixels(10, this));

                builder.setTitle(CBFont.getMuseo700Font(R.string.microsoft_isp_title));
                builder.setMessage(CBFont.getMuseo300Font(R.string.microsoft_isp_message));
                // Builder buttons get null listeners, and the real OK handler is attached in
                // onShow. A listener passed to the builder would close the dialog on every tap,
                // even for an invalid email.
                builder.setPositiveButton(CBFont.getMuseo300Font(R.string.ok), null);
                builder.setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), null);
                builder.setView(editEmail);
                final AlertDialog mAlertDialog = builder.create();

                // Pressing Go on the keyboard runs the same validation and lookup as the OK
                // button.
                editEmail.setOnEditorActionListener(actionListener(editEmail, mAlertDialog));
                mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialogInterface)
                    {
                        // getButton returns the button only once the dialog is shown, which is why
                        // the handler is attached here.
                        Button b = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                String email = editEmail.getText().toString().trim();
                                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
                                {
                                    Toast.makeText(SingleSignOnActivity.this, CBFont.getMuseo300Font(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                                }
                                else
                                {
                                    // The dialog is passed along so it can be dismissed only when
                                    // the lookup leads to starting the login.
                                    microsoftFlow(email, mAlertDialog);
                                }
                            }
                        });
                    }
                });
                mAlertDialog.show();
                break;
            case R.id.onboarding_policy:
                intent = new Intent(this, TermsAndPrivacyPolicyScreen.class);
                // Both links open the same screen with CLEAR_TOP and differ only in the "action"
                // extra: "privacy" or "terms".
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("action", "privacy");
                startActivity(intent);
                break;
            case R.id.onboarding_terms:
                intent = new Intent(this, TermsAndPrivacyPolicyScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("action", "terms");
                startActivity(intent);
                break;
        }
    }

    /**
     * Builds the keyboard handler for the email field. It returns true for Go, so the IME's
     * default action does not run, and false for any other action.
     */
    private TextView.OnEditorActionListener actionListener(final EditText editEmail, final AlertDialog mAlertDialog)
    {
        return new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                boolean handled = false;
                if (i == EditorInfo.IME_ACTION_GO)
                {
                    String email = editEmail.getText().toString().trim();
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
                    {
                        Toast.makeText(SingleSignOnActivity.this, CBFont.getMuseo300Font(R.string.invalid_email), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        microsoftFlow(email, mAlertDialog);
                    }
                    // Go is consumed even when the email is invalid, so the toast is the only
                    // reaction.
                    handled = true;
                }
                return handled;
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case RESULT_CODE_SSO:
                // The static flag is reset before finishing, so it does not carry over to the next
                // result check that reads it.
                if (requestCode == RESULT_CODE_SSO && (resultCode == RESULT_OK || SingleSignOnLoginActivity.accountConnected))
                {
                    SingleSignOnLoginActivity.accountConnected = false;
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    /**
     * Looks up the email's domain type; starts the Microsoft sign-in for a non-ISP Microsoft domain,
     * otherwise shows an alert.
     *
     * @param email String
     */
    private void microsoftFlow(final String email, final AlertDialog mAlertDialog)
    {
        // The progress dialog is shown before the request, and each callback hides it first.
        showDialog(true);
        CBSigCapRequests.getDomainType(email, new Response.Listener<CBEmailDomainBean>()
        {
            @Override
            public void onResponse(CBEmailDomainBean response)
            {
                showDialog(false);
                // Proceeds only for a non-ISP domain whose mxType is "microsoft", ignoring case;
                // mxType must be non-null. For example, isIsp false with mxType "Microsoft" starts
                // the login, while isIsp true or mxType "google" shows the alert.
                if (!response.isIsp && response.mxType.equalsIgnoreCase("microsoft"))
                {
                    CBPreferences.saveSignedInWithSSO(true);
                    SingleSignOnLoginActivity.isRegistrationProcess = true;
                    Intent intent = new Intent(SingleSignOnActivity.this, SingleSignOnLoginActivity.class);
                    intent.putExtra(getString(R.string.view_key), "sso");
                    intent.putExtra(getString(R.string.registration_key), true);
                    intent.putExtra(getString(R.string.domain_type), 2);
                    intent.putExtra(getString(R.string.email), email);
                    intent.putExtra(getString(R.string.esc_opt_value), true);
                    startActivityForResult(intent, RESULT_CODE_SSO);
                    // The email dialog closes only on this path; on the alert path it stays open
                    // so another address can be tried.
                    mAlertDialog.dismiss();
                }
                else
                {
                    // show account already Connected
                    showAlert(R.string.account_already_connected_two, R.string.non_isp_account_message);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A failed lookup only closes the progress dialog; no message is shown, and the
                // email dialog stays open.
                showDialog(false);
            }
        });
    }

    /**
     * Shows a one-button alert whose OK does nothing beyond the default dismiss; title and message
     * are string resource ids.
     */
    private void showAlert(int title, int message)
    {
        new AlertDialog.Builder(this).setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        }).setTitle(CBFont.getMuseo700Font(title)).setMessage(CBFont.getMuseo300Font(message)).create().show();
    }

    /**
     * show true creates a new progress dialog each time. false dismisses and forgets it only while
     * it is showing, so a dialog that is no longer showing keeps its reference until the next show
     * replaces it.
     */
    private void showDialog(boolean show)
    {
        if (show)
        {
            pDialog = ProgressDialog.show(this, "", CBFont.getMuseo300Font(R.string.loading));
        }
        else
        {
            if (pDialog != null)
            {
                if (pDialog.isShowing())
                {
                    pDialog.dismiss();
                    pDialog = null;
                }
            }
        }
    }
}
