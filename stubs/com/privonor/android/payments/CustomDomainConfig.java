// Stand-in for the outside Payments SDK, written from this library's calls; replaces its
// com.privonor.android.payments.CustomDomainConfig.
package com.privonor.android.payments;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EnumMap;
import java.util.Map;

/**
 * Domain overrides per payment page version, applied with
 * {@link XPayments#setCustomDomainConfig}.
 */
public final class CustomDomainConfig {
    private final Map<XPayments.PayStationVersion, PayStationDomainConfig> domainConfigs;

    private CustomDomainConfig(@NonNull Map<XPayments.PayStationVersion, PayStationDomainConfig> domainConfigs) {
        this.domainConfigs = domainConfigs;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @Nullable
    PayStationDomainConfig getDomainConfig(@NonNull XPayments.PayStationVersion version) {
        return domainConfigs.get(version);
    }

    public static final class Builder {
        private final EnumMap<XPayments.PayStationVersion, PayStationDomainConfig> domainConfigs =
                new EnumMap<>(XPayments.PayStationVersion.class);

        private Builder() { }

        @NonNull
        public Builder setDomainConfig(
                @NonNull XPayments.PayStationVersion version,
                @NonNull PayStationDomainConfig domainConfig
        ) {
            domainConfigs.put(version, domainConfig);
            return this;
        }

        @NonNull
        public CustomDomainConfig build() {
            return new CustomDomainConfig(new EnumMap<>(domainConfigs));
        }
    }
}
