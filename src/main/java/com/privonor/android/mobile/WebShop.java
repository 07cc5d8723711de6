package com.privonor.android.mobile;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.privonor.android.mobile.WebUtils.QueryParam;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/** Billing flow via web shop */
public final class WebShop {
    /**
     * Launches a web shop billing flow.
     * <p>
     * This method is analogous to the following one:
     * <pre>{@code
     * final WebShopParams params = WebShopParams.newBuilder()
     *     .setWebshopUrl(webshopUrl)
     *     .setSku(sku)
     *     .setUserId(userId)
     *     .setRedirectUrl(redirectUrl)
     *     .build();
     *
     * launchBillingFlow(context, params, callback)
     * }</pre>
     *
     * @param context the Android context
     * @param webshopUrl the webshop URL
     * @param sku the item SKU
     * @param userId the user ID
     * @param redirectUrl where to redirect upon failure, success or cancel
     * @param callback the callback to be called upon completion
     */
    public static void launchBillingFlow(
            @NonNull Context context,
            @NonNull String webshopUrl,
            @NonNull String sku,
            @NonNull String userId,
            @NonNull String redirectUrl,
            @NonNull ILaunchBillingFlowCallback callback
    ) {
        final WebShopParams params = WebShopParams.newBuilder()
                .setWebshopUrl(webshopUrl)
                .setSku(sku)
                .setUserId(userId)
                .setRedirectUrl(redirectUrl)
                .build();

        launchBillingFlow(context, params, callback);
    }

    /**
     * Launches a web shop billing flow.
     *
     * @param context the Android context
     * @param webShopParams the {@link WebShopParams} to start a web shop payment flow
     * @param callback the callback to be called upon completion
     */
    public static void launchBillingFlow(
            @NonNull Context context,
            @NonNull WebShopParams webShopParams,
            @NonNull ILaunchBillingFlowCallback callback
    ) {
        final CompletableFuture<Either<Error, Unit>> webShopFuture =
                new CompletableFuture<>();

        // Fields are checked in this order, and only the first empty one is reported.
        // TextUtils.isEmpty treats null and "" alike.
        if ( TextUtils.isEmpty(webShopParams.getWebshopUrl()) ) {
            FutureUtils.completeAsError(webShopFuture, "Webshop URL is invalid");
        } else if ( TextUtils.isEmpty(webShopParams.getSku()) ) {
            FutureUtils.completeAsError(webShopFuture, "Webshop SKU is invalid");
        } else if ( TextUtils.isEmpty(webShopParams.getUserId()) ) {
            FutureUtils.completeAsError(webShopFuture, "Webshop user ID is invalid");
        } else if ( TextUtils.isEmpty(webShopParams.getRedirectUrl()) ) {
            FutureUtils.completeAsError(webShopFuture, "Webshop redirect URL is invalid");
        } else {
            try {
                // Parameters are appended in this order. A missing purchase country leaves a null
                // entry, which Arrays.asList allows and the stream below removes.
                List<QueryParam> queryParams = Arrays.asList(
                        QueryParam.of("user-id", webShopParams.getUserId()),
                        QueryParam.of("purchase-sku", webShopParams.getSku()),
                        QueryParam.of("redirect-url", webShopParams.getRedirectUrl()),
                        QueryParam.of("utm_content", "buy_button"),
                        resolvePurchaseCountryQueryParam(webShopParams.getPurchaseCountry())
                                .orElse(null)

                );

                // This opens the URL directly, not through the trampoline. Success means only that
                // the start was scheduled.
                final Either<Error, Unit> result = WebUtils.openUrl(
                        context,
                        webShopParams.getWebshopUrl(),
                        queryParams.stream().filter(Objects::nonNull).collect(Collectors.toList())
                );

                webShopFuture.complete(result);
            } catch ( Exception e ) {
                FutureUtils.completeAsLeft(
                        webShopFuture,
                        Error.of(
                                e,
                                "Failed to launch a webshop billing flow (url=%s sku=%s userId=%s redirectUrl=%s)",
                                webShopParams.getWebshopUrl(),
                                webShopParams.getSku(),
                                webShopParams.getUserId(),
                                webShopParams.getRedirectUrl()
                        )
                );
            }
        }

        // Every branch above has completed the future by now. The callback always runs on the main
        // thread, with Unit mapped to null because it takes Void.
        FutureUtils.ifCompleted(webShopFuture, result -> {
            MainThreadScheduler.schedule(() -> callback.onLaunchBillingFlow(result.mapRight(unit -> null)));
        });
    }

    /**
     * The fold branches, in order, give no parameter, LocaleInfo.getDefault(), or the carried
     * LocaleInfo. A locale with an empty country also gives no parameter. For example, country
     * "DE" yields purchase-country=DE.
     */
    private static Optional<WebUtils.QueryParam> resolvePurchaseCountryQueryParam(PurchaseCountry purchaseCountry) {
        return purchaseCountry.<Optional<LocaleInfo>>fold(
                () -> Optional.empty(),
                () -> Optional.of(LocaleInfo.getDefault()),
                (r) -> Optional.of(r.getLocaleInfo())
        )
                .flatMap(
                        localeInfo -> NonEmptyString.of(localeInfo.getLocale().getCountry())
                                .map(nes -> QueryParam.of("purchase-country", nes.getString()))
                );
    }

    public interface ILaunchBillingFlowCallback {
        void onLaunchBillingFlow(Either<Error, Void> result);
    }
}
