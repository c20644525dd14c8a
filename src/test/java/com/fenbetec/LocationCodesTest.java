/*
 * Opens location_codes.json from the app assets under Robolectric and parses it with Gson into the
 * same LocationWrapper types the recogniser uses. It then finds the US entry by abbreviation and
 * checks its name and that California is among its states.
 */
package com.fenbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenbelix.imageProcessor.results.wrapper.Country;
import com.fenbelix.imageProcessor.results.wrapper.LocationWrapper;
import com.google.gson.Gson;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The address recogniser's country and state table, read from the app's assets as the OCR code reads it. */
@RunWith(RobolectricTestRunner.class)
public class LocationCodesTest {
  @Test
  public void countriesAndStatesLoadFromAssets() throws Exception {
    LocationWrapper wrapper;
    // try-with-resources closes the asset stream once parsing is done, even if parsing throws.
    try (Reader reader = new InputStreamReader(
        RuntimeEnvironment.getApplication().getAssets().open("location_codes.json"), StandardCharsets.UTF_8)) {
      wrapper = new Gson().fromJson(reader, LocationWrapper.class);
    }
    Country us = null;
    // The loop keeps the last match. If none matches, us stays null and the next line throws,
    // which fails the test.
    for (Country country : wrapper.getCountries()) {
      if ("US".equals(country.getAbbreviation())) {
        us = country;
      }
    }
    assertEquals("United States", us.getName());
    assertTrue(us.getStates().stream().anyMatch(s -> "CA".equals(s.getAbbreviation()) && "California".equals(s.getName())));
  }
}
