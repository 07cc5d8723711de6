/*
 * Checks how the time-to-live given to PrivonorSkuCache controls refetching: null keeps entries,
 * zero disables caching, and a positive value keeps an entry until that many milliseconds have
 * passed. Time is moved with ShadowSystemClock. The fetcher counts its calls and answers each SKU
 * with the SKU plus "-item".
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PrivonorSkuCacheTest {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Returns an already-completed future, so acquire's result is ready without waiting on the
     * executor.
     */
    private final SkuFetcher<String> fetcher = skus -> {
        fetches.incrementAndGet();
        final Map<String, Either<Error, Maybe<String>>> out = new HashMap<>();
        skus.forEach(sku -> out.put(sku, Either.right(Maybe.of(sku + "-item"))));
        return CompletableFuture.completedFuture(out);
    };

    /**
     * Acquires "a", moves the clock, acquires "a" again and returns the total number of fetcher
     * calls. The first acquire always fetches, so 1 means the second was served from cache and 2
     * means it refetched.
     */
    private int fetchesAfter(PrivonorSkuCache<String> cache, long advanceMillis) throws Exception {
        assertEquals("a-item", cache.acquire(Set.of("a"), fetcher, executor).get().get("a").getRight().get());
        ShadowSystemClock.advanceBy(Duration.ofMillis(advanceMillis));
        cache.acquire(Set.of("a"), fetcher, executor).get();
        return fetches.get();
    }

    @Test
    public void nullTtlKeepsEntries() throws Exception {
        // Even a full day later, a null TTL keeps the entry.
        assertEquals(1, fetchesAfter(new PrivonorSkuCache<>(null), 86_400_000L));
    }

    @Test
    public void zeroTtlDoesNotCache() throws Exception {
        // A zero TTL refetches even when no time has passed.
        assertEquals(2, fetchesAfter(new PrivonorSkuCache<>(0L), 0));
    }

    @Test
    public void positiveTtlKeepsEntriesUntilItRunsOut() throws Exception {
        final PrivonorSkuCache<String> cache = new PrivonorSkuCache<>(1_000L);
        // At 999 ms the entry is still fresh, but 2 ms more makes 1001 ms, past the 1000 ms TTL,
        // and the next acquire refetches.
        assertEquals(1, fetchesAfter(cache, 999));
        ShadowSystemClock.advanceBy(Duration.ofMillis(2));
        cache.acquire(Set.of("a"), fetcher, executor).get();
        assertEquals(2, fetches.get());
    }
}
