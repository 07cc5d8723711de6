package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Starts timing when created. Each stop reports the label with the milliseconds elapsed since
 * then, e.g. "[Consume] Total (elapsed=42ms)". The report is passed to the consumer as a whole,
 * with no format arguments.
 */
final class StartStopWatch {
    private final long startNanos = System.nanoTime();
    private long stopNanos;
    private boolean stopped;

    /**
     * Stops the watch for good; a later stop reports the same time again.
     */
    public void stop(@NonNull final String label, @NonNull final Consumer<String> report) {
        stop(true, label, report);
    }

    /**
     * With halt false the watch keeps running, so a sequence of calls reports the time of each
     * step counted from the start.
     */
    public void stop(final boolean halt, @NonNull final String label, @NonNull final Consumer<String> report) {
        final long elapsedNanos;
        synchronized (this) {
            final long nowNanos = stopped ? stopNanos : System.nanoTime();
            if (halt && !stopped) {
                stopNanos = nowNanos;
                stopped = true;
            }
            elapsedNanos = nowNanos - startNanos;
        }
        report.accept(label + " (elapsed=" + TimeUnit.NANOSECONDS.toMillis(elapsedNanos) + "ms)");
    }
}
