package com.privonor.android.mobile;

import android.content.Context;

/**
 * Arguments of {@link BillingClientFactory#create}, holding the full configuration with its
 * integration.
 */
final class BillingClientImplArgs extends BillingClientImplArgsBase<Config> {
    BillingClientImplArgs(
            Config config,
            Context context,
            ThreadPool threadPool,
            PurchasesUpdatedListener listener) {
        super(config, context, threadPool, listener);
    }
}
