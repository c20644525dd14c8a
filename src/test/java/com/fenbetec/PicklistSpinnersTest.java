/*
 * Exercises the two picklist spinners outside any screen: a single-choice spinner that starts with
 * nothing selected, and a multi-choice spinner that keeps a semicolon-separated default and
 * reports matches in adapter order. Both run in a bare activity. The single-choice test idles the
 * main looper after each selection because AdapterView posts its selection callbacks rather than
 * calling them inline.
 */
package com.fenbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Salesforce required-fields screens read picklist values through these two spinners. */
@RunWith(RobolectricTestRunner.class)
public class PicklistSpinnersTest {
  /**
   * One bare activity per test instance supplies the context for the spinners and adapters.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  private ArrayAdapter<String> adapter(String... values) {
    // Copies the values into an ArrayList so the adapter gets a growable list. A list from
    // Arrays.asList alone is fixed-size, and ArrayAdapter would throw on add or remove.
    return new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new ArrayList<>(Arrays.asList(values)));
  }

  @Test
  public void noDefaultSpinnerHasNoValueUntilOneIsChosen() {
    NoDefaultSpinner spinner = new NoDefaultSpinner(activity);
    final List<Object> chosen = new ArrayList<>();
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Records what the spinner itself reports as selected at callback time, not the position
        // argument.
        chosen.add(parent.getSelectedItem());
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
    activity.setContentView(spinner);
    ArrayAdapter<String> values = adapter("Hot", "Warm", "Cold");
    spinner.setAdapter(values);
    spinner.setSelection(values.getPosition("Frozen")); // not in the list: -1, as the screens pass it
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(spinner.getSelectedItem());
    assertTrue(chosen.isEmpty());

    spinner.setSelection(values.getPosition("Warm"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Warm", spinner.getSelectedItem());
    // Compared as a set because only the chosen value matters, not how many times the callback
    // fired for it.
    assertEquals(Collections.singleton("Warm"), new HashSet<>(chosen));
  }

  @Test
  public void multiSpinnerReportsChosenValuesInListOrder() {
    // Built with a null second argument, so it starts with no default values.
    MultiSpinner spinner = new MultiSpinner(activity, (String) null);
    assertFalse(spinner.isDefaultSet());
    // The default is set before any adapter exists. Gone matches no entry once the adapter
    // arrives, and it is dropped from the result.
    spinner.setSelectedValues("Cold;Hot;Gone");
    assertTrue(spinner.isDefaultSet());
    spinner.setAdapter(adapter("Hot", "Warm", "Cold"));
    // Output follows adapter order, Hot before Cold, not the default string's order of Cold then
    // Hot.
    assertEquals("Hot; Cold", spinner.getSelectedItemsDelimited("; "));

    // Clearing with null unsets the default and gives an empty delimited string, not null.
    spinner.setSelectedValues(null);
    assertFalse(spinner.isDefaultSet());
    assertEquals("", spinner.getSelectedItemsDelimited("; "));
  }
}
