/*
 * Lists the supported item types, each with a lowercase value and a product type string. parse
 * maps a value back to its constant.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lombok.val;

enum PrivonorItemType {
    VIRTUAL_GOOD("virtual_good", "inapp"),
    VIRTUAL_CURRENCY("virtual_currency", "virtual_currency"),
    BUNDLE("bundle", "bundle");

    @NonNull
    private final String value;
    @NonNull
    private final String productType;

    @NonNull
    static Maybe<PrivonorItemType> parse(@Nullable String value) {
        // Null or empty input gives none; otherwise the match ignores case, so "BUNDLE" and
        // "bundle" both give BUNDLE, and unknown values give none.
        if (value != null && !value.isEmpty()) {
            for(final val variant : PrivonorItemType.values()) {
                if (variant.value.equalsIgnoreCase(value)) {
                    return Maybe.of(variant);
                }
            }
        }

        return Maybe.none();
    }

    @NonNull
    String getValue() {
        return value;
    }

    @NonNull
    String getProductType() {
        return productType;
    }

    PrivonorItemType(@NonNull String value, @NonNull String productType) {
        this.value = value;
        this.productType = productType;
    }
}
