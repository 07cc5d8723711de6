/*
 * Holds the values that identify the client (SDK name and version, game engine name and version)
 * and stamps them onto outgoing HTTP calls, as request headers through decorateRequest or as URL
 * query parameters through appendAnalyticsQuery. An instance starts from of(sdk) with the other
 * three fields empty, and each with* method returns a new copy with one field replaced. Both
 * methods add the platform engine name and OS release, while the game engine fields are added only
 * when they are not blank.
 */
package com.privonor.android.mobile;

import android.os.Build;

import java.util.Locale;
import java.util.function.BiConsumer;

import okhttp3.HttpUrl;
import okhttp3.Request;

final class PrivonorApiAnalytics {
    private final String sdk;
    private final String sdkVersion;
    private final String gameEngine;
    private final String gameEngineVersion;

    String getSdk() {
        return this.sdk;
    }

    String getSdkVersion() {
        return this.sdkVersion;
    }

    String getGameEngine() {
        return this.gameEngine;
    }

    String getGameEngineVersion() {
        return this.gameEngineVersion;
    }

    /**
     * Returns a new instance and leaves the receiver unchanged, so callers must keep the returned
     * value.
     */
    PrivonorApiAnalytics withSdkVersion(String sdkVersion) {
        return new PrivonorApiAnalytics(this.sdk, sdkVersion, this.gameEngine, this.gameEngineVersion);
    }

    PrivonorApiAnalytics withGameEngine(String gameEngine) {
        return new PrivonorApiAnalytics(this.sdk, this.sdkVersion, gameEngine, this.gameEngineVersion);
    }

    PrivonorApiAnalytics withGameEngineVersion(String gameEngineVersion) {
        return new PrivonorApiAnalytics(this.sdk, this.sdkVersion, this.gameEngine, gameEngineVersion);
    }

    /**
     * Writes analytics headers onto the request builder.
     */
    void decorateRequest(Request.Builder request, AuthToken accessToken) {
        // A null token only skips the Authorization header; the analytics headers are still
        // written.
        if ( accessToken != null ) {
            request.addHeader("Authorization", "Bearer " + accessToken.getValue());
        }
        // SDK and game engine header values are upper-cased.
        request.addHeader("X-ENGINE", "ANDROID")
                .addHeader("X-ENGINE-V", Build.VERSION.RELEASE)
                .addHeader("X-SDK", this.sdk.toUpperCase(Locale.ROOT))
                .addHeader("X-SDK-V", this.sdkVersion.toUpperCase(Locale.ROOT));

        // With the empty defaults from of(), neither game engine header is sent.
        addIfNotBlank(request::addHeader, "X-GAME-ENGINE", this.gameEngine.toUpperCase(Locale.ROOT));
        addIfNotBlank(request::addHeader, "X-GAME-ENGINE-V", this.gameEngineVersion.toUpperCase(Locale.ROOT));
    }

    /**
     * Values are sent as stored rather than upper-cased, so of("abc") yields sdk=abc here but
     * X-SDK: ABC in headers.
     */
    void appendAnalyticsQuery(HttpUrl.Builder builder) {
        builder
                .addQueryParameter("engine", "android")
                .addQueryParameter("engine_v", Build.VERSION.RELEASE)
                .addQueryParameter("sdk", this.sdk)
                .addQueryParameter("sdk_v", this.sdkVersion);

        addIfNotBlank(builder::addQueryParameter, "game_engine", this.gameEngine);
        addIfNotBlank(builder::addQueryParameter, "game_engine_v", this.gameEngineVersion);
    }

    /**
     * Empty strings instead of null let the toUpperCase and trim calls in the decorating methods
     * run without a null check.
     */
    static PrivonorApiAnalytics of(String sdk) {
        return new PrivonorApiAnalytics(sdk, "", "", "");
    }

    /**
     * A whitespace-only value such as "  " counts as blank and is dropped; the BiConsumer lets one
     * check serve both header and query builders.
     */
    private static void addIfNotBlank(BiConsumer<String, String> biConsumer, String key, String value) {
        if ( !value.trim().isEmpty() ) {
            biConsumer.accept(key, value);
        }
    }

    private PrivonorApiAnalytics(String sdk, String sdkVersion, String gameEngine, String gameEngineVersion) {
        this.sdk = sdk;
        this.sdkVersion = sdkVersion;
        this.gameEngine = gameEngine;
        this.gameEngineVersion = gameEngineVersion;
    }
}
