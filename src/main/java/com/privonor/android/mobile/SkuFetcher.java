package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Fetches values for a set of SKUs. The result maps each requested SKU to its value, to none when
 * the store has no such item, or to the error that kept it from being fetched.
 */
interface SkuFetcher<V> {
    @NonNull
    CompletableFuture<Map<String, Either<Error, Maybe<V>>>> fetch(Set<String> skus);
}
