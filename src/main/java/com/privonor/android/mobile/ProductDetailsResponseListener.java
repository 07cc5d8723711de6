package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Receives the outcome of {@link BillingClient#queryProductDetailsAsync}. Called on the main
 * thread.
 */
public interface ProductDetailsResponseListener {
    /**
     * @param productDetailsList {@code null} unless the result is OK.
     */
    void onProductDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> productDetailsList);
}
