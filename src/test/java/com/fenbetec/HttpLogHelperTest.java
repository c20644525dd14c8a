/*
 * Writes two RequestLog entries through the shared HttpLogHelper instance and reads the whole log
 * back as one string. Order is checked by the position of each URL line. The text between the two
 * URL lines must have no body line, since the first entry set none. The checks use indexOf and
 * contains, so other entries already in the log do not affect them.
 */
package com.fenbetec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HTTP log the QA viewer reads: each request the tasks log, in order, with the masked header they set. */
@RunWith(RobolectricTestRunner.class)
public class HttpLogHelperTest {
  @Test
  public void entriesAreAppendedInOrderWithWhatTheTaskSet() {
    RequestLog settings = new RequestLog();
    settings.setmUrl("https://org.example/services/apexrest/fenbetec/Settings/userId=U1");
    settings.setHeader("Authorization", "OAuth ****");
    settings.setResponse("{\"id\":\"S1\"}");
    HttpLogHelper.getInstance().writeLogs(settings);
    RequestLog contacts = new RequestLog();
    contacts.setmUrl("https://contacts.example//contacts");
    contacts.setBody("{\"contacts\":[]}");
    contacts.setResponse("{}");
    HttpLogHelper.getInstance().writeLogs(contacts);

    String log = HttpLogHelper.getInstance().readLogs();
    int first = log.indexOf("URL: https://org.example/services/apexrest/fenbetec/Settings/userId=U1");
    int second = log.indexOf("URL: https://contacts.example//contacts");
    // A second index above the first shows that the later write follows the earlier one.
    assertTrue(first >= 0 && second > first);
    assertTrue(log.contains("Authorization: OAuth ****\n"));
    assertTrue(log.contains("Body: {\"contacts\":[]}\n"));
    // Only the span from the first URL up to the second is searched, so the second entry's own
    // body line does not count.
    assertFalse(log.substring(first, second).contains("Body:"));
  }
}
