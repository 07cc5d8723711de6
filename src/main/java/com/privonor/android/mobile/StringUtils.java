package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Locale;

final class StringUtils {

    /**
     * String.format with Locale.ROOT, so numbers come out the same whatever the device locale is.
     * This matters where the result is not only read by people, e.g. the URL path
     * "api/v2/project/%d/order/%d" must keep ASCII digits.
     */
    @NonNull
    public static String format(@NonNull final String format, final Object... args) {
        return String.format(Locale.ROOT, format, args);
    }

    private StringUtils() {
    }
}
