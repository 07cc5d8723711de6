package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Purchase limits of a one-time offer. Missing quantities read as 0.
 */
final class LimitedQuantityInfo {
    private final int maximumQuantity;
    private final int remainingQuantity;

    LimitedQuantityInfo(@NonNull JSONObject json) {
        maximumQuantity = json.optInt("maximumQuantity");
        remainingQuantity = json.optInt("remainingQuantity");
    }
}
