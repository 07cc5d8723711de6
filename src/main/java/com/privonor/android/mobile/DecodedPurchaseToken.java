package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;

/**
 * The decoded form of a purchase token: what a purchase is for, in a shape that deflate() turns
 * into the token string a Purchase carries.
 */
abstract class DecodedPurchaseToken {
    DecodedPurchaseToken() {
    }

    /**
     * @param orderId         the invoice id of a paid purchase; null for a free one.
     * @param originalOrderId the store order the purchase belongs to; null if unknown.
     */
    @NonNull
    static DecodedPurchaseToken forPrivonor(
            @NonNull NonEmptyString skuNe,
            @Nullable Long orderId,
            @Nullable Long originalOrderId,
            int quantity
    ) {
        return new DecodedPurchaseTokenPrivonor(skuNe, orderId, originalOrderId, quantity);
    }

    @NonNull
    abstract NonEmptyString getSkuNe();

    /**
     * Encodes the token as the string a Purchase carries.
     */
    @NonNull
    abstract Either<Error, String> deflate();

    @NonNull
    Optional<DecodedPurchaseTokenPrivonor> asPrivonor() {
        return (this instanceof DecodedPurchaseTokenPrivonor)
                ? Optional.of((DecodedPurchaseTokenPrivonor) this)
                : Optional.empty();
    }
}
