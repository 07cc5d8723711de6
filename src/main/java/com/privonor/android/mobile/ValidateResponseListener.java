package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the outcome of {@link BillingClient#validateAsync}. Called on the main thread.
 */
public interface ValidateResponseListener {
    /**
     * @param purchaseToken the validated purchase's token; {@code null} unless the result is OK.
     */
    void onValidateResponse(@NonNull BillingResult billingResult, @Nullable String purchaseToken);
}
