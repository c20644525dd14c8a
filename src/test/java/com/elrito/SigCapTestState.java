package com.elrito;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;

/** Clears the signature-capture singletons and stops their request queue: Robolectric keeps statics across tests of one sandbox. */
public final class SigCapTestState {
  private SigCapTestState() {
  }

  public static void clear() throws Exception {
    // a request of an earlier test still on its way would deliver into this one
    Field queue = Class.forName("com.elrito.util.CBUtil").getDeclaredField("mRequestQueue");
    queue.setAccessible(true);
    RequestQueue old = (RequestQueue) queue.get(null);
    if (old != null) {
      old.cancelAll(request -> true);
      old.stop();
    }
    String[][] statics = {{"com.elrito.data.CBSigCapData", "_instance"}, {"com.elrito.util.CBPreferences", "preferences"},
        {"com.elrito.util.CBUtil", "mRequestQueue"}, {"com.elrito.core.CBAccountManager", "tokenBean"},
        {"com.elrito.core.CBAccountManager", "email"}, {"com.elrito.core.CBExternalPrincipalsManager", "instance"}};
    for (String[] s : statics) {
      Field f = Class.forName(s[0]).getDeclaredField(s[1]);
      f.setAccessible(true);
      f.set(null, null);
    }
  }
}
