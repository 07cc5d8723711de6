package com.privonor.android.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Tracks whether the application's activities are paused, that is, whether none of them is in the
 * foreground. Until an activity pauses, the application counts as not paused, since the monitor is
 * normally created while an activity is running.
 */
final class FocusMonitor {
    /**
     * Written on the main thread by the lifecycle callbacks, read from worker threads.
     */
    private volatile boolean paused = false;

    FocusMonitor(@NonNull Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                paused = false;
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                // Switching between two activities of the application pauses the first before the
                // second resumes, so the flag is only briefly set then.
                paused = true;
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    public boolean isPaused() {
        return paused;
    }
}
