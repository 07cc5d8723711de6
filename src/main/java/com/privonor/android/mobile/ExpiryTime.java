/*
 * Holds an immutable expiry instant as epoch milliseconds. Factories convert seconds, Dates and
 * offsets from the current clock into that value, and checks compare against a supplied or current
 * instant.
 */
package com.privonor.android.mobile;

import java.util.Date;

public final class ExpiryTime {
    private final long epochMillis;

    public static ExpiryTime ofEpochMillis(long millis) {
        return new ExpiryTime(millis);
    }

    public static ExpiryTime ofEpochSecs(long secs) {
        return ExpiryTime.ofEpochMillis(secs * 1000);
    }

    public static ExpiryTime ofRelativeMillis(long millis) {
        // Offset is added to the clock read at call time, e.g. 1500 at clock 1,000,000 gives
        // 1,001,500.
        return ExpiryTime.ofEpochMillis(now().toEpochMillis() + millis);
    }

    public static ExpiryTime ofRelativeSecs(long secs) {
        return ExpiryTime.ofRelativeMillis(secs * 1000);
    }

    public static ExpiryTime ofDate(Date date) {
        return ExpiryTime.ofEpochMillis(date.getTime());
    }

    public static ExpiryTime now() {
        return ExpiryTime.ofEpochMillis(System.currentTimeMillis());
    }

    public boolean isExpired() {
        return this.isExpiredAtMillis(ExpiryTime.now().toEpochMillis());
    }

    public boolean isExpiredAt(Date date) {
        return this.isExpiredAtMillis(date.getTime());
    }

    public boolean isExpiredAtMillis(long millis) {
        // Inclusive test: an expiry equal to the given instant already counts as expired.
        return this.epochMillis <= millis;
    }

    public boolean isExpiredAtSecs(long secs) {
        return this.isExpiredAtMillis(secs * 1000);
    }

    public long toEpochSecs() {
        // Integer division truncates, so 1999 ms becomes 1 second.
        return this.epochMillis / 1000;
    }

    public long toEpochMillis() {
        return this.epochMillis;
    }

    public Date toDate() {
        return new Date(this.toEpochMillis());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ExpiryTime)) return false;

        ExpiryTime other = (ExpiryTime) o;
        return this.epochMillis == other.epochMillis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.epochMillis);
    }

    long toRemainingSecsFrom(long nowSecs) {
        // Clamped at zero, e.g. expiry 100 s with now 130 gives 0, with now 40 gives 60.
        return Math.max(0, this.toEpochSecs() - nowSecs);
    }

    private ExpiryTime(long epochMillis) {
        this.epochMillis = epochMillis;
    }
}
