package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Receives the purchases made through billing flows, or made outside of them and tracked by the
 * client. Called on the main thread.
 */
public interface PurchasesUpdatedListener {
    /**
     * @param purchases {@code null} unless the result is OK.
     */
    void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);
}
