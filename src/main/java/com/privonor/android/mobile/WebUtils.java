/*
 * Opens URLs from an Android Context, with query parameters appended by buildUri. The
 * three-argument openUrl resolves an ACTION_VIEW intent and posts startActivity to the main
 * thread, returning as soon as the launch is scheduled. The callback overloads go through
 * openUrlInternal instead, which opens a ProxyActivity trampoline, launches the URL in a
 * CustomTrustedWebActivity from it and completes when the trampoline closes. Results from those
 * overloads are delivered on the main thread, and QueryResult exposes the trampoline's result code
 * and data.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.privonor.android.payments.caching.PayStationCache;
import com.privonor.android.payments.ui.utils.CustomTabsHelper;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

final class WebUtils {
    /**
     * Adapts the two-consumer overload to a single callback; a trampoline that closed without a
     * result arrives as Right(null).
     */
    public static void openUrl(
            Context context, String url, List<QueryParam> queryParams, IOpenUrlCallback callback
    ) {
        openUrl(
                context,
                url,
                queryParams,
                (result) -> callback.onOpenUrl(Either.right(result)),
                (error) -> callback.onOpenUrl(Either.left(error))
        );
    }

    public static void openUrl(
            Context context,
            String url,
            List<QueryParam> queryParams,
            Consumer<QueryResult> callback,
            Consumer<Error> errorCallback
    ) {
        final CompletableFuture<Either<Error, Optional<QueryResult>>> webOpeningFinished =
                openUrlInternal(context, url, queryParams);

        // With a null errorCallback, errors are dropped without notice.
        final Consumer<Error> dispatchErrorCallback = error -> {
            if ( errorCallback != null ) {
                MainThreadScheduler
                        .schedule(() -> errorCallback.accept(error));
            }
        };

        // If the future completes exceptionally, the exception is turned into a Left that names
        // the URL and parameters, so only Either outcomes reach the fold.
        final CompletableFuture<Either<Error, Optional<QueryResult>>> result = FutureUtils.recoverAsLeft(
                webOpeningFinished,
                internalError -> Error.of(
                        internalError,
                        "URL opening gave up without reporting an outcome (url='%s' query_params=[%s])",
                        url,
                        queryParamsToString(queryParams)
                                .orElse("")
                )
        );

        // A Left goes to dispatchErrorCallback, and a Right is unwrapped to a possibly null
        // QueryResult and handed to callback on the main thread.
        FutureUtils.voidFold(
                result,
                dispatchErrorCallback, res -> MainThreadScheduler.schedule(() -> callback.accept(res.orElse(null))),
                null
        );
    }

    /**
     * A Right only means the start was scheduled; an exception from startActivity is logged and
     * never reaches the caller.
     */
    public static Either<Error, Unit> openUrl(Context context, String url, List<QueryParam> queryParams) {
        return buildUri(url, queryParams)
                .flatMapRight(uri -> {
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        Logger.debug(String.format(Locale.getDefault(), "[WebUtils][OpenURL] Opening URL: uri=%s", uri.toString()));

                        // resolveActivity returns null when no installed app handles the intent,
                        // so the caller gets a Left before anything is scheduled.
                        final boolean browserAppExists = intent.resolveActivity(context.getPackageManager()) != null;
                        if (browserAppExists) {
                            MainThreadScheduler.schedule(() -> {
                                try {
                                    startActivityLogged(context, intent);
                                } catch ( Exception e ) {
                                    Logger.error(
                                            Error.of(
                                                    e,
                                                    "Failed to start an activity for the `ACTION_VIEW` intent: %s",
                                                    uri.toString()
                                            )
                                    );
                                }
                            });
                            // Returned before the scheduled startActivity has run.
                            return Either.rightUnit();
                        } else {
                            return Either.left(Error.of("Tried to open the URL, but there's no browser available on the device (uri=%s)", uri.toString()));
                        }
                    } catch ( Exception e ) {
                        return Either.left(Error.of(e, "Failed to open the URL (uri=%s)", uri.toString()));
                    }
                });
    }

    /**
     * The future completes as Left when the context is not an Activity, the URI cannot be built or
     * the trampoline fails to open; otherwise it completes as Right when the trampoline closes,
     * holding an empty Optional if there was no result.
     */
    static CompletableFuture<Either<Error, Optional<QueryResult>>> openUrlInternal(
            Context context,
            final String url,
            List<QueryParam> queryParams
    ) {
        final CompletableFuture<Either<Error, Optional<QueryResult>>> future = new CompletableFuture<>();
        // The whole chain runs on the main thread, so ProxyActivity.open is always called from it.
        MainThreadScheduler.schedule(() -> {
            // An application or service context yields Left here, because only an Activity can
            // host the trampoline.
            Either.<Error, Context>right(context)
                    .flatMapRight((suppliedContext) -> Either.ofNullable(suppliedContext instanceof Activity ? ((Activity)suppliedContext) : null, () -> Error.of("The supplied context is not an activity")))
                    .flatMapRight(activity -> WebUtils.buildUri(url, queryParams)
                            .mapRight(uri -> Pair.create(activity, uri))
                    )
                    .voidFold(
                            error -> {
                                FutureUtils.completeAsLeft(future, error);
                            },
                            (activityAndUri) -> {
                                final Activity activity = activityAndUri.first;
                                final Uri uri = activityAndUri.second;
                                ProxyActivity.open(activity, new ProxyActivity.IListener() {
                                    @Override
                                    public void onProxyActivityOpened(Either<Error, Activity> result) {
                                        result.voidFold(e -> {
                                            FutureUtils.completeAsLeft(future, e);
                                        }, (proxyActivity) -> {
                                            Logger.debug("[WebUtils] Opening URL='" + url + "' (query_params=[" + queryParamsToString(queryParams).orElse("") + "])");

                                            // Reuses the session cached by PayStationCache for
                                            // this activity when one exists, and passes null
                                            // otherwise.
                                            CustomTrustedWebActivity.getInstance().launch(
                                                    new CustomTrustedWebActivity.Request(
                                                            proxyActivity,
                                                            uri.toString(),
                                                            7,
                                                            new CustomTrustedWebActivity.SplashScreen(CustomTrustedWebActivityImageRef.getEmpty(), ImageView.ScaleType.CENTER, R.color.privonor_open_url_background, 100)
                                                    ),
                                                    Optional.ofNullable(PayStationCache.Companion.getInstance(proxyActivity).getCachedSession())
                                                            .map(CustomTabsHelper.CustomTabsSessionHolder::getSession)
                                                            .orElse(null)
                                            );
                                        });
                                    }

                                    @Override
                                    public void onProxyActivityClosed(@Nullable ProxyActivity.Result result) {
                                        // A null trampoline result maps to an empty Optional, not
                                        // to a Left.
                                        future.complete(Either.right(Optional.ofNullable(result).map(QueryResult::new)));
                                    }
                                });
                            });
                }
        );

        return future;
    }

    /**
     * Any exception while parsing or appending becomes a Left that carries the URL and the
     * parameters as text.
     */
    private static Either<Error, Uri> buildUri(final String url, List<QueryParam> queryParams) {
        try {
            final Uri baseUri = Uri.parse(url);
            final Uri.Builder uriBuilder = baseUri.buildUpon();
            // Parameters are appended after any query already in url, with each name and value
            // encoded and duplicates kept, so "shop?a=1" plus b=2 gives "shop?a=1&b=2"; a null
            // list leaves the URL as parsed.
            if ( queryParams != null ) {
                for ( QueryParam queryParam : queryParams ) {
                    uriBuilder.appendQueryParameter(queryParam.getName(), queryParam.getValue());
                }
            }
            return Either.right(uriBuilder.build());
        } catch ( Exception e ) {
            return Either.left(
                    Error.of(
                            e,
                            "Failed to build an URL (url=%s params=%s)",
                            url,
                            queryParamsToString(queryParams)
                                    .orElse("[]")
                    )
            );
        }
    }

    /**
     * Returns an empty Optional for a null list; callers substitute "" or "[]".
     */
    private static Optional<String> queryParamsToString(List<QueryParam> queryParams) {
        return Optional.ofNullable(queryParams)
                .map((params) -> ListUtils.reduceToString(params, QueryParam::toString));
    }

    public static final class QueryParam {
        private final NonEmptyString name;
        private final String value;

        public String getName() {
            return this.name.toString();
        }

        public String getValue() {
            return this.value;
        }

        /**
         * An empty name gives a Left; the value is stored as given, including null.
         */
        public static Either<Error, QueryParam> create(String name, String value) {
            return Either.ofOptional(NonEmptyString.of(name), () -> Error.of("Query parameter name is empty."))
                    .mapRight(nes -> create(nes, value));
        }

        static QueryParam create(NonEmptyString name, String value) {
            return new QueryParam(name, value);
        }

        static QueryParam of(String name, String value) {
            // Unlike create, this requires a non-empty name, because charAt(0) throws on "", and
            // it stores a null value as "".
            return new QueryParam(NonEmptyString.of(name.charAt(0), name.substring(1)), value == null ? "" : value);
        }

        private QueryParam(NonEmptyString name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Read-only view of the trampoline's result; getData may return null.
     */
    public static final class QueryResult {
        private final ProxyActivity.Result result;

        public int getCode() {
            return result.getCode();
        }

        public @Nullable Intent getData() {
            return result.getData();
        }

        QueryResult(ProxyActivity.Result result) {
            this.result = result;
        }
    }

    public interface IOpenUrlCallback {
        void onOpenUrl(Either<Error, QueryResult> result);
    }

    /**
     * Writes a log line before starting the activity; a null intent is ignored without starting
     * anything.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) { return; }
        context.startActivity(intent);
    }
}
