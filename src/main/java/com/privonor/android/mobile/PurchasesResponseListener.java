package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Receives the outcome of {@link BillingClient#queryPurchasesAsync}. Called on the main thread.
 */
public interface PurchasesResponseListener {
    /**
     * @param purchases {@code null} unless the result is OK.
     */
    void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);
}
