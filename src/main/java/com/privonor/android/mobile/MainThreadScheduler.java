/*
 * Posts runnables to the main looper through one Handler for the whole process; scheduleDelayed
 * waits the given milliseconds first.
 */
package com.privonor.android.mobile;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

final class MainThreadScheduler {
  /**
   * createAsync makes posted messages asynchronous, so sync barriers don't hold them back.
   */
  private final Handler handler =
      HandlerCompat.createAsync(Looper.getMainLooper());

  public static void schedule(Runnable runnable) {
    InstanceHolder.instance.handler.post(runnable);
  }

  public static void scheduleDelayed(Runnable runnable, long delayMillis) {
    InstanceHolder.instance.handler.postDelayed(runnable, delayMillis);
  }

  private MainThreadScheduler() {
  }

  static final class InstanceHolder {
    public static final MainThreadScheduler instance = new MainThreadScheduler();
  }
}
