/*
 * Holds one created order as public final fields, each set once by the constructor, for the code
 * that finishes the billing flow.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.data.AccessToken;

/**
 * A created order and what the billing flow needs to finish it: the payment access token, the
 * ordered SKU and quantity, the caller's purchase attributes and the payment activity type.
 */
final class OrderInfo {
    public final long orderId;
    @NonNull
    public final AccessToken accessToken;
    /**
     * Non-empty by its type, so no check on the SKU is needed here.
     */
    @NonNull
    public final NonEmptyString skuNe;
    /**
     * Stored as given; the constructor does not check its range.
     */
    public final int quantity;
    /**
     * This and the next three purchase attributes may each be null, and they are stored exactly as
     * passed.
     */
    @Nullable
    public final String developerPayload;
    @Nullable
    public final String externalTransactionId;
    @Nullable
    public final String obfuscatedAccountId;
    @Nullable
    public final String obfuscatedProfileId;
    @NonNull
    public final ConfigWithoutIntegration.Payments.Activity activityType;

    /**
     * Package-private, so orders can only be built within this package; nothing is validated or
     * defaulted here.
     */
    OrderInfo(
            long orderId,
            @NonNull AccessToken accessToken,
            @NonNull NonEmptyString skuNe,
            int quantity,
            @Nullable String developerPayload,
            @Nullable String externalTransactionId,
            @Nullable String obfuscatedAccountId,
            @Nullable String obfuscatedProfileId,
            @NonNull ConfigWithoutIntegration.Payments.Activity activityType
    ) {
        this.orderId = orderId;
        this.accessToken = accessToken;
        this.skuNe = skuNe;
        this.quantity = quantity;
        this.developerPayload = developerPayload;
        this.externalTransactionId = externalTransactionId;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
        this.activityType = activityType;
    }
}
