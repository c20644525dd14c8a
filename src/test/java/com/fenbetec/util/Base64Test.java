/*
 * Checks the project's Base64 code against java.util.Base64. Base64OutputStream writes encoded
 * text into a Writer as bytes are pumped through it, and Base64.decode turns text back into bytes
 * or throws Base64DecoderException.
 */
package com.fenbetec.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fenbetec.StreamUtils;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Random;
import org.junit.Test;

/** The WebSync photo payload (Base64OutputStream as WebSyncRPC uses it) and Salesforce's validFor decoding. */
public class Base64Test {
  @Test
  public void photoPayloadRoundTripsForEveryTailLength() throws Exception {
    // Sizes 0 to 3 cover each remainder of 3, and 30001 spans three 10240-byte pump chunks.
    for (int size : new int[] {0, 1, 2, 3, 30001}) {
      byte[] photo = new byte[size];
      // Seeding with the size makes each payload the same on every run.
      new Random(size).nextBytes(photo);
      StringWriter stringWriter = new StringWriter();
      OutputStream base64Out = new Base64OutputStream(new BufferedWriter(stringWriter, 10 * 10240));
      StreamUtils.pump(new ByteArrayInputStream(photo), base64Out, 10240);
      // Both flush and close run before the StringWriter is read, so nothing is left in the
      // BufferedWriter.
      base64Out.flush();
      base64Out.close();
      String text = stringWriter.toString();
      assertEquals(java.util.Base64.getEncoder().encodeToString(photo), text);
      assertArrayEquals(photo, Base64.decode(text));
    }
  }

  @Test
  public void decodeReadsValidForBitmaskAndRejectsOtherText() throws Exception {
    // The newline between groups is skipped, and the padded last group yields one byte, four bytes
    // in all.
    assertArrayEquals(new byte[] {(byte) 0x80, 0, 0, 1}, Base64.decode("gAAA\nAQ=="));
    try {
      Base64.decode("not*base64");
      fail();
    } catch (Base64DecoderException expected) {
    }
  }
}
