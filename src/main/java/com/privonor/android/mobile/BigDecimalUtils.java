package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class BigDecimalUtils {

    private static final int MICROS_SCALE = 6;

    /**
     * Parses the plain or scientific decimal text BigDecimal accepts; anything else is a left.
     */
    @NonNull
    public static Either<Error, BigDecimal> fromString(final String value) {
        try {
            return Either.right(new BigDecimal(value));
        } catch (final Exception e) {
            return Either.left(Error.of(e, "Failed to parse a decimal number (value=%s)", value));
        }
    }

    /**
     * The amount in millionths, as a whole number: 1.99 gives 1990000. A fraction of a micro is
     * rounded half up.
     */
    @NonNull
    public static BigDecimal toMicros(@NonNull final BigDecimal amount) {
        return amount.movePointRight(MICROS_SCALE).setScale(0, RoundingMode.HALF_UP);
    }

    /**
     * Reads key as text, as toMicros(..).toPlainString() writes it, and gives its exact long value.
     * A missing key, text that does not parse and a value with a fraction or out of the long range
     * are all lefts.
     */
    @NonNull
    public static Either<Error, Long> fromJsonStringAsLong(@NonNull final JSONObject json, @NonNull final String key) {
        final String value = json.optString(key, null);
        if (value == null) {
            return Either.left(Error.of("Missing a decimal number (key=%s)", key));
        }
        return fromString(value).flatMapRight(number -> {
            try {
                return Either.right(number.longValueExact());
            } catch (final ArithmeticException e) {
                return Either.left(Error.of(e, "Decimal number is not a whole long (key=%s value=%s)", key, value));
            }
        });
    }

    private BigDecimalUtils() {
    }
}
