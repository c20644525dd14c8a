/*
 * Checks the edition rules of VersionUtils: a temporary upgrade date, a premium trial kept in
 * shared preferences, and the export counters for Sugar and Salesforce. Each test sets its own
 * state through VersionUtils or SharePrefsDataProvider and reads the results back. The provider's
 * singleton is cleared before every test so that it reads the current test's application.
 */
package com.fenbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenbetec.salesforce.SharePrefsDataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Date;

/** The premium, trial and lite rules of VersionUtils, from states the tests set. */
@RunWith(RobolectricTestRunner.class)
public class VersionUtilsTest {

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** The provider keeps the preferences of the first test's application: forget it. */
    @Before
    public void forgetPrefsProvider() throws Exception {
        // Setting the static instance_ to null makes the next getInstance build a fresh provider
        // over this test's application.
        Field instance = SharePrefsDataProvider.class.getDeclaredField("instance_");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void temporaryUpgradeIsPremiumUntilItsDate() {
        assertFalse(VersionUtils.isPremium());
        // An upgrade date one day in the past does not make the user premium, and the edition
        // stays lite.
        VersionUtils.setUpgradeDate(new Date(System.currentTimeMillis() - DAY));
        assertFalse(VersionUtils.isPremium());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.lite_edition), VersionUtils.getEdition());

        // A date two days ahead makes the user premium and the edition TempUpgrade.
        VersionUtils.setUpgradeDate(new Date(System.currentTimeMillis() + 2 * DAY));
        assertTrue(VersionUtils.isPremium());
        assertEquals("TempUpgrade", VersionUtils.getEdition());
    }

    @Test
    public void premiumTrialLiftsTheLiteFolderLimitForThirtyDays() {
        // Once this folder exists, a lite user without a trial may not create another.
        Folder.createNew("Clients");
        SharePrefsDataProvider prefs = SharePrefsDataProvider.getInstance();
        assertTrue(prefs.hasPremiumTrialExpired());    // never granted
        assertFalse(VersionUtils.mayUserCreateFolder());

        prefs.grantForPremTrial();
        assertFalse(prefs.hasPremiumTrialExpired());
        assertTrue(VersionUtils.mayUserCreateFolder());
        long expiry = ScanBizCardApplication.getInstance().getSharedPreferences().getLong("sbc_prem_trial_expiration_date", 0);
        // The trial expiry must be 30 days ahead, allowing one minute of difference for the time
        // the test takes.
        assertEquals(30 * DAY, expiry - System.currentTimeMillis(), 60 * 1000L);

        // Moving the stored expiry 1 ms into the past ends the trial; commit writes it
        // synchronously, so the next read sees it.
        ScanBizCardApplication.getInstance().getSharedPreferences().edit()
                .putLong("sbc_prem_trial_expiration_date", System.currentTimeMillis() - 1).commit();
        assertTrue(prefs.hasPremiumTrialExpired());
        assertFalse(VersionUtils.mayUserCreateFolder());
    }

    @Test
    public void liteExportsStopAtTheirLimitUnlessPremium() {
        // Five Sugar exports pass, and the check after the fifth one is restricted.
        for (int i = 0; i < 5; i++) {
            assertFalse(VersionUtils.isSugarRestricted());
            VersionUtils.incSugarUsage();
        }
        assertTrue(VersionUtils.isSugarRestricted());
        // Salesforce allows one export: restricted after the second one.
        VersionUtils.incSalesforceUsage();
        assertFalse(VersionUtils.isSalesforceRestricted());
        VersionUtils.incSalesforceUsage();
        assertTrue(VersionUtils.isSalesforceRestricted());

        // A future upgrade date lifts both limits, whatever the counters say.
        VersionUtils.setUpgradeDate(new Date(System.currentTimeMillis() + 2 * DAY));
        assertFalse(VersionUtils.isSugarRestricted());
        assertFalse(VersionUtils.isSalesforceRestricted());
    }
}
