package com.fenbetec;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.elrito.core.CBSigCapManager;
import com.elrito.util.CBUtil;
import com.fenbetec.util.SBCUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.TestLifecycleApplication;

import replacement.ReplacementServer;

/**
 * The application the tests run (robolectric.properties): the app's own, with the replacement servers
 * started first, so that every base URL the app reads points at them whichever test loads it first.
 * When a test ends, nothing it started may deliver into the next one (Robolectric keeps statics and
 * the main looper of a sandbox): the app's background tasks finish and hand over their results, the
 * app's request queues drop what is still on its way and the signature-capture poll stops.
 */
public class TestApplication extends ScanBizCardApplication implements TestLifecycleApplication {
  @Override
  public void onCreate() {
    ReplacementServer.start();
    super.onCreate();
  }

  @Override
  public void beforeTest(Method method) {
  }

  @Override
  public void prepareTest(Object test) {
  }

  @Override
  public void afterTest(Method method) {
    long end = System.currentTimeMillis() + 60_000;
    while (!tasksIdle()) {
      shadowOf(Looper.getMainLooper()).idle();
      if (System.currentTimeMillis() > end) throw new AssertionError("background tasks still running after " + method.getName());
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
    CBSigCapManager.stopTimer();
    for (Class<?> util : new Class<?>[] {CBUtil.class, SBCUtil.class}) {
      try {
        Field field = util.getDeclaredField("mRequestQueue");
        field.setAccessible(true);
        RequestQueue queue = (RequestQueue) field.get(null);
        if (queue != null) {
          queue.cancelAll(request -> true);
        }
      } catch (ReflectiveOperationException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** No task is queued on or running in the AsyncTask pool or the app's own CustomAsyncTask pool. */
  public static boolean tasksIdle() {
    for (Executor executor : new Executor[] {AsyncTask.THREAD_POOL_EXECUTOR, CustomAsyncTask.DUAL_THREAD_EXECUTOR}) {
      ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
      if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) return false;
    }
    return true;
  }
}
