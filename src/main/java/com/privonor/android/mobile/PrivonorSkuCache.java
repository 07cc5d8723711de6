package com.privonor.android.mobile;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

/**
 * Per-SKU cache in front of a {@link SkuFetcher}. Concurrent requests for the same SKU share one
 * fetch, and fetched outcomes (found or not found) are kept for the TTL, counted from when the
 * fetch completed. Errors are never cached, so the next request fetches again.
 *
 * <p>A null TTL keeps entries until {@link #clear()}; a TTL of 0 disables caching, so every
 * request goes straight to the fetcher.</p>
 */
final class PrivonorSkuCache<V> {
    @Nullable
    private final Long ttlMillis;

    private final Map<String, CacheEntry<V>> entries = new HashMap<>();
    private final Object entriesLock = new Object();

    PrivonorSkuCache(@Nullable Long ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

    /**
     * The result holds an entry for every requested SKU. A SKU the fetcher left out of its result
     * maps to none; a failed fetch maps each of its SKUs to the error.
     */
    @NonNull
    CompletableFuture<Map<String, Either<Error, Maybe<V>>>> acquire(
            @NonNull Set<String> skus,
            @NonNull SkuFetcher<V> fetcher,
            @NonNull ExecutorService executorService
    ) {
        if (ttlMillis != null && ttlMillis == 0L) {
            return fetchOutcomes(fetcher, skus, executorService);
        }

        // Request order is kept, so toFetch reaches the fetcher in the caller's order.
        final Map<String, CacheEntry<V>> acquired = new LinkedHashMap<>();
        final Map<String, CacheEntry<V>> toFetch = new LinkedHashMap<>();
        synchronized (entriesLock) {
            final long now = SystemClock.elapsedRealtime();
            // Expired entries are dropped lazily, on each acquire.
            entries.values().removeIf(e -> e.isExpired(now, ttlMillis));

            for (final String sku : skus) {
                CacheEntry<V> entry = entries.get(sku);
                if (entry == null) {
                    entry = new CacheEntry<>(FutureUtils.deferred());
                    entries.put(sku, entry);
                    toFetch.put(sku, entry);
                }
                acquired.put(sku, entry);
            }
        }

        if (Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug("[SkuCache] acquire (skus=%d cached_or_in_flight=%d fetching=%d)",
                    skus.size(), skus.size() - toFetch.size(), toFetch.size());
        }

        if (!toFetch.isEmpty()) {
            // The fetcher runs outside the lock, so a slow fetch never blocks other callers.
            FutureUtils.ifCompleted(
                    fetchOutcomes(fetcher, new LinkedHashSet<>(toFetch.keySet()), executorService),
                    outcomes -> {
                        for (final Map.Entry<String, CacheEntry<V>> e : toFetch.entrySet()) {
                            settle(e.getKey(), e.getValue(), outcomes.get(e.getKey()));
                        }
                    },
                    executorService
            );
        }

        final List<CompletableFuture<Either<Error, Maybe<V>>>> futures = new ArrayList<>(acquired.size());
        for (final CacheEntry<V> entry : acquired.values()) {
            futures.add(entry.future);
        }
        return FutureUtils.map(
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])),
                unused -> {
                    final Map<String, Either<Error, Maybe<V>>> result = new HashMap<>((int) (acquired.size() / 0.75f) + 1);
                    for (final Map.Entry<String, CacheEntry<V>> e : acquired.entrySet()) {
                        result.put(e.getKey(), e.getValue().future.join());
                    }
                    return result;
                },
                executorService
        );
    }

    /**
     * Drops every entry. Fetches still in flight complete their waiting callers with an error, and
     * their results are not stored.
     */
    void clear() {
        final List<CacheEntry<V>> remaining;
        synchronized (entriesLock) {
            if (Logger.isAllowed(LogLevel.DEBUG)) {
                Logger.debug("[SkuCache] clear (num_entries=%d)", entries.size());
            }
            remaining = new ArrayList<>(entries.values());
            entries.clear();
        }
        // Completed outside the lock, so callbacks on these futures run without entriesLock held.
        for (final CacheEntry<V> e : remaining) {
            if (!e.future.isDone()) {
                FutureUtils.completeAsLeft(e.future, Error.of("SKU cache was cleared before the fetch completed"));
            }
        }
    }

    private void settle(@NonNull String sku, @NonNull CacheEntry<V> entry, @NonNull Either<Error, Maybe<V>> outcome) {
        synchronized (entriesLock) {
            // The identity check keeps this from touching a newer entry put in after clear().
            if (entries.get(sku) == entry) {
                if (outcome.isLeft()) {
                    entries.remove(sku);
                } else {
                    entry.completedAtMillis = SystemClock.elapsedRealtime();
                }
            }
        }
        // clear() may already have completed this future with its own error. The first completion
        // wins.
        entry.future.complete(outcome);
    }

    /**
     * Runs the fetcher and gives an outcome for every SKU. The future never fails: a fetcher that
     * throws or fails maps every SKU to the error, and a SKU missing from its result maps to none.
     */
    @NonNull
    private static <V> CompletableFuture<Map<String, Either<Error, Maybe<V>>>> fetchOutcomes(
            @NonNull SkuFetcher<V> fetcher,
            @NonNull Set<String> skus,
            @NonNull ExecutorService executorService
    ) {
        CompletableFuture<Map<String, Either<Error, Maybe<V>>>> fetched;
        try {
            fetched = fetcher.fetch(skus);
        } catch (Exception e) {
            fetched = FutureUtils.deferred();
            fetched.completeExceptionally(e);
        }
        return fetched.handleAsync((fetchedMap, throwable) -> {
            // handleAsync sees a failure wrapped in CompletionException; the cause is reported.
            final Throwable cause = (throwable instanceof CompletionException) && (throwable.getCause() != null)
                    ? throwable.getCause()
                    : throwable;
            final Error error = cause != null
                    ? Error.of(cause, "Failed to fetch items (skus=%s)", skus)
                    : null;
            final Map<String, Either<Error, Maybe<V>>> outcomes = new HashMap<>((int) (skus.size() / 0.75f) + 1);
            for (final String sku : skus) {
                final Either<Error, Maybe<V>> outcome = error == null ? fetchedMap.get(sku) : null;
                outcomes.put(sku, error != null
                        ? Either.left(error)
                        : (outcome != null ? outcome : Either.right(Maybe.none())));
            }
            return outcomes;
        }, executorService);
    }

    private static final class CacheEntry<V> {
        @NonNull
        final CompletableFuture<Either<Error, Maybe<V>>> future;
        /**
         * Set under entriesLock once the fetch succeeded; -1 while in flight.
         */
        long completedAtMillis = -1L;

        CacheEntry(@NonNull CompletableFuture<Either<Error, Maybe<V>>> future) {
            this.future = future;
        }

        /**
         * In-flight entries never expire. With a null TTL completed entries never expire either.
         */
        boolean isExpired(long now, @Nullable Long ttlMillis) {
            return ttlMillis != null
                    && completedAtMillis >= 0L
                    && (now - completedAtMillis) >= ttlMillis;
        }
    }
}
