// Stand-in for the outside Payments SDK, written from this library's calls; replaces its
// com.privonor.android.payments.util.AnalyticsUtils.
package com.privonor.android.payments.util;

import androidx.annotation.Nullable;

/**
 * Holds the analytics values the host library reports about itself. The stand-in sends no
 * analytics, so the values are only kept.
 */
public final class AnalyticsUtils {
    private static volatile String sdk;
    private static volatile String sdkVersion;
    private static volatile String gameEngine;
    private static volatile String gameEngineVersion;

    private AnalyticsUtils() { }

    public static void setSdk(@Nullable String value) {
        sdk = value;
    }

    public static void setSdkVersion(@Nullable String value) {
        sdkVersion = value;
    }

    public static void setGameEngine(@Nullable String value) {
        gameEngine = value;
    }

    public static void setGameEngineVersion(@Nullable String value) {
        gameEngineVersion = value;
    }
}
