package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Receives the outcome of a purchase history request. Called on the main thread.
 */
public interface PurchaseHistoryResponseListener {
    /**
     * @param purchases {@code null} unless the result is OK.
     */
    void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);
}
