package com.privonor.android.mobile;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

/**
 * Deduplicates in-flight and recent order status queries by order ID.
 * When multiple consumers request the same order concurrently, only one server request is made
 * and all consumers share the same future. Once completed and older than a short TTL window
 * (counted from its creation), the cache entry is evicted so truly fresh queries hit the server.
 */
final class PrivonorOrderStatusCache {
    /**
     * Entries expire by age from creation, not from completion. An entry created at 1000 ms that
     * completes at 1800 ms is already eligible for removal at the next query after 1800.
     */
    private static final long TTL_MILLIS = 500;

    private final Map<Long, CacheEntry> entries = new HashMap<>();
    private final Object entriesLock = new Object();

    /**
     * Returns a future for the order status. If a query is already in-flight or recently completed
     * for the given order ID, the same future is returned. Otherwise a new query is started via
     * the provided supplier.
     *
     * <p>Note: On cache hits, the passed {@code supplier} is ignored. The first caller's supplier
     * determines how the query is performed.</p>
     */
    @NonNull
    CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> query(
            long orderId,
            @NonNull Supplier<CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>>> supplier,
            @NonNull ExecutorService executorService
    ) {
        final CacheEntry entry;
        final boolean fetching;

        final CacheEntry existing;
        synchronized (entriesLock) {
            final long now = SystemClock.elapsedRealtime();
            // Expired entries are dropped only here, lazily on each query; no timer runs.
            // Unfinished entries are never dropped, however old they are.
            entries.values().removeIf(e -> e.isExpired(now));

            existing = entries.get(orderId);
            if (existing != null) {
                entry = existing;
                fetching = false;
            } else {
                // The placeholder future is created and published under the lock. Concurrent
                // callers for the same order ID therefore share one entry, and only the first of
                // them runs the supplier.
                entry = new CacheEntry(FutureUtils.deferred(), now);
                entries.put(orderId, entry);
                fetching = true;
            }
        }

        if (Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug("[OrderStatusCache] query (order_id=%d fetching=%b)", orderId, fetching);
        }

        if (fetching) {
            // The supplier runs outside the lock, so a slow or re-entrant supplier cannot block
            // other order IDs.
            FutureUtils.ifCompleted(supplier.get(), either -> {
                either.voidFold(
                        left -> {
                            synchronized (entriesLock) {
                                // Failures are dropped at once so the next query retries, while
                                // successes stay cached for the TTL. The identity check keeps this
                                // from removing a newer entry put in after clear().
                                if (entries.get(orderId) == entry) {
                                    entries.remove(orderId);
                                }
                            }
                            // clear() may already have completed this future with its own error.
                            // The first completion wins.
                            if (!entry.future.isDone()) {
                                FutureUtils.completeAsLeft(entry.future, left);
                            }
                        },
                        right -> {
                            // A successful result stays in the map until it expires by TTL or
                            // clear() runs.
                            if (!entry.future.isDone()) {
                                FutureUtils.completeAsRight(entry.future, right);
                            }
                        }
                );
            }, executorService);
        }

        return entry.future;
    }

    void clear() {
        final List<CacheEntry> remaining;
        synchronized (entriesLock) {
            if (Logger.isAllowed(LogLevel.DEBUG)) {
                Logger.debug("[OrderStatusCache] clear (num_entries=%d)", entries.size());
            }
            // Entries are copied under the lock and completed outside it, so callbacks on these
            // futures run without entriesLock held.
            remaining = new ArrayList<>(entries.values());
            entries.clear();
        }
        // Complete any pending futures so callers don't hang forever.
        for (final CacheEntry e : remaining) {
            if (!e.future.isDone()) {
                FutureUtils.completeAsLeft(e.future, Error.of("Order status cache was cleared before the query completed"));
            }
        }
    }

    private static final class CacheEntry {
        @NonNull
        public final CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> future;
        public final long createdAtMillis;

        public CacheEntry(
                @NonNull CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> future,
                long createdAtMillis
        ) {
            this.future = future;
            this.createdAtMillis = createdAtMillis;
        }

        private boolean isExpired(long now) {
            // With createdAtMillis = 1000 and the future done, the entry is kept at now = 1499 and
            // expires at now = 1500.
            return future.isDone() && (now - createdAtMillis) >= TTL_MILLIS;
        }
    }
}
