// Stand-in for the outside Payments SDK, written from this library's calls; replaces its
// com.privonor.android.payments.ui.utils.BrowserUtils.
package com.privonor.android.payments.ui.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsService;

import com.privonor.android.payments.ui.ActivityType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Picks the payment page's activity type from the browsers installed, under the provider settings
 * made at connect. A provider is a package offering a Custom Tabs service; it supports Trusted Web
 * Activities when that service declares {@link CustomTabsService#TRUSTED_WEB_ACTIVITY_CATEGORY}.
 * The stand-in has no built-in list of unsuitable providers, so the two "embedded blacklist" flags
 * are kept but exclude nothing.
 */
public final class BrowserUtils {
    @Nullable private static volatile Set<String> userBlacklistedProviders;
    private static volatile boolean embeddedProviderBlacklistEnabled = true;
    @Nullable private static volatile Set<String> userBlacklistedTWAProviders;
    private static volatile boolean embeddedTWAProviderBlacklistEnabled = true;
    @Nullable private static volatile Map<String, Float> userProviderWeights;
    private static volatile boolean userFallbackToFirstAvailableTWA = true;

    private BrowserUtils() { }

    public static void setUserBlacklistedProviders(@Nullable Set<String> providers) {
        userBlacklistedProviders = providers;
    }

    public static void setEmbeddedProviderBlacklistEnabled(boolean enabled) {
        embeddedProviderBlacklistEnabled = enabled;
    }

    public static void setUserBlacklistedTWAProviders(@Nullable Set<String> providers) {
        userBlacklistedTWAProviders = providers;
    }

    public static void setEmbeddedTWAProviderBlacklistEnabled(boolean enabled) {
        embeddedTWAProviderBlacklistEnabled = enabled;
    }

    /**
     * Higher weight ranks a provider first; providers not named weigh 0.
     */
    public static void setUserProviderWeights(@Nullable Map<String, Float> weights) {
        userProviderWeights = weights;
    }

    public static void setUserFallbackToFirstAvailableTWA(boolean enabled) {
        userFallbackToFirstAvailableTWA = enabled;
    }

    /**
     * The preferred type when this device can show it, else the next best: TRUSTED_WEB_ACTIVITY
     * needs the top-ranked non-blacklisted provider to support it (or, with the fallback on, any
     * such provider outside the TWA blacklist) and falls back to CUSTOM_TABS; CUSTOM_TABS needs a
     * non-blacklisted provider and falls back to WEB_VIEW; anything else gives WEB_VIEW.
     */
    @NonNull
    public static ActivityType deduceActivityType(@NonNull Context context, @Nullable ActivityType preferred) {
        if (preferred != ActivityType.TRUSTED_WEB_ACTIVITY && preferred != ActivityType.CUSTOM_TABS) {
            return ActivityType.WEB_VIEW;
        }
        final List<Provider> providers = queryProviders(context);
        if (providers.isEmpty()) {
            return ActivityType.WEB_VIEW;
        }
        if (preferred == ActivityType.TRUSTED_WEB_ACTIVITY) {
            if (supportsTwa(providers.get(0))) {
                return ActivityType.TRUSTED_WEB_ACTIVITY;
            }
            if (userFallbackToFirstAvailableTWA) {
                for (final Provider provider : providers) {
                    if (supportsTwa(provider)) {
                        return ActivityType.TRUSTED_WEB_ACTIVITY;
                    }
                }
            }
        }
        return ActivityType.CUSTOM_TABS;
    }

    private static boolean supportsTwa(@NonNull Provider provider) {
        final Set<String> blacklist = userBlacklistedTWAProviders;
        return provider.supportsTwa && (blacklist == null || !blacklist.contains(provider.packageName));
    }

    /**
     * Custom Tabs providers outside the user blacklist, highest weight first; equal weights keep
     * the package manager's order.
     */
    @NonNull
    private static List<Provider> queryProviders(@NonNull Context context) {
        final Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        final List<ResolveInfo> services =
                context.getPackageManager().queryIntentServices(serviceIntent, PackageManager.GET_RESOLVED_FILTER);
        final Set<String> blacklist = userBlacklistedProviders;
        final List<Provider> providers = new ArrayList<>();
        if (services == null) {
            return providers;
        }
        for (final ResolveInfo info : services) {
            if (info.serviceInfo == null) {
                continue;
            }
            final String packageName = info.serviceInfo.packageName;
            if (blacklist != null && blacklist.contains(packageName)) {
                continue;
            }
            final boolean supportsTwa = info.filter != null
                    && info.filter.hasCategory(CustomTabsService.TRUSTED_WEB_ACTIVITY_CATEGORY);
            providers.add(new Provider(packageName, supportsTwa));
        }
        final Map<String, Float> weights = userProviderWeights;
        if (weights != null) {
            Collections.sort(providers, (a, b) -> Float.compare(weightOf(weights, b), weightOf(weights, a)));
        }
        return providers;
    }

    private static float weightOf(@NonNull Map<String, Float> weights, @NonNull Provider provider) {
        final Float weight = weights.get(provider.packageName);
        return weight != null ? weight : 0f;
    }

    private static final class Provider {
        final String packageName;
        final boolean supportsTwa;

        Provider(@NonNull String packageName, boolean supportsTwa) {
            this.packageName = packageName;
            this.supportsTwa = supportsTwa;
        }
    }
}
