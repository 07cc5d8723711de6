// Stand-in for the outside Payments SDK, written from this library's calls; replaces its
// com.privonor.android.payments.PayStationDomainConfig.
package com.privonor.android.payments;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Payment page hosts overriding the defaults; a null domain keeps the default for that mode.
 */
public final class PayStationDomainConfig {
    @Nullable private final String productionDomain;
    @Nullable private final String sandboxDomain;

    private PayStationDomainConfig(@Nullable String productionDomain, @Nullable String sandboxDomain) {
        this.productionDomain = productionDomain;
        this.sandboxDomain = sandboxDomain;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @Nullable
    String getProductionDomain() {
        return productionDomain;
    }

    @Nullable
    String getSandboxDomain() {
        return sandboxDomain;
    }

    public static final class Builder {
        @Nullable private String productionDomain;
        @Nullable private String sandboxDomain;

        private Builder() { }

        @NonNull
        public Builder setProductionDomain(@Nullable String productionDomain) {
            this.productionDomain = productionDomain;
            return this;
        }

        @NonNull
        public Builder setSandboxDomain(@Nullable String sandboxDomain) {
            this.sandboxDomain = sandboxDomain;
            return this;
        }

        @NonNull
        public PayStationDomainConfig build() {
            return new PayStationDomainConfig(productionDomain, sandboxDomain);
        }
    }
}
