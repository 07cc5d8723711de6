// Stand-in for the outside Payments SDK, written from this library's calls; replaces its
// com.privonor.android.payments.caching.PayStationCache.
package com.privonor.android.payments.caching;

import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.privonor.android.payments.ui.utils.CustomTabsHelper;

/**
 * Process-wide cache of a warmed-up Custom Tabs session. The first getInstance binds to the
 * device's Custom Tabs provider (the default one, as CustomTabsClient picks it); once the service
 * connects, the browser is warmed up and a session is kept until the service disconnects. Without
 * a provider, or before it connects, no session is cached.
 */
public final class PayStationCache {
    public static final Companion Companion = new Companion();

    private static PayStationCache instance;

    @Nullable private volatile CustomTabsHelper.CustomTabsSessionHolder cachedSession;

    private PayStationCache() { }

    @Nullable
    public CustomTabsHelper.CustomTabsSessionHolder getCachedSession() {
        return cachedSession;
    }

    private void bind(@NonNull Context appContext) {
        final String providerPackage = CustomTabsClient.getPackageName(appContext, null);
        if (providerPackage == null) {
            return;
        }
        CustomTabsClient.bindCustomTabsService(appContext, providerPackage, new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(@NonNull ComponentName name, @NonNull CustomTabsClient client) {
                client.warmup(0L);
                final CustomTabsSession session = client.newSession(null);
                cachedSession = session != null ? new CustomTabsHelper.CustomTabsSessionHolder(session) : null;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cachedSession = null;
            }
        });
    }

    public static final class Companion {
        private Companion() { }

        @NonNull
        public synchronized PayStationCache getInstance(@NonNull Context context) {
            if (instance == null) {
                final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                instance = new PayStationCache();
                instance.bind(appContext);
            }
            return instance;
        }
    }
}
