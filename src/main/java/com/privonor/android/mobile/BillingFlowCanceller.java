package com.privonor.android.mobile;

import androidx.annotation.Nullable;

/**
 * Handle through which the caller cancels a billing flow it started. Cancelling is one-way and
 * thread-safe; cancelling again does nothing.
 */
public final class BillingFlowCanceller {
    private final Object lock = new Object();
    // Guarded by `lock`
    private boolean cancelled = false;
    // Guarded by `lock`
    @Nullable
    private Runnable callback = null;

    public boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    /**
     * Sets the action to run on cancellation, replacing any earlier one. If the canceller has
     * already been cancelled, the action runs at once on the calling thread.
     */
    void setCallback(@Nullable Runnable callback) {
        final boolean runNow;
        synchronized (lock) {
            runNow = cancelled;
            this.callback = runNow ? null : callback;
        }
        if (runNow && callback != null) {
            callback.run();
        }
    }

    /**
     * Cancels the flow. The callback, if one is set, runs once on the calling thread.
     */
    public void cancel() {
        final Runnable toRun;
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            cancelled = true;
            toRun = callback;
            callback = null;
        }
        // Run outside the lock, so the callback may use this canceller freely.
        if (toRun != null) {
            toRun.run();
        }
    }
}
