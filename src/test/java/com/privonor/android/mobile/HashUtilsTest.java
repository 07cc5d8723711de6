/*
 * Checks two hashing helpers. The list hash skips null elements and elements whose own hash is
 * absent, then combines the rest in order the way List.hashCode does, and gives empty when nothing
 * is left. The 64-bit string hash is pinned to fixed reference values.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Function;

import org.junit.Test;

public class HashUtilsTest {
    /** 99 stands for an element whose own hash is absent. */
    private static final Function<Integer, Optional<Integer>> HASH =
            v -> (v == 99) ? Optional.empty() : Optional.of(v);

    @Test
    public void listHashIsEmptyWhenNothingHashable() {
        assertEquals(Optional.empty(), HashUtils.computeHashIfNotNullList(null, HASH));
        assertEquals(Optional.empty(), HashUtils.computeHashIfNotNullList(Collections.emptyList(), HASH));
        // Null is skipped and 99 has no hash, so nothing is left to combine and the result is
        // empty rather than a hash of an empty list.
        assertEquals(Optional.empty(), HashUtils.computeHashIfNotNullList(Arrays.asList(null, 99), HASH));
    }

    @Test
    public void listHashSkipsNullsAndAbsentHashesAndKeepsOrder() {
        // List.hashCode of [5, 7] is (31 + 5) * 31 + 7.
        assertEquals(Optional.of(1123), HashUtils.computeHashIfNotNullList(Arrays.asList(null, 5, 99, 7), HASH));
        // Reversing the elements changes the value from (31+5)*31+7 = 1123 to (31+7)*31+5 = 1183,
        // which shows that order counts.
        assertEquals(Optional.of((31 + 7) * 31 + 5), HashUtils.computeHashIfNotNullList(Arrays.asList(7, 5), HASH));
    }

    @Test
    public void stableHash64IsFnv1aOfUtf8BytesWithFinalMix() {
        // Reference value computed independently (FNV-1a 64 over UTF-8, then the murmur3 fmix64).
        assertEquals(-8393905506534255847L, HashUtils.computeStableHash64("h\u00e9llo \u20ac"));
        // Empty input still yields a fixed nonzero value rather than a special marker such as
        // zero.
        assertEquals(-1166397803181037274L, HashUtils.computeStableHash64(""));
    }
}
