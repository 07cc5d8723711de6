/*
 * Finds installed packages that can open web content, either as Custom Tabs service providers or
 * as any activity that handles a browsable https link, by querying the package manager on the
 * given executor. Each kind of query has one cached future, guarded by its own lock. The first
 * caller starts the query and later callers get the same future; a completed empty list clears the
 * cache so the next call queries again. Query errors are logged and turned into an empty list, so
 * they are retried the same way. pickCustomTabsBrowserPackageNameAsync takes the first provider
 * from the cached Custom Tabs list.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Has only static members; the private constructor prevents instances.
 */
final class BrowserUtils {
    /**
     * Browser packages excluded from Custom Tabs selection.
     */
    private static final Set<String> CUSTOM_TABS_BLACKLIST =
        Set.of(
            "org.mozilla.firefox",
            "org.mozilla.klar",
            "org.mozilla.firefox_beta",
            "org.mozilla.fenix",
            "com.yandex.browser",
            "com.localiza.mobile",
            "com.yandex.searchapp",
            "com.microsoft.emmx");

    /**
     * Memoized package queries: non-empty answers are kept for the process lifetime,
     * while empty results and failures are evicted so the next request re-runs the
     * query. Each answer is future-latched so concurrent callers share one query
     * instead of issuing parallel clones.
     */
    private static CompletableFuture<List<String>> cachedCompatibleBrowsersFuture;
    private static CompletableFuture<List<String>> cachedPlainBrowsersFuture;
    /**
     * Each lock guards only its own future field, so the two queries never wait on each other.
     */
    private static final Object cachedCompatibleBrowsersFutureLock = new Object();
    private static final Object cachedPlainBrowsersFutureLock = new Object();

    /**
     * Picks the first discovered Custom Tabs provider package, or none if no provider
     * was found.
     */
    @NonNull
    public static CompletableFuture<Maybe<String>> pickCustomTabsBrowserPackageNameAsync(
            Context context,
            ExecutorService executorService
    ) {
        // The first entry, in the package manager's result order, wins; an empty list gives none
        // rather than an error.
        return FutureUtils.map(
            getCustomTabsCapableBrowsersAsync(context, executorService),
            customTabsCapableBrowsers -> Maybe.when(
                !customTabsCapableBrowsers.isEmpty(),
                () -> customTabsCapableBrowsers.get(0)),
            executorService
        );
    }

    @NonNull
    static CompletableFuture<List<String>> getCustomTabsCapableBrowsersAsync(
            Context context,
            ExecutorService executorService
    ) {
        // The null check and the creation both happen under the lock, so two concurrent first
        // callers start only one query.
        synchronized (cachedCompatibleBrowsersFutureLock) {
            if (cachedCompatibleBrowsersFuture == null) {
                // An error is logged as a warning and turned into an empty list, so a failed query
                // looks the same as finding no providers and is cleared below; a successful list
                // is copied into an immutable list.
                cachedCompatibleBrowsersFuture = FutureUtils.async(
                    () -> queryCustomTabsCapableBrowsers(AppContext.of(context))
                        .fold(
                            err -> {
                                Logger.warnD(err.withTag("BrowserUtils"));
                                return Collections.emptyList();
                            },
                            list -> List.copyOf(list)),
                    executorService
                );
                // The callback takes the same lock before clearing the field because it runs after
                // completion and may run on another thread.
                FutureUtils.ifCompleted(
                    cachedCompatibleBrowsersFuture,
                    list -> {
                        if (list.isEmpty()) {
                            // Don't keep an empty answer; the next call queries again.
                            synchronized (cachedCompatibleBrowsersFutureLock) {
                                cachedCompatibleBrowsersFuture = null;
                            }
                        }
                    },
                    executorService);
            }
            return cachedCompatibleBrowsersFuture;
        }
    }

    @NonNull
    public static CompletableFuture<List<String>> getPlainBrowsers(
            Context context,
            ExecutorService executorService
    ) {
        // Same pattern as the Custom Tabs cache, with its own field and lock; errors here are
        // logged at error level instead of as warnings.
        synchronized (cachedPlainBrowsersFutureLock) {
            if (cachedPlainBrowsersFuture == null) {
                cachedPlainBrowsersFuture = FutureUtils.async(
                    () -> queryPlainBrowsers(AppContext.of(context))
                        .fold(
                            err -> {
                                Logger.error(err.withTag("BrowserUtils"));
                                return Collections.emptyList();
                            },
                            list -> List.copyOf(list)),
                    executorService
                );
                FutureUtils.ifCompleted(
                    cachedPlainBrowsersFuture,
                    list -> {
                        if (list.isEmpty()) {
                            synchronized (cachedPlainBrowsersFutureLock) {
                                cachedPlainBrowsersFuture = null;
                            }
                        }
                    },
                    executorService);
            }
            return cachedPlainBrowsersFuture;
        }
    }

    private BrowserUtils() {
    }

    /**
     * @return Either a list of known browsers that provide custom tabs or an error.
     */
    @NonNull
    private static Either<Error, List<String>> queryCustomTabsCapableBrowsers(
        @NonNull AppContext context
    ) {
        try {
            // Providers declare a service whose intent filter matches this Custom Tabs action.
            var serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");
            var resolveInfoList =
                context
                    .get()
                    .getPackageManager()
                    .queryIntentServices(serviceIntent, PackageManager.GET_RESOLVED_FILTER);
            var customTabsCapableBrowsers = new ArrayList<String>(resolveInfoList.size());
            // A package is kept only when the entry has service info, a non-empty package name, is
            // not in the blacklist, is exported, and any permission it requires is granted. A
            // package with several matching services appears once for each of them.
            for (var resolveInfo : resolveInfoList) {
                if (resolveInfo.serviceInfo == null) {
                    continue;
                }

                var providerPackageName = resolveInfo.serviceInfo.packageName;
                if (providerPackageName == null
                        || providerPackageName.isEmpty()
                        || CUSTOM_TABS_BLACKLIST.contains(providerPackageName)
                        || !resolveInfo.serviceInfo.exported) {
                    continue;
                }

                // A null permission means the service requires none; a required permission that is
                // not granted excludes the package.
                var permission = resolveInfo.serviceInfo.permission;
                if (permission != null
                        && ContextCompat.checkSelfPermission(context.get(), permission)
                                != PackageManager.PERMISSION_GRANTED) {
                    continue;
                }

                customTabsCapableBrowsers.add(providerPackageName);
            }
            customTabsCapableBrowsers.trimToSize();
            return Either.right(Collections.unmodifiableList(customTabsCapableBrowsers));
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to query custom tabs capable browsers"));
        }
    }

    /**
     * Lists every application the system resolves for a browsable {@code https} view
     * intent - browsers and everything else associated with web links alike, so this
     * is an intent-filter heuristic, not an authoritative browser registry.
     *
     * @return Either a list of known plain browsers or an error.
     */
    @NonNull
    private static Either<Error, List<String>> queryPlainBrowsers(@NonNull AppContext context) {
        try {
            var browserIntent =
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            var resolveInfoList =
                context
                    .get()
                    .getPackageManager()
                    .queryIntentActivities(browserIntent, 0);
            var plainBrowsers = new ArrayList<String>(resolveInfoList.size());
            // No blacklist, export or permission checks apply here, and a package with several
            // matching activities appears once for each of them.
            for (var resolveInfo : resolveInfoList) {
                if (resolveInfo.activityInfo == null) {
                    continue;
                }

                var packageName = resolveInfo.activityInfo.packageName;
                if (packageName != null && !packageName.isEmpty()) {
                    plainBrowsers.add(packageName);
                }
            }
            plainBrowsers.trimToSize();
            // Returned as a mutable ArrayList; the caller copies it with List.copyOf before
            // caching it.
            return Either.right(plainBrowsers);
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to query plain browsers"));
        }
    }
}
