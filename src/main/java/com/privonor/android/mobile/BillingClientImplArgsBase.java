package com.privonor.android.mobile;

import android.content.Context;

/**
 * What a billing implementation is built from. C is the configuration type the implementation
 * sees.
 */
class BillingClientImplArgsBase<C extends ConfigWithoutIntegration> {
    private final C config;
    private final Context context;
    private final ThreadPool threadPool;
    private final PurchasesUpdatedListener listener;

    BillingClientImplArgsBase(
            C config,
            Context context,
            ThreadPool threadPool,
            PurchasesUpdatedListener listener) {
        this.config = config;
        this.context = context;
        this.threadPool = threadPool;
        this.listener = listener;
    }

    C getConfig() {
        return config;
    }

    /**
     * The context given to the builder, kept as it is (an Activity when the app passed one).
     */
    Context getContext() {
        return context;
    }

    ThreadPool getThreadPool() {
        return threadPool;
    }

    PurchasesUpdatedListener getListener() {
        return listener;
    }
}
