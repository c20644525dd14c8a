/*
 * Shows the splash layout and records launch analytics, then asks a geo-IP service whether the
 * device is in the US. One second after that request succeeds or fails, it decides where to go.
 * The first path segment of a deep link, read in onStart, is passed along on every route that
 * opens HomeActivity. Routing checks run in order: onboarding for users without a manual
 * transcription sync registration, Home for notification extras, a named action such as scan,
 * register or rate, and otherwise resuming the saved account before opening Home. Each route that
 * starts another screen finishes the splash, so Back does not return to it.
 */
package com.fenbetec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elrito.bean.CBGeoIPBean;
import com.elrito.core.CBAccountManager;
import com.elrito.core.CBExternalPrincipalsManager;
import com.elrito.core.CBSigCapManager;
import com.elrito.request.CBSigCapRequests;
import com.elrito.util.CBPreferences;
import com.fenbelix.camera.CardCaptureActivity;
import com.fenbetec.manualtranscription.ManualTranscriptionSyncManager;
import com.fenbetec.util.SBCAnalytics;

import java.util.List;

public class SplashScreen extends ParentActivity {

    /**
     * Stays empty unless the launching intent carried a URI with at least one path segment.
     */
    private String notificationSegment="";

    private SharedPreferences preferences = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.splash);
        SBCAnalytics.getInstance().addCountryProperty();
        SBCAnalytics.getInstance().addMixpanelEvent("app launch");

        //set white color on the status bar
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.white));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        // Marks the app as opened; this is written before the geo-IP request starts, so it is set
        // even if the request never answers.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if(preferences != null){
            preferences.edit().putBoolean("app_open", true).apply();
        }

        // Routing waits for this request. Both the response and the error listener store
        // isUSAStore (false on error) and only then schedule the runnable, so the value is written
        // before any routing happens.
        CBSigCapRequests.getGeoIP(new Response.Listener<CBGeoIPBean>() {
            @Override
            public void onResponse(CBGeoIPBean response) {
                if (preferences != null) {
                    preferences.edit().putBoolean("isUSAStore",response.usIpAddress).apply();
                }
                // The one-second delay is posted through a Handler bound to the thread that
                // delivers this callback.
                new Handler().postDelayed(runnable, 1000);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (preferences != null) {
                    preferences.edit().putBoolean("isUSAStore",false).apply();
                }

                new Handler().postDelayed(runnable, 1000);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the first path segment is kept; for a link whose path is /abc/def,
        // notificationSegment becomes abc.
        Uri appLinkData = getIntent().getData();
        if (appLinkData != null) {
            try {
                List<String> appLinkSegments = appLinkData.getPathSegments();
                if (!appLinkSegments.isEmpty()) {
                    notificationSegment = appLinkSegments.get(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets the runnable read the extras from the latest launch
        // rather than the first one.
        setIntent(intent);
    }

    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Defaults to true, so when the preference is missing, a user without a sync
            // registration goes to onboarding.
            boolean isOptForAccCreationEnable = true;
            if (preferences != null) {

                isOptForAccCreationEnable = preferences.getBoolean("UserOptForAccCreation", true);
            }

            // This check runs first, so onboarding takes precedence over any notification extras
            // or action.
            if (!ManualTranscriptionSyncManager.isManualTranscriptionSyncRegistered() && isOptForAccCreationEnable) {
                CBPreferences.saveFilesMovedToInternal();
                Intent intent = new Intent(SplashScreen.this, OnBoarding2Activity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
            else if(getIntent().getExtras()!=null && ((getIntent().getExtras().get("type")!=null && !CommonUtils.isEmpty(getIntent().getExtras().get("type").toString()))
                    ||(getIntent().getExtras().get("action")!=null && !CommonUtils.isEmpty(getIntent().getExtras().get("action").toString())
                    && (getIntent().getExtras().get("action").toString().equalsIgnoreCase("sbc_ent_trial")
                    || getIntent().getExtras().get("action").toString().equalsIgnoreCase("sbc_prem_trial"))))) {

                // Any non-empty type extra, or an action of sbc_ent_trial or sbc_prem_trial in any
                // letter case, forwards every extra to Home. Example: action=SBC_PREM_TRIAL
                // matches here, while action=scan falls through to the next branch.
                Intent intent = new Intent(SplashScreen.this, HomeActivity.class);
                intent.putExtras(getIntent().getExtras());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("notificationSegment", notificationSegment);
                startActivity(intent);
                // Clearing the intent stops the same extras from being routed again if the
                // runnable later runs on this activity.
                setIntent(new Intent());
                finish();
            } else if(getIntent().getExtras()!=null && getIntent().getExtras().get("action")!=null && !CommonUtils.isEmpty(getIntent().getExtras().get("action").toString())) {
                String action = getIntent().getExtras().get("action").toString();
                processAction(action, SplashScreen.this);
                setIntent(new Intent());
            } else {
                // With no extras to act on, the saved account session is resumed, and the
                // resulting status code decides how Home is reached.
                CBAccountManager.resume(new CBAccountManager.ResumeListener() {
                    @Override
                    public void onComplete(int statusCode) {
                        switch (statusCode) {
                            // Logout and no-network statuses go straight to Home. Any other
                            // status first fetches the connected networks.
                            case STATUS_CODE_LOGOUT:
                            case STATUS_CODE_NO_NETWORK:
                                Intent intent = new Intent(SplashScreen.this, HomeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("existing", true);
                                intent.putExtra("notificationSegment", notificationSegment);
                                startActivity(intent);
                                finish();
                                break;
                            default:
                                getConnectedNetworks();
                                break;
                        }
                    }

                });
            }
        }
    };

    /**
     * Maps scan, register and rate, ignoring case, to an intent. For any other action the intent
     * stays null, nothing is started and the splash is not finished.
     */
    private void processAction(String action, Context context) {
        Intent intent = null;
        if (action.equalsIgnoreCase("scan")) {
            intent = new Intent();
            intent.setClass(context, CardCaptureActivity.class);
        }
        else if (action.equalsIgnoreCase("register")) {
            intent = new Intent();
            intent.setClass(context, WebsyncRegisterActivity.class);
        }
        else if (action.equalsIgnoreCase("rate")) {
             intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Premium builds link to the paid app's store page and other builds to the free one;
            // both URLs are read from string resources.
            if (VersionUtils.isPremium()) {
                intent.setData(Uri.parse(ScanBizCardApplication.getInstance().getResources().getString(R.string.paid_app_url)));
            } else {
                intent.setData(Uri.parse(ScanBizCardApplication.getInstance().getResources().getString(R.string.free_app_url)));
            }
        }
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            finish();
        }
    }

    /**
     * Both outcomes open Home with existing=true; only a successful fetch first triggers
     * CBSigCapManager.fetchUpdatesFromServer.
     */
    private void getConnectedNetworks() {
        CBExternalPrincipalsManager.getInstance().fetchExternalSources(true, new CBExternalPrincipalsManager.ResponseListener() {
            @Override
            public void fetched() {
                CBSigCapManager.fetchUpdatesFromServer();
                Intent intent = new Intent(SplashScreen.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("existing", true);
                intent.putExtra("notificationSegment", notificationSegment);
                startActivity(intent);
                finish();
            }

            @Override
            public void error(int code) {
                Intent intent = new Intent(SplashScreen.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("existing", true);
                intent.putExtra("notificationSegment", notificationSegment);
                startActivity(intent);
                finish();
            }
        });
    }

}
