package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * How often events are queried and for how long. A profile expires after its maximum number of
 * query ticks or after its timeout; a value of 0 or less means no limit of that kind.
 */
public final class EventQueryProfile {
    /**
     * Period of {@link #once()}. Its single query runs at once; the period only paces the retries
     * while the application is paused.
     */
    private static final long ONCE_PERIOD_MILLIS = 1_000L;

    @NonNull
    private final EventQueryPeriod period;
    private final int maxTickCount;
    private final long timeoutMillis;

    private EventQueryProfile(@NonNull EventQueryPeriod period, int maxTickCount, long timeoutMillis) {
        this.period = period;
        this.maxTickCount = maxTickCount;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * A profile that expires after a single query.
     */
    @NonNull
    public static EventQueryProfile once() {
        return OnceHolder.INSTANCE;
    }

    /**
     * A profile that never expires.
     */
    @NonNull
    public static EventQueryProfile createInfinite(@NonNull EventQueryPeriod period) {
        return new EventQueryProfile(period, 0, 0);
    }

    /**
     * A profile that expires after maxTickCount queries or timeoutMillis of active querying,
     * whichever comes first; 0 or less turns the respective limit off.
     */
    @NonNull
    public static EventQueryProfile create(@NonNull EventQueryPeriod period, int maxTickCount, long timeoutMillis) {
        return new EventQueryProfile(period, maxTickCount, timeoutMillis);
    }

    @NonNull
    public EventQueryPeriod getPeriod() {
        return period;
    }

    public int getMaxTickCount() {
        return maxTickCount;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    @NonNull
    @Override
    public String toString() {
        return StringUtils.format(
                "%s(period=%dms maxTickCount=%s timeout=%s)",
                getClass().getSimpleName(),
                period.getPeriodMillis(),
                maxTickCount > 0 ? maxTickCount : "n/a",
                timeoutMillis > 0 ? (timeoutMillis + "ms") : "n/a");
    }

    private static final class OnceHolder {
        static final EventQueryProfile INSTANCE =
                new EventQueryProfile(EventQueryPeriod.ofMillis(ONCE_PERIOD_MILLIS), 1, 0);
    }
}
