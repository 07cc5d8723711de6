/*
 * Tests ExpiryTime's boundary and unit rules: an expiry is reached at its own instant, relative
 * factories count from the current time, equality ignores which unit built the value, and the time
 * left is whole seconds that never go below zero.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExpiryTimeTest {
    @Test
    public void expiryIsInclusiveOfItsInstant() {
        final ExpiryTime expiry = ExpiryTime.ofEpochSecs(5);
        assertFalse(expiry.isExpiredAtMillis(4_999));
        assertTrue(expiry.isExpiredAtMillis(5_000));
        assertTrue(expiry.isExpiredAtSecs(5));
        assertFalse(expiry.isExpiredAtSecs(4));
    }

    @Test
    public void relativeExpiryIsCountedFromNow() {
        assertFalse(ExpiryTime.ofRelativeSecs(60).isExpired());
        assertTrue(ExpiryTime.ofRelativeSecs(-1).isExpired());
        final long before = System.currentTimeMillis();
        final long relative = ExpiryTime.ofRelativeMillis(10_000).toEpochMillis();
        // The clock moves during the call, so the result is bounded by the time before and after
        // it, each plus 10 seconds.
        assertTrue(relative >= before + 10_000 && relative <= System.currentTimeMillis() + 10_000);
    }

    @Test
    public void factoriesWithTheSameInstantAreEqual() {
        assertEquals(ExpiryTime.ofEpochMillis(7_000), ExpiryTime.ofEpochSecs(7));
        assertEquals(ExpiryTime.ofEpochMillis(7_000).hashCode(), ExpiryTime.ofEpochSecs(7).hashCode());
    }

    @Test
    public void remainingSecsAreWholeAndNeverNegative() {
        // 1999 ms less 1 s leaves 999 ms, which floors to 0 whole seconds; a past expiry also
        // gives 0, and 14 less 10 gives 4.
        assertEquals(0, ExpiryTime.ofEpochMillis(1_999).toRemainingSecsFrom(1));
        assertEquals(0, ExpiryTime.ofEpochSecs(5).toRemainingSecsFrom(10));
        assertEquals(4, ExpiryTime.ofEpochSecs(14).toRemainingSecsFrom(10));
    }
}
