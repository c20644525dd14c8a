/*
 * Checks that the onboarding screen's two text links each start the terms and privacy screen, and
 * that the web view on that screen loads the address from CBConfig matching the link. Each link is
 * clicked by calling its ClickableSpan directly. The started intent is then used to build the
 * terms screen, whose web view reports the last loaded address without any network.
 */
package com.fenbetec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elrito.CBConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermsAndPrivacyTest {

    /** Job: the onboarding text's "Terms of Use" and "Privacy Policy" links open the matching document. */
    @Test
    public void onboardingLinksOpenTheTermsAndThePrivacyPolicy() {
        OnBoarding2Activity onboarding = Robolectric.buildActivity(OnBoarding2Activity.class).setup().get();
        TextView text = onboarding.findViewById(R.id.terms);
        // Spans come back in text order, so the test relies on Terms of Use preceding Privacy
        // Policy in the text.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);

        // Each getNextStartedActivity call removes the intent it returns, so the second call sees
        // only the intent started by the second link.
        links[0].onClick(text);
        assertEquals(CBConfig.CB_TERMS_URL, shownUrl(shadowOf(onboarding).getNextStartedActivity()));
        links[1].onClick(text);
        assertEquals(CBConfig.CB_PRIVACY_POLICY_URL, shownUrl(shadowOf(onboarding).getNextStartedActivity()));
    }

    /** Opens the terms/privacy screen with the intent and gives the address its page loaded. */
    private static String shownUrl(Intent intent) {
        assertEquals(TermsAndPrivacyPolicyScreen.class.getName(), intent.getComponent().getClassName());
        TermsAndPrivacyPolicyScreen screen = Robolectric.buildActivity(TermsAndPrivacyPolicyScreen.class, intent).setup().get();
        // The test depends on the layout order inside the content root: the tab bar first, then
        // the WebView.
        ViewGroup content = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(View.VISIBLE, content.getChildAt(0).getVisibility());    // the tabs
        return shadowOf((WebView) content.getChildAt(1)).getLastLoadedUrl();
    }
}
