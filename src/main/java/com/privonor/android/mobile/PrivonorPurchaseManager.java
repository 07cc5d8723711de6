package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Where purchases come from after buying: queried, consumed and, when a payment page closes as
 * completed, turned into the flow's result. Implemented over the inventory service
 * (PrivonorPurchaseManagerInventory) or the event feed (PrivonorPurchaseManagerEvents).
 */
abstract class PrivonorPurchaseManager {
    /**
     * The purchases a query found.
     */
    static final class QueryResult {
        @NonNull
        private final List<Purchase> purchases;

        QueryResult(@NonNull List<Purchase> purchases) {
            this.purchases = purchases;
        }

        @NonNull
        List<Purchase> getPurchases() {
            return purchases;
        }
    }

    /**
     * Looks up what a purchased SKU grants when it is a bundle. None means the SKU is granted as a
     * single product.
     */
    interface IBundleContentResolver {
        @NonNull
        CompletableFuture<Maybe<ProductDetails.BundleDetails>> resolveBundleContentsAsync(@NonNull NonEmptyString sku);
    }

    /**
     * Builds the purchases of a paid order from its invoice id and, for a bundle, its contents.
     */
    interface ICreateBillingFlowResultCallback {
        @NonNull
        Either<BillingResult, List<Purchase>> onCreateBillingFlowResult(
                @NonNull OrderInfo orderInfo,
                long invoiceId,
                @NonNull Maybe<ProductDetails.BundleDetails> bundle
        );
    }

    /**
     * The statWatchCallback, when given, receives a stopwatch started with the query.
     */
    @NonNull
    public abstract CompletableFuture<Either<BillingResult, QueryResult>> query(
            @NonNull AuthToken authToken,
            @NonNull QueryPurchasesParams queryParams,
            @NonNull AsyncRetryScheduler.RetryPolicy retryPolicy,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> statWatchCallback
    );

    /**
     * On success, gives back the token that was consumed.
     */
    @NonNull
    public abstract CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> consume(
            @NonNull AuthToken authToken,
            @NonNull ConsumeParams consumeParams,
            @NonNull DecodedPurchaseToken decodedPurchaseToken,
            @NonNull AsyncRetryScheduler.RetryPolicy retryPolicy,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> statWatchCallback
    );

    /**
     * Finishes a billing flow whose payment page closed as completed. An empty result means the
     * purchases are delivered some other way, and the flow reports nothing itself.
     */
    @NonNull
    public abstract CompletableFuture<Optional<Either<BillingResult, List<Purchase>>>> completeBillingFlow(
            @NonNull XPayments.Result paymentsResult,
            @NonNull OrderInfo orderInfo,
            @NonNull IBundleContentResolver bundleContentResolver,
            @NonNull ICreateBillingFlowResultCallback resultCallback,
            @NonNull ThreadPool threadPool
    );
}
