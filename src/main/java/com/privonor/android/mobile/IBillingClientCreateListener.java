package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Receives the outcome of {@link BillingClient.Builder#buildAsync}. Validation failures arrive on
 * the calling thread, the rest on a worker thread.
 */
public interface IBillingClientCreateListener {
    void onBillingClientCreated(@NonNull BillingClient billingClient);

    void onBillingClientCreateFailed(@NonNull BillingResult creationResult);
}
