package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.Optional;

/**
 * A catalog item as fetched from the store, together with the locale its prices were fetched for.
 * Equality is identity, so a cached instance keeps its memoised product details.
 */
final class FetchedVirtualItem {
    @NonNull
    private final StoreApi.VirtualItem virtualItem;
    @Nullable
    private final Locale locale;

    FetchedVirtualItem(@NonNull StoreApi.VirtualItem virtualItem, @Nullable Locale locale) {
        this.virtualItem = virtualItem;
        this.locale = locale;
    }

    @NonNull
    StoreApi.VirtualItem getVirtualItem() {
        return virtualItem;
    }

    /**
     * Empty when the request carried neither a language nor a country and the response had no geo
     * locale.
     */
    @NonNull
    Optional<Locale> getLocale() {
        return Optional.ofNullable(locale);
    }
}
