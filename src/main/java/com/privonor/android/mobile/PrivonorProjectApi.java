/*
 * Base for store API clients that build per-project HTTPS URLs on a fixed host and turn JSON
 * responses into Either results. A subclass gets an analytics-tagged builder from
 * newProjectUrlBuilder, builds a Request from it, and passes that to sendForProjectJson. That
 * method hands the body of a successful response to the caller's parser and turns any other status
 * into a parsed error.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;

import org.json.JSONObject;

abstract class PrivonorProjectApi {
    protected static final String HOST = "store.privonor.com";
    protected static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");

    @NonNull
    protected final PrivonorApiAnalytics analytics;

    PrivonorProjectApi(@NonNull PrivonorApiAnalytics analytics) {
        this.analytics = analytics;
    }

    @NonNull
    protected HttpUrl.Builder newProjectUrlBuilder(@NonNull ProjectId projectId, @NonNull String pathSegment) {
        final HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(HOST)
                .addPathSegments("api/v2/project/" + projectId.value + "/" + pathSegment);
        // The analytics query parameters are appended before the builder is returned, so every URL
        // built here carries them, and callers can still add more.
        analytics.appendAnalyticsQuery(builder);
        return builder;
    }

    @NonNull
    protected static <T> CompletableFuture<Either<Error, T>> sendForProjectJson(
            @NonNull Request request,
            @NonNull String requestLogName,
            @NonNull Function<JSONObject, Either<Error, T>> onSuccess,
            @NonNull String operationName,
            @NonNull ExecutorService executorService
    ) {
        return Server.sendForJson(
                request,
                requestLogName,
                (response, responseJson) -> {
                    // Non-success responses never reach onSuccess. Their error is parsed from the
                    // response body using the operation name and the HTTP status code.
                    if (response.isSuccessful()) {
                        return onSuccess.apply(responseJson);
                    }
                    return Either.left(Server.parseErrorResponse(
                            responseJson,
                            operationName,
                            response.code()
                    ));
                },
                executorService
        );
    }
}
