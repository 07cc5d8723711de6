package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Period between two successive event queries. Compared by value.
 */
public final class EventQueryPeriod {
    private final long periodMillis;

    private EventQueryPeriod(long periodMillis) {
        this.periodMillis = periodMillis;
    }

    /**
     * @throws IllegalArgumentException if the period is not positive.
     */
    @NonNull
    public static EventQueryPeriod ofMillis(long periodMillis) throws IllegalArgumentException {
        // A zero period would re-run the query job without any pause.
        if (periodMillis <= 0) {
            throw new IllegalArgumentException("An event query period must be positive (period_millis=" + periodMillis + ")");
        }
        return new EventQueryPeriod(periodMillis);
    }

    public long getPeriodMillis() {
        return periodMillis;
    }

    /**
     * Whether this period is strictly longer than the other one.
     */
    public boolean greater(@NonNull EventQueryPeriod other) {
        return periodMillis > other.periodMillis;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EventQueryPeriod)) {
            return false;
        }
        return periodMillis == ((EventQueryPeriod) obj).periodMillis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(periodMillis);
    }

    @NonNull
    @Override
    public String toString() {
        return periodMillis + "ms";
    }
}
