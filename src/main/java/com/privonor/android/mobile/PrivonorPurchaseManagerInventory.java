/*
 * Turns a player's inventory and virtual-currency balance into restored Purchase objects, consumes
 * owned items, and finishes a billing flow from a payment result. query sends virtual-currency
 * requests to queryVirtualBalance; any other product type goes to queryInventory, which pages
 * through the inventory via fetchInventoryItemsAsync under a retry policy, keeps only items of the
 * requested product type, and splits or keeps each item's quantity before createBatchedPurchase
 * builds purchases with hash-derived ids. consume removes the quantity carried by a decoded token.
 * Timing is optional: a stopwatch is created only when a statWatchCallback is supplied.
 */
package com.privonor.android.mobile;

import com.privonor.android.payments.XPayments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * All network work goes through inventoryManager, and every future stage is scheduled on the
 * executor of the ThreadPool passed to each call.
 */
final class PrivonorPurchaseManagerInventory extends PrivonorPurchaseManager {
    /**
     * Asked before each inventory page; returning true ends paging at that offset and limit. The
     * items already fetched are still returned as a success. queryInventory passes the class name
     * as the context.
     */
    interface ICheckIfInterruptedCallback {
        boolean onCheckIfInterrupted(int offset, int limit, String context);
    }

    // Quantities at or above this cap are not split into per-unit purchases.
    private static final int HARD_SPLIT_QUANTITY_CAP_PER_SKU = 100;

    /**
     * Requested page size; fetchInventoryItemsAsync clamps it to the range 0..50.
     */
    private final int maxItemsPerPage;
    /**
     * When true, each inventory item becomes one purchase carrying its whole quantity. When false,
     * quantities below HARD_SPLIT_QUANTITY_CAP_PER_SKU become one purchase per unit.
     */
    private final boolean collapseRestoredMultiUnitPurchases;

    /**
     * Backs inventory paging, the virtual balance query and item consumption.
     */
    private final PrivonorInventoryManager inventoryManager;
    private final ICheckIfInterruptedCallback checkIfInterruptedCallback;

    PrivonorPurchaseManagerInventory(
            int maxItemsPerPage,
            boolean collapseRestoredMultiUnitPurchases,
            ICheckIfInterruptedCallback checkIfInterruptedCallback,
            PrivonorInventoryManager inventoryManager
    ) {
        this.maxItemsPerPage = maxItemsPerPage;
        this.collapseRestoredMultiUnitPurchases = collapseRestoredMultiUnitPurchases;
        this.checkIfInterruptedCallback = checkIfInterruptedCallback;
        this.inventoryManager = inventoryManager;
    }

    /* === Public API === */

    @Override
    public CompletableFuture<Either<BillingResult, QueryResult>> query(
            AuthToken authToken,
            QueryPurchasesParams queryParams,
            AsyncRetryScheduler.RetryPolicy retryPolicy,
            ThreadPool threadPool,
            Consumer<StartStopWatch> statWatchCallback
    ) {
        // Virtual currency is never taken from the inventory listing: the inventory path drops
        // such items and this branch reads the balance endpoint instead.
        if (BillingClient.ProductType.VIRTUAL_CURRENCY.equals(queryParams.getProductType())) {
            return queryVirtualBalance(authToken, retryPolicy, threadPool, statWatchCallback);
        }

        return queryInventory(authToken, queryParams, retryPolicy, threadPool, statWatchCallback);
    }

    /**
     * The retried fetch yields the raw item list, and mapRight converts it to purchases only on
     * success. A BillingResult failure passes through unchanged. Each retry attempt calls
     * fetchInventoryItemsAsync again, so the whole paged fetch reruns, not just the failed page.
     */
    private CompletableFuture<Either<BillingResult, QueryResult>> queryInventory(
            AuthToken authToken,
            QueryPurchasesParams queryParams,
            AsyncRetryScheduler.RetryPolicy retryPolicy,
            ThreadPool threadPool,
            Consumer<StartStopWatch> statWatchCallback
    ) {
        // A null stopwatch also disables the fetch-phase timing callback that is passed down
        // below.
        StartStopWatch overallStatWatch = statWatchCallback != null ? new StartStopWatch() : null;

        return FutureUtils.mapRight(
                FutureUtils.runWithRetry(
                        () -> fetchInventoryItemsAsync(
                                authToken,
                                maxItemsPerPage,
                                (offset, limit) -> checkIfInterruptedCallback.onCheckIfInterrupted(offset, limit, "PrivonorPurchaseManagerInventory"),
                                threadPool,
                                overallStatWatch != null ?
                                        stopWatch -> stopWatch.stop("[PrivonorPurchaseManagerInventory] Fetched inventory items", Logger::verbose)
                                        : null
                        ),
                        retryPolicy,
                        threadPool.getExecutorService()
                ),
                inventoryItems -> {
                    // Times only the filtering and batching, separately from the overall watch
                    // started before the fetch.
                    StartStopWatch postprocessStatWatch = overallStatWatch != null ? new StartStopWatch() : null;
                    Logger.debug(String.format("[PrivonorPurchaseManagerInventory] Filtering purchases fetch request (type=%s)", queryParams.getProductType()));

                    // Virtual currency is skipped here; it is restored from the
                    // balance endpoint (see queryVirtualBalance).
                    // Large inventories are processed in parallel.
                    List<Purchase> purchases = (inventoryItems.size() > 256 ? inventoryItems.parallelStream() : inventoryItems.stream())
                                    // Exclude time-limited items
                                    .filter(item -> !item.getVirtualItemType().contains(type -> type == InventoryApi.VirtualItemType.TIME_LIMITED_ITEM))
                                    .filter(item -> item.getType().fold(
                                            type -> {
                                                // Known types: an owned currency is dropped, and any
                                                // other type is kept only when its mapped product
                                                // type equals the one requested in queryParams.
                                                switch (type) {
                                                    case VIRTUAL_CURRENCY:
                                                        Logger.warn("[PrivonorPurchaseManagerInventory] The item inventory listed an owned virtual currency; skipping it, currency is restored from the balance endpoint (sku=%s)", item.getSku());
                                                        return false;
                                                    default: {
                                                        return (type.getPrivonorItemType().getProductType().equals(queryParams.getProductType()));
                                                    }
                                                }
                                            },
                                            () -> {
                                                // Reached when the item's type is absent, so items
                                                // with unrecognised types never become purchases.
                                                Logger.warn("[PrivonorPurchaseManagerInventory] Skipping an inventory item of an unsupported type (sku=%s)", item.getSku());
                                                return false;
                                            }
                                    ))
                                    .map(inventoryItem -> OptionalUtils.fold(
                                            NonEmptyString.of(inventoryItem.getSku()),
                                            fetchedSku -> {
                                                // A missing quantity counts as one unit, so an item
                                                // that reports no quantity restores as a single
                                                // purchase.
                                                int rawQuantity = inventoryItem.getQuantity().map(Long::intValue).orElse(1);

                                                // Unless collapsing is enabled, each unit becomes its own purchase;
                                                // quantities at or above the split cap stay on a single purchase.
                                                int batchQuantity = collapseRestoredMultiUnitPurchases
                                                        ? Math.max(rawQuantity, 1)
                                                        : ((rawQuantity < HARD_SPLIT_QUANTITY_CAP_PER_SKU)
                                                                ? 1
                                                                : // Unsupported consumable quantity: keep the full count on one
                                                                // receipt rather than synthesising hashed split batches.
                                                                rawQuantity);

                                                // Logs only in split mode, for the same condition
                                                // that made batchQuantity equal rawQuantity above.
                                                if (!collapseRestoredMultiUnitPurchases && rawQuantity >= HARD_SPLIT_QUANTITY_CAP_PER_SKU) {
                                                    Logger.warn("[PrivonorPurchaseManagerInventory] Purchase quantity (%d) for SKU '%s' exceeds hard split cap (%d); collapsing into a single batch.",
                                                            rawQuantity, fetchedSku, HARD_SPLIT_QUANTITY_CAP_PER_SKU);
                                                }

                                                // Ceiling division. For example, 3 units split by 1
                                                // gives 3 batches of [1, 1, 1], and 150 units with
                                                // batchQuantity 150 gives one batch of [150]. 0 units
                                                // give no batch, so the item is left out.
                                                int batchesCount = (rawQuantity + batchQuantity - 1) / batchQuantity;
                                                // The capacity comes from the ceiling division, so
                                                // the list does not grow while batches are added.
                                                List<Integer> batches = new ArrayList<>(batchesCount);
                                                // Each pass takes up to batchQuantity units off the
                                                // remainder until nothing is left. Because
                                                // batchQuantity is either 1 or the full quantity
                                                // here, every batch gets the same size.
                                                for (int batchQuantityLeft = rawQuantity; batchQuantityLeft > 0; ) {
                                                    int currentBatchQuantity = Math.min(batchQuantity, batchQuantityLeft);
                                                    batchQuantityLeft -= currentBatchQuantity;
                                                    batches.add(currentBatchQuantity);
                                                }

                                                // The batch index feeds the id hash, so units of one
                                                // SKU get distinct but repeatable order ids. For
                                                // example, 3 units give indexes 0, 1 and 2.
                                                List<Purchase> batchedPurchases = ListUtils.collect(
                                                        IntStream.range(0, batches.size()).boxed().collect(Collectors.toList()),
                                                        batchIndex -> {
                                                            return createBatchedPurchase(fetchedSku, batches.get(batchIndex), batchIndex)
                                                                    .mapRight(Maybe::of);
                                                        }
                                                ).getRightOr(batchError -> {
                                                    // When building any batch fails, the whole SKU
                                                    // contributes no purchases rather than a partial
                                                    // set.
                                                    Logger.errorD(String.format("[PrivonorPurchaseManagerInventory] Failed to create a purchase, while fetching the inventory (sku=%s): %s",
                                                            fetchedSku, batchError));
                                                    return Collections.emptyList();
                                                });

                                                return batchedPurchases;
                                            },
                                            Collections::<Purchase>emptyList
                                    ))
                                    .flatMap(List::stream)
                                    .collect(Collectors.toList());

                    // Stops the post-processing watch just before the result is built, so its
                    // logged time covers only the filtering and batching.
                    if (postprocessStatWatch != null) {
                        postprocessStatWatch.stop("[PrivonorPurchaseManagerInventory] Processed inventory items", Logger::verbose);
                    }

                    // The overall watch, started before the first fetch attempt, is handed over
                    // without being stopped here, so the receiver decides when it ends.
                    if (statWatchCallback != null) {
                        statWatchCallback.accept(overallStatWatch);
                    }

                    return new QueryResult(purchases);
                },
                threadPool.getExecutorService()
        );
    }

    /**
     * Reads the virtual-currency balance under the retry policy and maps each SKU with a positive
     * amount to one purchase carrying that amount. The purchase uses batch index 0, so its ids
     * match those of an inventory batch 0 for the same SKU.
     */
    private CompletableFuture<Either<BillingResult, QueryResult>> queryVirtualBalance(
            AuthToken authToken,
            AsyncRetryScheduler.RetryPolicy retryPolicy,
            ThreadPool threadPool,
            Consumer<StartStopWatch> statWatchCallback
    ) {
        StartStopWatch overallStatWatch = statWatchCallback != null ? new StartStopWatch() : null;

        // Each attempt reissues the balance query. Errors are logged and turned into BillingResult
        // failures so the retry and mapRight stages see the same failure type as the inventory
        // path.
        return FutureUtils.mapRight(
                FutureUtils.runWithRetry(
                        () -> FutureUtils.map(
                                inventoryManager.queryVirtualBalanceAsync(authToken, threadPool.getExecutorService()),
                                either -> either.fold(
                                        error -> {
                                            Logger.errorD(error);
                                            return Either.left(error.toBillingResult());
                                        },
                                        Either::right
                                ),
                                threadPool.getExecutorService()
                        ),
                        retryPolicy,
                        threadPool.getExecutorService()
                ),
                balance -> {
                    // Times only the mapping of balance entries to purchases.
                    StartStopWatch postprocessStatWatch = overallStatWatch != null ? new StartStopWatch() : null;
                    Logger.debug("[PrivonorPurchaseManagerInventory] Mapping virtual currency balance to purchases (item_count=%d)", balance.getItems().size());

                    List<Purchase> purchases = balance.getItems().stream()
                            .map(item -> NonEmptyString.maybeOf(item.getSku()).fold(
                                    sku -> {
                                        // Non-positive balances are skipped; balances above the int range are clamped.
                                        long rawAmount = item.getAmount();
                                        // Zero or negative amounts produce no purchase.
                                        if (rawAmount <= 0L) {
                                            Logger.debug("[PrivonorPurchaseManagerInventory] Skipping a non-positive virtual balance (sku=%s amount=%d)", sku, rawAmount);
                                            return Collections.<Purchase>emptyList();
                                        }

                                        int rawQuantity;
                                        // Purchase quantities are ints. For example, a balance of
                                        // 3000000000 becomes 2147483647.
                                        if (rawAmount > Integer.MAX_VALUE) {
                                            rawQuantity = Integer.MAX_VALUE;
                                            Logger.warn("[PrivonorPurchaseManagerInventory] Virtual balance for SKU '%s' (%d) exceeds %d; clamping.", sku, rawAmount, Integer.MAX_VALUE);
                                        }
                                        else {
                                            rawQuantity = (int) rawAmount;
                                        }

                                        // A single purchase carries the whole balance of the SKU.
                                        return createBatchedPurchase(sku, rawQuantity, 0).fold(
                                                error -> {
                                                    // A failure for one SKU drops only that SKU; other
                                                    // balances are still restored.
                                                    Logger.errorD(String.format("[PrivonorPurchaseManagerInventory] Failed to create a purchase, while fetching the virtual balance (sku=%s): %s", sku, error));
                                                    return Collections.<Purchase>emptyList();
                                                },
                                                Collections::singletonList
                                        );
                                    },
                                    Collections::<Purchase>emptyList
                            ))
                            .flatMap(List::stream)
                            .collect(Collectors.toList());

                    if (postprocessStatWatch != null) {
                        postprocessStatWatch.stop("[PrivonorPurchaseManagerInventory] Processed virtual balance", Logger::verbose);
                    }

                    // As in queryInventory, the overall watch reaches the callback without being
                    // stopped.
                    if (statWatchCallback != null) {
                        statWatchCallback.accept(overallStatWatch);
                    }

                    return new QueryResult(purchases);
                },
                threadPool.getExecutorService()
        );
    }

    /**
     * Consumes the quantity recorded in a Privonor-format token (one unit for other tokens) and,
     * on success, returns the same decoded token. Each retry attempt recomputes the quantity and
     * resends the full consume request.
     */
    @Override
    public CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> consume(
            AuthToken authToken,
            ConsumeParams consumeParams,
            DecodedPurchaseToken decodedPurchaseToken,
            AsyncRetryScheduler.RetryPolicy retryPolicy,
            ThreadPool threadPool,
            Consumer<StartStopWatch> statWatchCallback
    ) {
        StartStopWatch statWatch = statWatchCallback != null ? new StartStopWatch() : null;

        return FutureUtils.map(
                FutureUtils.runWithRetry(
                        () -> {
                            // Tokens that don't decode as Privonor tokens consume a single unit.
                            long consumeQuantity = decodedPurchaseToken.asPrivonor().map(privonorToken -> (long) privonorToken.getQuantity()).orElse(1L);

                            // Converts the inventory error into a BillingResult failure and
                            // replaces the success value with the caller's token.
                            return FutureUtils.map(
                                    inventoryManager.consumeItemAsync(
                                            authToken,
                                            decodedPurchaseToken.getSkuNe().getString(),
                                            consumeQuantity,
                                            null,
                                            threadPool.getExecutorService()
                                    ),
                                    either -> either.fold(
                                            error -> {
                                                Logger.errorD(error);
                                                return Either.left(error.toBillingResult());
                                            },
                                            unit -> Either.right(decodedPurchaseToken)
                                    ),
                                    threadPool.getExecutorService()
                            );
                        },
                        retryPolicy,
                        threadPool.getExecutorService()
                ),
                either -> {
                    // Runs for both success and failure because this is map rather than mapRight,
                    // so the timing callback always fires once the retries end.
                    if (statWatchCallback != null) {
                        statWatchCallback.accept(statWatch);
                    }

                    return either;
                },
                threadPool.getExecutorService()
        );
    }

    /**
     * Every branch shown wraps its result in a present Optional: either the callback's result or a
     * failure BillingResult. The callback runs only after the bundle contents for the ordered SKU
     * have resolved.
     */
    @Override
    public CompletableFuture<Optional<Either<BillingResult, List<Purchase>>>> completeBillingFlow(
            XPayments.Result paymentsResult,
            OrderInfo orderInfo,
            IBundleContentResolver bundleContentResolver,
            ICreateBillingFlowResultCallback resultCallback,
            ThreadPool threadPool
    ) {
        // Catches exceptions thrown while extracting the invoice id or starting the bundle
        // resolution. Exceptions thrown later by the callback are handled by the inner try.
        try {
            // With an invoice id, resolve the bundle contents and then build the result; without
            // one, answer at once with a failure.
            return PrivonorUtils.extractInvoiceIdFromResult(paymentsResult).fold(
                    invoiceId -> {
                        return FutureUtils.map(
                                bundleContentResolver.resolveBundleContentsAsync(orderInfo.skuNe),
                                bundleContents -> {
                                    try {
                                        // An exception from the callback becomes a failure result
                                        // that names the SKU and order id, instead of failing the
                                        // future.
                                        return Optional.of(resultCallback.onCreateBillingFlowResult(orderInfo, invoiceId, bundleContents));
                                    }
                                    catch (Exception e) {
                                        return Optional.of(Either.left(
                                                Error.of(e, "Failed to build the billing flow result (sku=%s order_id=%d)", orderInfo.skuNe, orderInfo.orderId).toBillingResult()
                                        ));
                                    }
                                },
                                threadPool.getExecutorService()
                        );
                    },
                    () -> {
                        // Completes immediately, without starting any bundle resolution.
                        return FutureUtils.completed(Optional.of(Either.left(
                                Error.of("Payment result doesn't have a valid invoice ID (sku=%s order_id=%d)", orderInfo.skuNe, orderInfo.orderId).toBillingResult()
                        )));
                    }
            );
        }
        catch (Exception e) {
            return FutureUtils.completed(Optional.of(Either.left(
                    Error.of(e, "Failed to complete the billing flow (sku=%s order_id=%d)", orderInfo.skuNe, orderInfo.orderId).toBillingResult()
            )));
        }
    }

    /* === Private === */

    private CompletableFuture<Either<BillingResult, List<InventoryApi.InventoryItem>>> fetchInventoryItemsAsync(
            AuthToken authToken,
            int maxItems,
            BiFunction<Integer, Integer, Boolean> checkPreemption,
            ThreadPool threadPool,
            Consumer<StartStopWatch> statWatchCallback
    ) {
        // The timing callback passed here is the logging lambda from queryInventory, so this watch
        // measures only the paged fetch.
        StartStopWatch overallStatWatch = statWatchCallback != null ? new StartStopWatch() : null;
        // Clamps the page size to 0..50. For example, 200 gives 50, 20 stays 20, and -3 gives 0.
        int inventoryFetchLimit = Math.max(0, Math.min(maxItems, 50));

        // Shared by every page callback. A failing page records its error here and stops paging;
        // the final stage then reads it.
        AtomicReference<Maybe<Error>> failureHolder = new AtomicReference<>(Maybe.none());

        return FutureUtils.map(
                PagedFetcher.fetch(
                        inventoryFetchLimit,
                        threadPool.getExecutorService(),
                        (offset, limit) -> {
                            // Preemption finishes paging without recording an error, so the pages
                            // fetched so far are returned as a success.
                            if (checkPreemption.apply(offset, limit)) {
                                return CompletableFuture.completedFuture(PagedFetcher.FetchResult.forFinished());
                            }

                            return FutureUtils.map(
                                    inventoryManager.queryInventoryAsync(authToken, limit, offset, threadPool.getExecutorService()),
                                    either -> either.fold(
                                            error -> {
                                                // The error is logged and kept, and paging ends with
                                                // a normal finished result so the fetcher itself
                                                // completes.
                                                Logger.errorD(error);
                                                failureHolder.set(Maybe.of(error));

                                                return PagedFetcher.FetchResult.forFinished();
                                            },
                                            inventoryResult -> {
                                                // Passes this page's items on and asks the fetcher
                                                // to continue.
                                                return PagedFetcher.FetchResult.forContinue(inventoryResult.getItems());
                                            }
                                    ),
                                    threadPool.getExecutorService()
                            );
                        }
                ),
                inventoryItems -> {
                    // overallStatWatch is non-null only when statWatchCallback is, so this check
                    // also guards the callback.
                    if (overallStatWatch != null) {
                        statWatchCallback.accept(overallStatWatch);
                    }

                    // A recorded error wins: items from earlier successful pages are discarded and
                    // a failure is returned. With no error, an absent item list becomes an empty
                    // one.
                    return failureHolder.get().fold(
                            error -> Either.left(error.toBillingResult()),
                            () -> Either.right(inventoryItems.orElseGet(Collections::emptyList))
                    );
                },
                threadPool.getExecutorService()
        );
    }

    /**
     * Builds one restored purchase for a SKU batch. The ids depend only on the SKU and the batch
     * index, so restoring the same inventory again yields the same ids. For example, batch 2 of
     * SKU "gem" uses the key "gem:2". A null signature becomes a failure BillingResult; otherwise
     * the quantity is passed through unchanged.
     */
    private static Either<BillingResult, Purchase> createBatchedPurchase(
            NonEmptyString sku,
            int rawQuantity,
            int batchIndex
    ) {
        // The order and invoice ids are a stable hash of (sku, batchIndex).
        String stableKey = sku.getString() + ":" + batchIndex;
        // Masking with Integer.MAX_VALUE keeps the low 31 bits, so the id is never negative and at
        // most 2147483647.
        long invoiceId = HashUtils.computeStableHash64(stableKey) & Integer.MAX_VALUE;
        // Order and invoice ids are the same value for restored purchases.
        long orderId = invoiceId;

        return Either.ofNullable(
                Purchase.generateSignature(invoiceId, orderId),
                () -> Error.of("Failed to generate a signature (sku=%s order_id=%d invoice_id=%d quantity=%d)", sku, orderId, invoiceId, rawQuantity).toBillingResult()
        ).flatMapRight(
                signature -> Purchase.createForPrivonor(
                        sku,
                        rawQuantity,
                        Purchase.Origin.INVENTORY_RESTORE,
                        0L,
                        signature,
                        orderId,
                        invoiceId,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                )
        );
    }
}
