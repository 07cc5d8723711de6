package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Remembers the product details built for each fetched item, so a cached item yields the same
 * ProductDetails on every query. Items are keyed by identity and held weakly: once the SKU cache
 * drops an item, its entry goes too.
 */
final class ProductDetailsMemo {
    private final Map<FetchedVirtualItem, Either<BillingResult, ProductDetails>> built = new WeakHashMap<>();
    private final Object builtLock = new Object();

    /**
     * Thread-safe. The build runs outside the lock; when two threads build the same item at once,
     * the first stored result wins and both get it.
     */
    @NonNull
    Either<BillingResult, ProductDetails> getOrBuild(@NonNull FetchedVirtualItem fetchedVirtualItem) {
        synchronized (builtLock) {
            final Either<BillingResult, ProductDetails> existing = built.get(fetchedVirtualItem);
            if (existing != null) {
                return existing;
            }
        }

        final Either<BillingResult, ProductDetails> result = ProductDetails.fromFetchedVirtualItem(fetchedVirtualItem);

        synchronized (builtLock) {
            final Either<BillingResult, ProductDetails> existing = built.putIfAbsent(fetchedVirtualItem, result);
            return existing != null ? existing : result;
        }
    }
}
