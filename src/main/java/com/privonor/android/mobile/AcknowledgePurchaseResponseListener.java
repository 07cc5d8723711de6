package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Receives the outcome of acknowledging a purchase. Called on the main thread.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}
