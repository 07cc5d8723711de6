package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The period in which a one-time offer is valid, in milliseconds since the epoch. Missing bounds
 * read as 0.
 */
final class ValidTimeWindow {
    private final long startTimeMillis;
    private final long endTimeMillis;

    ValidTimeWindow(@NonNull JSONObject json) {
        startTimeMillis = json.optLong("startTimeMillis");
        endTimeMillis = json.optLong("endTimeMillis");
    }
}
