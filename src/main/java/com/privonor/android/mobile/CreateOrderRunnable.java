/*
 * Lets order creation run on an executor or thread. The constructor keeps the fifteen values as
 * public final fields, and run passes them unchanged, in constructor order, to
 * BillingClientImplPrivonor.createOrderInBackground. Function, CompletableFuture and Consumer are
 * raw types here, so what they must accept and produce is set by that method, not checked by this
 * class.
 */
package com.privonor.android.mobile;

import android.content.Context;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Packs the arguments for a static BillingClientImplPrivonor method so it can run as a Runnable. run
 * returns nothing, so the outcome can only reach the caller through the objects passed in, such as
 * the future and the two consumers.
 */
public final class CreateOrderRunnable implements Runnable {
    /**
     * The fields are final, so running the same instance again sends the same arguments each time.
     */
    public final ProductDetails details;
    public final Context context;
    public final ConfigWithoutIntegration.Payments payments;
    public final String paymentNonce;
    public final ConfigWithoutIntegration.Common common;
    public final BillingFlowParams params;
    public final ConfigWithoutIntegration.Payments.Activity activity;
    public final Integer quantity;
    public final PrivonorStoreManager storeManager;
    public final ThreadPool pool;
    public final Function mkOrderError;
    public final CompletableFuture future;
    public final Consumer watchCompletionCallback;
    public final StartStopWatch watch;
    public final Consumer onFailure;
    /**
     * Stores each reference as given, with no copying or null checks, so nulls reach
     * createOrderInBackground as they are.
     */
    public CreateOrderRunnable(ProductDetails details, Context context,
            ConfigWithoutIntegration.Payments payments, String paymentNonce, ConfigWithoutIntegration.Common common,
            BillingFlowParams params, ConfigWithoutIntegration.Payments.Activity activity, Integer quantity,
            PrivonorStoreManager storeManager, ThreadPool pool, Function mkOrderError, CompletableFuture future,
            Consumer watchCompletionCallback, StartStopWatch watch, Consumer onFailure) {
        this.details = details;
        this.context = context;
        this.payments = payments;
        this.paymentNonce = paymentNonce;
        this.common = common;
        this.params = params;
        this.activity = activity;
        this.quantity = quantity;
        this.storeManager = storeManager;
        this.pool = pool;
        this.mkOrderError = mkOrderError;
        this.future = future;
        this.watchCompletionCallback = watchCompletionCallback;
        this.watch = watch;
        this.onFailure = onFailure;
    }

    @Override
    public final void run() {
        // The argument order must match the callee's parameters. watchCompletionCallback and
        // onFailure are both raw Consumer, so swapping them would still compile.
        BillingClientImplPrivonor.createOrderInBackground(this.details, this.context, this.payments, this.paymentNonce,
                this.common, this.params, this.activity, this.quantity, this.storeManager, this.pool, this.mkOrderError,
                this.future, this.watchCompletionCallback, this.watch, this.onFailure);
    }
}
