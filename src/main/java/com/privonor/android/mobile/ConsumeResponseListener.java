package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the outcome of {@link BillingClient#consumeAsync}. Called on the main thread.
 */
public interface ConsumeResponseListener {
    /**
     * @param purchaseToken the consumed purchase's token; {@code null} unless the result is OK.
     */
    void onConsumeResponse(@NonNull BillingResult billingResult, @Nullable String purchaseToken);
}
