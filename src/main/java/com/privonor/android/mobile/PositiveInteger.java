package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * An int greater than zero.
 */
public final class PositiveInteger {
    private final int value;

    private PositiveInteger(final int value) {
        this.value = value;
    }

    /**
     * Zero and negative values are a left.
     */
    @NonNull
    public static Either<Error, PositiveInteger> create(final int value) {
        return value > 0
                ? Either.right(new PositiveInteger(value))
                : Either.left(Error.of("Expected a positive integer (value=%d)", value));
    }

    public int getValue() {
        return value;
    }
}
