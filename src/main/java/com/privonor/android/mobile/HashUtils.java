/*
 * Hashing helpers. The Optional-returning methods give a hash only when the input is non-null and
 * the supplied function yields one; otherwise they return Optional.empty(). computeStableHash64
 * turns a string's UTF-8 bytes into a 64-bit value with a byte-wise xor-multiply loop followed by
 * a shift-xor-multiply mix.
 */
package com.privonor.android.mobile;

import android.util.Pair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

final class HashUtils {

    /**
     * Starting value of the byte loop in computeStableHash64; FNV_PRIME below is the multiplier
     * applied after each byte is xored in.
     */
    private static final long FNV_OFFSET_BASIS;
    private static final long FNV_PRIME;
    static
    {
        FNV_OFFSET_BASIS = 0xcbf29ce484222325L;
        FNV_PRIME = 1099511628211L;
    }

    public static <T> Optional<Integer> computeHashIfNotNull(T value)
    {
        // Uses the value's own hashCode, so any non-null value gives a present result.
        return computeHashIfNotNull(value, v -> Optional.of(v.hashCode()));
    }

    public static <T> Optional<Integer> computeHashIfNotNull(T value, Function<T, Optional<Integer>> function)
    {
        // A null value short-circuits to empty without calling the function; otherwise the
        // function's Optional is returned as is, including when it is empty.
        return Optional.ofNullable(value).flatMap(function);
    }

    public static <T> Optional<Integer> computeHashIfNotNullList(List<T> list, Function<T, Optional<Integer>> function)
    {
        // Collects the present per-element hashes, in list order, into a fresh list and returns
        // that list's hashCode. Null elements and elements whose function result is empty are
        // skipped. If no element yields a hash, or the list is empty, the reduction stays at its
        // empty identity and the result is empty. Example: [a, null, b] with a→1 and b→empty gives
        // [1], whose List hashCode is 31*1+1 = 32.
        return computeHashIfNotNull(list, elements ->
                elements.stream()
                        .filter(Objects::nonNull)
                        .map(function)
                        .map(maybeHash -> maybeHash.orElse(null))
                        .filter(Objects::nonNull)
                        .reduce(Optional.<List<Integer>>empty(), (hashesSoFar, hash) ->
                                OptionalUtils.fold(
                                        hashesSoFar,
                                        hashes -> {
                                            // Prepare a new instance of list to mutate below.
                                            List<Integer> hashesCopy = new ArrayList<>(hashes.size() + 1);
                                            {
                                                // Copying leaves the list held by the previous
                                                // reduction step unchanged, so no earlier partial
                                                // result is mutated.
                                                hashesCopy.addAll(hashes);
                                            }

                                            return Optional.of(hashesCopy);
                                        },
                                        () ->
                                                Optional.<List<Integer>>of(new ArrayList<>(1))
                                )
                                        .map(r -> {
                                            // Append new element.
                                            r.add(hash);
                                            return r;
                                        }),
                                (left, right) ->
                                        OptionalUtils.fold(
                                                left,
                                                v1 ->
                                                        OptionalUtils.fold(
                                                                right,
                                                                v2 -> Optional.of(Collections.singletonList(Pair.create(v1, v2).hashCode())),
                                                                () -> left
                                                        ),
                                                () -> right
                                        )
                        )
                        .map(Object::hashCode)
        );
    }

    public static long computeStableHash64(String str)
    {
        // A null str throws NullPointerException here. An empty string skips the loop, so only the
        // mix below is applied to the starting constant.
        final byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        long hash = FNV_OFFSET_BASIS;
        for (final byte b : bytes)
        {
            // Java bytes are signed. Masking keeps a byte such as 0xC3 as 195 instead of -61,
            // which would otherwise xor ones into the upper 56 bits.
            final int unsignedByte = b & 0xFF;
            hash ^= unsignedByte;
            // Long multiplication wraps modulo 2^64, so long inputs never raise an overflow error.
            hash *= FNV_PRIME;
        }

        // Mix the hash.
        hash ^= hash >>> 33;
        // Each xor with the value shifted right by 33 folds high-order bits into the low-order
        // half, and each multiply carries them back upward, so every input byte can affect all
        // output bits.
        hash *= (-49064778989728563L);
        hash ^= hash >>> 33;
        hash *= (-4265267296055464877L);
        hash ^= hash >>> 33;

        return hash;
    }

}
