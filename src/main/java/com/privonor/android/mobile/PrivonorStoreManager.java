/*
 * Wraps the store API for one project: catalog queries, cached lookup of virtual items by SKU,
 * cached order status and order creation. An auth token is held in a volatile field that callers
 * replace through updateAuthToken. Catalog queries attach it only when pinAuthToken is set, while
 * order operations fail without it. SKU lookups go through a chunked fetcher behind a per-SKU
 * cache, and shutdown empties both caches.
 */
package com.privonor.android.mobile;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

final class PrivonorStoreManager {
    private final ProjectId projectId;
    /**
     * Null until updateAuthToken is called, and it can be replaced or nulled concurrently, so
     * readers take a single snapshot.
     */
    private volatile AuthToken authToken;

    private final StoreApi.Api api;
    /**
     * Holds fetched items per SKU for the given retention; queryVirtualItemsBySkusAsync fills it.
     */
    private final PrivonorSkuCache<FetchedVirtualItem> virtualItemCache;
    /**
     * Caches order status lookups by order id.
     */
    private final PrivonorOrderStatusCache orderStatusCache;

    public PrivonorStoreManager(
            ProjectId projectId,
            PrivonorApiAnalytics apiAnalytics,
            Long virtualItemCacheRetentionSec
    ) {
        this.projectId = projectId;

        api = new StoreApi.Api(apiAnalytics);
        virtualItemCache = new PrivonorSkuCache<>(virtualItemCacheRetentionSec);
        orderStatusCache = new PrivonorOrderStatusCache();
    }

    public void updateAuthToken(AuthToken authToken) {
        this.authToken = authToken;
    }

    public CompletableFuture<Either<Error, StoreApi.VirtualItems>> queryVirtualItemsAsync(
            int limit,
            int offset,
            List<String> skus,
            String locale,
            List<String> additionalFields,
            String country,
            Boolean withGeo,
            boolean pinAuthToken,
            ExecutorService executorService
    ) {
        // Without pinAuthToken the query passes null instead of the current token.
        return api.queryVirtualItemsAsync(
                projectId,
                pinAuthToken ? authToken : null,
                limit,
                offset,
                skus,
                locale,
                additionalFields,
                country,
                withGeo,
                executorService
        );
    }

    public CompletableFuture<Either<Error, StoreApi.VirtualItems>> querySellableItemsAsync(
            int limit,
            int offset,
            List<String> skus,
            String locale,
            List<String> additionalFields,
            String country,
            Boolean withGeo,
            boolean pinAuthToken,
            ExecutorService executorService
    ) {
        return api.querySellableItemsAsync(
                projectId,
                pinAuthToken ? authToken : null,
                limit,
                offset,
                skus,
                locale,
                additionalFields,
                country,
                withGeo,
                executorService
        );
    }

    /**
     * Resolves a set of SKUs to a per-SKU result: an error, or an item that may be absent. The
     * request goes through the SKU cache, which uses a chunked sellable-items fetcher bounded by
     * chunkSizeMax and threadsMax.
     */
    public CompletableFuture<Map<String, Either<Error, Maybe<FetchedVirtualItem>>>> queryVirtualItemsBySkusAsync(
            Set<String> skus,
            String langCode,
            String countryCode,
            boolean pinAuthToken,
            boolean withGeo,
            int chunkSizeMax,
            int threadsMax,
            AsyncRetryScheduler.RetryPolicy retryPolicy,
            ExecutorService executorService,
            Consumer<StartStopWatch> statWatchCallback
    ) {
        StartStopWatch overallStatWatch = statWatchCallback != null ? new StartStopWatch() : null;

        // A Locale is built only if either code is given, with a missing part left empty. For
        // example, langCode "de" with no country gives Locale("de", "").
        Locale loc = (langCode != null || countryCode != null) ?
                new Locale(langCode != null ? langCode : "", countryCode != null ? countryCode : "")
                : null;

        // Each chunk of SKUs is fetched as sellable items; items of an
        // unsupported type are dropped.
        ChunkedSkuFetcher.PerChunkFetch<FetchedVirtualItem> perChunkFetch = chunk -> FutureUtils.mapRight(
                querySellableItemsAsync(
                        chunk.size(),
                        0,
                        chunk,
                        langCode,
                        null,
                        countryCode,
                        withGeo,
                        pinAuthToken,
                        executorService
                ),
                result -> {
                    // A geo locale reported by the server takes precedence over the requested one,
                    // which may itself be null.
                    Locale effectiveLocale = result.getGeoLocale().toOptional().orElse(loc);

                    List<FetchedVirtualItem> items = result.getItems().stream()
                            .filter(item -> {
                                Maybe<String> itemType = item.getType();
                                // Items whose type is absent or doesn't parse as an PrivonorItemType
                                // are dropped.
                                boolean match = itemType.flatMap(PrivonorItemType::parse).isSome();
                                // Logs each dropped item, so a SKU missing from the result can be
                                // traced to an unsupported type.
                                if (!match) {
                                    Logger.warn(
                                            "[SkuFetch] Skipping item with unsupported type (sku=%s type=%s)",
                                            item.getSku(),
                                            itemType.orElse("unknown")
                                    );
                                }

                                return match;
                            })
                            .map(item -> new FetchedVirtualItem(item, effectiveLocale))
                            .collect(Collectors.toList());

                    // Keeps the server's hasMore flag so the chunked fetcher can tell whether the
                    // chunk returned everything.
                    return new ChunkedSkuFetcher.Page<>(items, result.hasMore());
                },
                executorService
        );

        // Items are matched back to the requested SKUs by the SKU of the wrapped virtual item.
        ChunkedSkuFetcher<FetchedVirtualItem> chunkedFetcher = new ChunkedSkuFetcher<>(
                perChunkFetch,
                f -> f.getVirtualItem().getSku(),
                chunkSizeMax,
                threadsMax,
                retryPolicy,
                executorService
        );

        CompletableFuture<Map<String, Either<Error, Maybe<FetchedVirtualItem>>>> future = virtualItemCache.acquire(
                skus,
                chunkedFetcher,
                executorService
        );

        // The callback runs once the future completes and receives the watch without stopping it.
        if (overallStatWatch != null) {
            FutureUtils.ifCompleted(future, map -> {
                statWatchCallback.accept(overallStatWatch);
            }, executorService);
        }

        return future;
    }

    public CompletableFuture<Either<Error, Maybe<StoreApi.OrderStatus>>> queryOrderStatusAsync(
            long orderId,
            ExecutorService executorService
    ) {
        // Order statuses are cached by order id; without an auth token the query fails.
        return orderStatusCache.query(orderId, () -> withAuthToken(
                token -> api.queryOrderStatusAsync(projectId, token, orderId, executorService),
                () -> Error.of("Couldn't query an order without an auth token (order_id=%d)", orderId)
        ), executorService);
    }

    public CompletableFuture<Either<Error, StoreApi.CreateOrderResult>> createOrderBySkuAsync(
            String sku,
            StoreApi.PaymentOptions paymentOptions,
            long quantity,
            String couponCode,
            ExecutorService executorService
    ) {
        // Orders need a token. Without one, the future completes at once with an error naming the
        // SKU.
        return withAuthToken(
                token -> api.createOrderBySkuAsync(projectId, token, sku, paymentOptions, quantity, couponCode, executorService),
                () -> Error.of("Couldn't create an order without an auth token (sku=%s)", sku)
        );
    }

    /**
     * Clears only the caches; the stored auth token is kept.
     */
    public void shutdown() {
        virtualItemCache.clear();
        orderStatusCache.clear();
    }

    private <T> CompletableFuture<Either<Error, T>> withAuthToken(
            Function<AuthToken, CompletableFuture<Either<Error, T>>> action,
            Supplier<Error> missingTokenError
    ) {
        // The auth token is volatile; read it once so a concurrent
        // updateAuthToken() cannot null it between the check and the use.
        AuthToken currentToken = authToken;
        // Both branches return a future, so callers handle a missing token the same way as a
        // failed request.
        if (currentToken != null) {
            return action.apply(currentToken);
        }
        return FutureUtils.completedAsLeft(missingTokenError.get());
    }
}
