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
    public final ProductDetails details;
    public final Context context;
    public final ConfigWithoutIntegration.Payments payments;
    public final String orderId;
    public final ConfigWithoutIntegration.Common common;
    public final BillingFlowParams params;
    public final ConfigWithoutIntegration.Payments.Activity activity;
    public final Integer attempt;
    public final PrivonorStoreManager storeManager;
    public final ThreadPool pool;
    public final Function mapper;
    public final CompletableFuture future;
    public final Consumer onSuccess;
    public final StartStopWatch watch;
    public final Consumer onFailure;
    public CreateOrderRunnable(ProductDetails details, Context context,
            ConfigWithoutIntegration.Payments payments, String orderId, ConfigWithoutIntegration.Common common,
            BillingFlowParams params, ConfigWithoutIntegration.Payments.Activity activity, Integer attempt,
            PrivonorStoreManager storeManager, ThreadPool pool, Function mapper, CompletableFuture future,
            Consumer onSuccess, StartStopWatch watch, Consumer onFailure) {
        this.details = details;
        this.context = context;
        this.payments = payments;
        this.orderId = orderId;
        this.common = common;
        this.params = params;
        this.activity = activity;
        this.attempt = attempt;
        this.storeManager = storeManager;
        this.pool = pool;
        this.mapper = mapper;
        this.future = future;
        this.onSuccess = onSuccess;
        this.watch = watch;
        this.onFailure = onFailure;
    }

    @Override
    public final void run() {
        BillingClientImplPrivonor.createOrderInBackground(this.details, this.context, this.payments, this.orderId,
                this.common, this.params, this.activity, this.attempt, this.storeManager, this.pool, this.mapper,
                this.future, this.onSuccess, this.watch, this.onFailure);
    }
}
