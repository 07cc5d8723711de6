/*
 * Binds one project id to an inventory API client built from the analytics object. Each method
 * forwards the caller's auth token, arguments and executor together with that project id to the
 * matching client call and returns the client's future unchanged.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

final class PrivonorInventoryManager {
    private final ProjectId projectId;
    private final InventoryApi.Api api;

    public PrivonorInventoryManager(
            @NonNull ProjectId projectId,
            @NonNull PrivonorApiAnalytics analytics
    ) {
        this.projectId = projectId;
        // The client is created once per manager, so every call shares the same analytics object.
        this.api = new InventoryApi.Api(analytics);
    }

    @AnyThread
    public CompletableFuture<Either<Error, InventoryApi.Inventory>> queryInventoryAsync(
            @NonNull AuthToken authToken,
            int limit,
            int offset,
            @NonNull ExecutorService worker
    ) {
        // limit and offset are passed on without checks; paging rules, if any, are up to the
        // client.
        return api.queryInventoryAsync(projectId, authToken, limit, offset, worker);
    }

    @AnyThread
    public CompletableFuture<Either<Error, Unit>> consumeItemAsync(
            @NonNull AuthToken authToken,
            @NonNull String sku,
            @Nullable Long quantity,
            @Nullable String instanceId,
            @NonNull ExecutorService worker
    ) {
        // quantity and instanceId may be null and are forwarded as given.
        return api.consumeItemAsync(projectId, authToken, sku, quantity, instanceId, worker);
    }

    @AnyThread
    public CompletableFuture<Either<Error, InventoryApi.VirtualBalance>> queryVirtualBalanceAsync(
            @NonNull AuthToken authToken,
            @NonNull ExecutorService worker
    ) {
        return api.queryVirtualBalanceAsync(projectId, authToken, worker);
    }

    @AnyThread
    public CompletableFuture<Either<Error, InventoryApi.TimeLimitedItems>> queryTimeLimitedItemsAsync(
            @NonNull AuthToken authToken,
            @NonNull ExecutorService worker
    ) {
        return api.queryTimeLimitedItemsAsync(projectId, authToken, worker);
    }
}
