package com.privonor.android.mobile;

import java.util.concurrent.CompletableFuture;

/**
 * Builds the billing implementation that matches the configured integration.
 */
final class BillingClientFactory {
    /**
     * Completes at once. Any exception thrown while building becomes a Left, so the future never
     * completes exceptionally.
     */
    static CompletableFuture<Either<BillingResult, IBillingClientImpl>> create(BillingClientImplArgs args) {
        try {
            final Config.Integration integration = args.getConfig().getIntegration();

            if (integration instanceof Config.Integration.Privonor) {
                // The implementation sees the configuration without its integration; the
                // integration is handed over separately.
                final BillingClientImplArgsBase<ConfigWithoutIntegration> implArgs = new BillingClientImplArgsBase<>(
                        args.getConfig(),
                        args.getContext(),
                        args.getThreadPool(),
                        args.getListener());

                return FutureUtils.completedAsRight(
                        new BillingClientImplPrivonor((Config.Integration.Privonor) integration, implArgs));
            }

            return FutureUtils.completedAsLeft(BillingResult.create(
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                    "A valid integration is required (integration=" + integration + ")"));
        } catch (Exception e) {
            final Error err = Error.of(e, "Failed to create a billing client implementation");
            Logger.errorD(err);
            return FutureUtils.completedAsLeft(err.toBillingResult());
        }
    }

    private BillingClientFactory() {
    }
}
