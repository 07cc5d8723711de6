package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Default {@link SkuFetcher}: fans the requested SKUs out into chunks of at most
 * {@code maxItemsPerChunk} each and issues one page-fetch per chunk through the
 * supplied per-chunk closure, running at most {@code maxParallelChunks} chunks
 * at a time.
 *
 * <h2>Drain semantics</h2>
 * Each chunk runs through a drain loop: fetch a page, fold its rows into the
 * chunk's collected result, filter the still-pending SKU set to those NOT yet
 * collected, and - if the page advertised {@code hasMore} AND at least one
 * pending SKU remains - re-fetch a newly-shaped chunk containing only the
 * still-unresolved SKUs. The loop terminates on whichever happens first:
 * <ol>
 *   <li>{@code hasMore} is absent.
 *   <li>every pending SKU has been collected.
 *   <li>a page resolved nothing new.
 *   <li>as many passes as the chunk has SKUs were spent without resolving the
 *       chunk. The unresolved remainder is reported as unavailable.
 * </ol>
 *
 * <h2>Result assembly</h2>
 * Per chunk, the drained row map is walked in request order. SKUs present in
 * the map become {@code Right(Maybe(v))}; SKUs absent become
 * {@code Right(Maybe.none())}. A failure becomes {@code Left(error)} applied to
 * EVERY SKU in the chunk.
 */
final class ChunkedSkuFetcher<V> implements SkuFetcher<V> {

    /**
     * Per-chunk page fetcher. Called once per page; the drain loop calls it
     * again with the still-pending SKUs.
     */
    interface PerChunkFetch<V> {
        /**
         * Fetches one page of items for the requested SKUs.
         */
        CompletableFuture<Either<Error, Page<V>>> fetch(List<String> skus);
    }

    /**
     * One decoded page: the rows it carries and whether the backend flagged
     * more results for the requested SKUs.
     */
    static final class Page<V> {
        private final List<V> rows;
        private final boolean hasMore;

        Page(List<V> rows, boolean hasMore) {
            this.rows = rows;
            this.hasMore = hasMore;
        }

        List<V> getRows() {
            return rows;
        }

        boolean hasMore() {
            return hasMore;
        }
    }

    private final PerChunkFetch<V> perChunkFetch;
    private final Function<V, String> skuOf;
    private final int maxItemsPerChunk;
    private final int maxParallelChunks;
    private final AsyncRetryScheduler.RetryPolicy retryPolicy;
    private final ExecutorService executorService;

    ChunkedSkuFetcher(
            PerChunkFetch<V> perChunkFetch,
            Function<V, String> skuOf,
            int maxItemsPerChunk,
            int maxParallelChunks,
            AsyncRetryScheduler.RetryPolicy retryPolicy,
            ExecutorService executorService
    ) {
        this.perChunkFetch = perChunkFetch;
        this.skuOf = skuOf;
        this.maxItemsPerChunk = maxItemsPerChunk;
        this.maxParallelChunks = maxParallelChunks;
        this.retryPolicy = retryPolicy;
        this.executorService = executorService;
    }

    @NonNull
    @Override
    public CompletableFuture<Map<String, Either<Error, Maybe<V>>>> fetch(Set<String> skus) {
        // Chunk membership follows the Set's iteration order. For example, 250 SKUs with
        // maxItemsPerChunk 100 give three chunks of at most 100 each.
        final var chunks = ListUtils.partition(new ArrayList<>(skus), maxItemsPerChunk);
        // The stopwatch exists only when debug logging is allowed; it is null otherwise and
        // checked before use.
        final var batchTiming = Logger.isAllowed(LogLevel.DEBUG) ? new StartStopWatch() : null;
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug(
                "[SkuFetch] dispatching (skus=%d chunks=%d max_items=%d max_parallel=%s)",
                skus.size(),
                chunks.size(),
                maxItemsPerChunk,
                maxParallelChunks <= 0 ? "unbounded" : String.valueOf(maxParallelChunks));
        }
        // Suppliers defer the start of each chunk, so the windowed runner decides how many chunks
        // are in flight at once.
        final var suppliers = new ArrayList<Supplier<CompletableFuture<Map<String, Either<Error, Maybe<V>>>>>>(chunks.size());
        for (var i = 0; i < chunks.size(); i++) {
            // 1-based, for log output only.
            final var chunkIndex = i + 1;
            final var chunk = chunks.get(i);
            suppliers.add(() -> fetchChunkLogged(chunkIndex, chunks.size(), chunk));
        }
        return FutureUtils.map(
            FutureUtils.windowed(suppliers, maxParallelChunks, executorService),
            perChunkMaps -> {
                // Sized so every SKU fits under the default 0.75 load factor without rehashing;
                // for example, 30 SKUs give an initial capacity of 41.
                final var combined = new HashMap<String, Either<Error, Maybe<V>>>(
                    (int) (skus.size() / 0.75f) + 1);
                for (var perChunkMap : perChunkMaps) {
                    // All chunks come from one Set, so no SKU appears in two chunks and putAll
                    // never overwrites an entry.
                    combined.putAll(perChunkMap);
                }
                if (batchTiming != null) {
                    batchTiming.stop(
                        "[SkuFetch] all chunks done (chunks=" + chunks.size() + ")",
                        Logger::debug);
                }
                return combined;
            },
            executorService);
    }

    /** Wraps the inner chunk fetch with per-chunk start / done debug logging. */
    private CompletableFuture<Map<String, Either<Error, Maybe<V>>>> fetchChunkLogged(
            int chunkIndex,
            int totalChunks,
            List<String> chunk
    ) {
        final var chunkTiming = Logger.isAllowed(LogLevel.DEBUG) ? new StartStopWatch() : null;
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug(
                "[SkuFetch] chunk start (index=%d/%d size=%d)",
                chunkIndex,
                totalChunks,
                chunk.size());
        }
        return FutureUtils.map(
            fetchChunk(chunk),
            result -> {
                if (chunkTiming != null) {
                    chunkTiming.stop(
                        "[SkuFetch] chunk done (index=" + chunkIndex + "/" + totalChunks + ")",
                        Logger::debug);
                }
                return result;
            },
            executorService);
    }

    /**
     * Drains one chunk through any subsequent-page draining and folds the
     * outcome into a per-SKU result map: on failure every SKU maps to the
     * error, otherwise each SKU maps to its row or none.
     */
    private CompletableFuture<Map<String, Either<Error, Maybe<V>>>> fetchChunk(List<String> skus) {
        // The request set stays fixed across passes. Rows for SKUs outside this chunk are ignored,
        // and the pass budget is the chunk size.
        final var requestSet = new HashSet<>(skus);
        // The drain yields one result, so an error on any pass, after retries, also replaces rows
        // collected by earlier passes.
        return FutureUtils.fold(
            drainChunk(
                requestSet,
                skus,
                new HashMap<>(),
                1),
            error -> skus.stream().collect(Collectors.toMap(
                sku -> sku,
                sku -> Either.<Error, Maybe<V>>left(error))),
            drainedMap -> skus.stream().collect(Collectors.toMap(
                sku -> sku,
                sku -> Either.<Error, Maybe<V>>right(Maybe.ofNullable(drainedMap.get(sku))))),
            executorService);
    }

    /**
     * Drains one chunk through its subsequent pages until the drain is
     * complete or a budget elapses. On entry {@code pending} holds exactly
     * the SKUs not yet in {@code collected} for this chunk; {@code pass} is
     * the 1-based index of the page being fetched now. Recoverable fetch
     * errors are retried according to the retry policy.
     *
     * <p>Each recursive call sees the accumulated map plus the shrunk pending
     * set. The recursion is bounded twice over:
     * <ul>
     *   <li>{@code pass} is capped by the number of SKUs in the chunk.</li>
     *   <li>each pass must collect at least one new SKU; a pass that fails
     *       to shrink {@code pending} stops the drain.</li>
     * </ul>
     */
    private CompletableFuture<Either<Error, Map<String, V>>> drainChunk(
            Set<String> requestSet,
            List<String> pending,
            Map<String, V> collected,
            int pass
    ) {
        return FutureUtils.flatMapRight(
            FutureUtils.runWithRetry(
                () -> perChunkFetch.fetch(pending),
                Error::isRecoverable,
                AsyncRetryScheduler.Failure::toError,
                retryPolicy,
                null,
                executorService
            ),
            page -> {
                // Copies rather than mutates collected, so each pass works on its own map.
                final var next = new HashMap<>(collected);
                for (var row : page.getRows()) {
                    final var sku = skuOf.apply(row);
                    if (requestSet.contains(sku)) {
                        // The first row seen for a SKU wins, both within a page and across pages.
                        next.putIfAbsent(sku, row);
                    }
                }
                final var stillPending = new ArrayList<String>(pending.size());
                for (var sku : pending) {
                    if (!next.containsKey(sku)) {
                        stillPending.add(sku);
                    }
                }
                // True when this pass resolved at least one pending SKU; a pass that resolves
                // nothing stops the drain.
                final var progressed = stillPending.size() != pending.size();
                // Pass budget example: a 3-SKU chunk allows at most 3 fetches. If page 1 resolves
                // 1 SKU with has_more, pass 2 fetches the other 2. If that page resolves neither,
                // both are reported as none.
                final var stopDrain = !page.hasMore()
                    || stillPending.isEmpty()
                    || !progressed
                    || pass >= requestSet.size();
                if (stopDrain) {
                    // Warns only when the backend still claimed more results; a normal finish is
                    // silent.
                    if (page.hasMore() && !stillPending.isEmpty()) {
                        Logger.warn(
                            "[SkuFetch] backend kept signalling has_more without resolving"
                                + " every SKU; stopping drain, the unresolved SKUs will be"
                                + " reported unavailable (reason=%s pass=%d collected=%d unresolved=%d)",
                            !progressed ? "no_progress" : "pass_budget_exhausted",
                            pass,
                            next.size(),
                            stillPending.size());
                    }
                    return FutureUtils.completedAsRight(next);
                }
                // The first extra page logs at warning level; later passes log only at debug
                // level.
                if (pass == 1) {
                    Logger.warn(
                        "[SkuFetch] backend returned has_more for a chunk within the page"
                            + " cap; draining the remaining SKUs (chunk=%d remaining=%d)",
                        requestSet.size(),
                        stillPending.size());
                } else if (Logger.isAllowed(LogLevel.DEBUG)) {
                    Logger.debug(
                        "[SkuFetch] chunk draining (pass=%d collected=%d remaining=%d has_more=true)",
                        pass,
                        next.size(),
                        stillPending.size());
                }
                return drainChunk(requestSet, stillPending, next, pass + 1);
            },
            executorService
        );
    }
}
