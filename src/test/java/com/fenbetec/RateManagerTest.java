package com.fenbetec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rate prompt's state as NextStepActivity sets it and HomeActivity consumes it. */
@RunWith(RobolectricTestRunner.class)
public class RateManagerTest {
  @Test
  public void immediateRequestFromAnExportIsSeenAndClearedByHome() {
    RateManager rate = RateManager.getInstance();
    assertFalse(rate.isImmediateRate());
    rate.setImmidiateRate("EXPORTTRUE");   // NextStepActivity after an export, status 0 or 4
    assertTrue(rate.isImmediateRate());     // HomeActivity.onResumeCalled shows the dialog
    rate.setImmidiateRate(false);
    assertFalse(rate.isImmediateRate());
  }
}
