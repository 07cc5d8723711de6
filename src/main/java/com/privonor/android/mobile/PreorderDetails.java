package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Pre-order times of a one-time offer, in milliseconds since the epoch. Missing times read as 0.
 */
final class PreorderDetails {
    private final long preorderReleaseTimeMillis;
    private final long preorderPresaleEndTimeMillis;

    PreorderDetails(@NonNull JSONObject json) {
        preorderReleaseTimeMillis = json.optLong("preorderReleaseTimeMillis");
        preorderPresaleEndTimeMillis = json.optLong("preorderPresaleEndTimeMillis");
    }
}
