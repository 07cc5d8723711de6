package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the outcome of {@link BillingClient#getAuthenticationToken}. Called on the main thread.
 */
public interface IAuthenticationTokenCallback {
    /**
     * @param authToken {@code null} unless the result is OK.
     */
    void onAuthenticationTokenReceived(@NonNull BillingResult billingResult, @Nullable AuthToken authToken);
}
