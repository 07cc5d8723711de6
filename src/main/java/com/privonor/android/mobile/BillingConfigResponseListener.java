package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the outcome of a billing configuration request. Called on the main thread.
 */
public interface BillingConfigResponseListener {
    /**
     * @param countryCode {@code null} unless the result is OK.
     */
    void onBillingConfigResponse(@NonNull BillingResult billingResult, @Nullable String countryCode);
}
