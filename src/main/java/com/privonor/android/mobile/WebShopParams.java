/*
 * Carries the web shop URL, SKU, user ID, redirect URL and purchase country of one billing flow as
 * an immutable object. The values pass unchanged from the Builder's setters through build into the
 * private constructor, and the getters return them as stored.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Parameters of a web shop billing flow. build() checks nothing; WebShop.launchBillingFlow rejects
 * empty fields. The purchase country is none unless set.
 */
public final class WebShopParams {
    @Nullable private final String webshopUrl;
    @Nullable private final String sku;
    @Nullable private final String userId;
    @Nullable private final String redirectUrl;
    /**
     * The builder starts this at PurchaseCountry.none(), so it holds a value even when
     * setPurchaseCountry is never called.
     */
    @NonNull private final PurchaseCountry purchaseCountry;

    private WebShopParams(@Nullable String webshopUrl,
                          @Nullable String sku,
                          @Nullable String userId,
                          @Nullable String redirectUrl,
                          @NonNull PurchaseCountry purchaseCountry) {
        this.webshopUrl = webshopUrl;
        this.sku = sku;
        this.userId = userId;
        this.redirectUrl = redirectUrl;
        this.purchaseCountry = purchaseCountry;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @Nullable
    public String getWebshopUrl() {
        return webshopUrl;
    }

    @Nullable
    public String getSku() {
        return sku;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    @Nullable
    public String getRedirectUrl() {
        return redirectUrl;
    }

    @NonNull
    public PurchaseCountry getPurchaseCountry() {
        return purchaseCountry;
    }

    public static final class Builder {
        /**
         * These stay null until their setter runs, and build passes the null on, so the matching
         * getter then returns null.
         */
        @Nullable private String webshopUrl;
        @Nullable private String sku;
        @Nullable private String userId;
        @Nullable private String redirectUrl;
        @NonNull private PurchaseCountry purchaseCountry = PurchaseCountry.none();

        private Builder() {
        }

        @NonNull
        public Builder setWebshopUrl(@NonNull String webshopUrl) {
            // Each setter overwrites any earlier value, so the last call before build wins.
            this.webshopUrl = webshopUrl;
            return this;
        }

        @NonNull
        public Builder setSku(@NonNull String sku) {
            this.sku = sku;
            return this;
        }

        @NonNull
        public Builder setUserId(@NonNull String userId) {
            this.userId = userId;
            return this;
        }

        @NonNull
        public Builder setRedirectUrl(@NonNull String redirectUrl) {
            this.redirectUrl = redirectUrl;
            return this;
        }

        @NonNull
        public Builder setPurchaseCountry(@NonNull PurchaseCountry purchaseCountry) {
            this.purchaseCountry = purchaseCountry;
            return this;
        }

        @NonNull
        public WebShopParams build() {
            // Builds a new object from the builder's current fields, so the builder can be reused
            // and later setter calls do not change objects already built.
            return new WebShopParams(webshopUrl, sku, userId, redirectUrl, purchaseCountry);
        }
    }
}
