package com.fenbetec;

import replacement.ReplacementServer;

/**
 * The application the tests run (robolectric.properties): the app's own, with the replacement servers
 * started first, so that every base URL the app reads points at them whichever test loads it first.
 */
public class TestApplication extends ScanBizCardApplication {
  @Override
  public void onCreate() {
    ReplacementServer.start();
    super.onCreate();
  }
}
