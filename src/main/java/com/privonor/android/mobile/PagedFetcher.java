package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.BiFunction;

/**
 * Fetches an offset/limit paged list page by page, in order, until the page fetcher finishes or a
 * page comes back shorter than the limit.
 */
final class PagedFetcher {
    private PagedFetcher() {
    }

    /**
     * What one page fetch gave: the page's items, or the end of paging.
     */
    static final class FetchResult<T> {
        private final List<T> items;
        private final boolean finished;

        private FetchResult(@NonNull List<T> items, boolean finished) {
            this.items = items;
            this.finished = finished;
        }

        /**
         * Ends paging without adding items.
         */
        @NonNull
        static <T> FetchResult<T> forFinished() {
            return new FetchResult<>(Collections.emptyList(), true);
        }

        /**
         * Adds the page's items. Paging goes on only if the page was full.
         */
        @NonNull
        static <T> FetchResult<T> forContinue(@NonNull List<T> items) {
            return new FetchResult<>(items, false);
        }
    }

    /**
     * Calls fetchPage with offsets 0, limit, 2 × limit and so on, one page at a time on the
     * executor, until a page finishes, is empty, or holds fewer than limit items. The result holds
     * the items of all pages in order; it is empty when paging finished before any page was added.
     * A page fetch that throws or fails fails the result.
     */
    @NonNull
    static <T> CompletableFuture<Optional<List<T>>> fetch(
            int limit,
            @NonNull ExecutorService executorService,
            @NonNull BiFunction<Integer, Integer, CompletableFuture<FetchResult<T>>> fetchPage
    ) {
        return fetchFrom(0, limit, executorService, fetchPage, new ArrayList<>(), false);
    }

    /**
     * Pages run one after another, each chained on the previous one, so the shared list is never
     * touched by two threads at once.
     */
    @NonNull
    private static <T> CompletableFuture<Optional<List<T>>> fetchFrom(
            int offset,
            int limit,
            @NonNull ExecutorService executorService,
            @NonNull BiFunction<Integer, Integer, CompletableFuture<FetchResult<T>>> fetchPage,
            @NonNull List<T> collected,
            boolean anyPageAdded
    ) {
        return CompletableFuture
                .supplyAsync(() -> fetchPage.apply(offset, limit), executorService)
                .thenCompose(pageFuture -> pageFuture)
                .thenComposeAsync(page -> {
                    if (page.finished) {
                        return CompletableFuture.completedFuture(anyPageAdded ? Optional.of(collected) : Optional.<List<T>>empty());
                    }
                    collected.addAll(page.items);
                    // An empty page also ends paging, so a limit of 0 cannot loop forever.
                    if (page.items.isEmpty() || page.items.size() < limit) {
                        return CompletableFuture.completedFuture(Optional.of(collected));
                    }
                    return fetchFrom(offset + page.items.size(), limit, executorService, fetchPage, collected, true);
                }, executorService);
    }
}
