/*
 * Opens a URL in a Custom Tab by way of a trampoline activity and reports the outcome as a future
 * holding either an Error or a LaunchSession. launch reserves the single currentAttempt slot under
 * currentAttemptLock, binds a provider on executorService, then opens ProxyActivity through
 * MainThreadScheduler and launches the tab from it. Each Attempt's three futures carry the result,
 * the first Shown navigation event and the close. Failure paths free the slot before completing
 * the result as left, and the trampoline closing frees it after a successful launch.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Internal {@link BrowserLauncher} implementation backed by Custom Tabs.
 *
 * <p><b>Single-active invariant.</b> Only one launch can be registered at a time on a single
 * {@link CustomTabsLauncher} instance. A launch requested while another one is still in flight
 * is rejected. Similarly, retries must wait for the previous attempt to complete before starting.
 */
final class CustomTabsLauncher extends BrowserLauncher {
    
    /**
     * One launch's futures: resultFuture settles once with the error or the session, openedFuture
     * completes on the first Shown event, and closedFuture completes when the session is closed or
     * the attempt is cleared.
     */
    private static final class Attempt {
        final CompletableFuture<Either<Error, LaunchSession>> resultFuture;
        final CompletableFuture<Unit> openedFuture;
        final CompletableFuture<Unit> closedFuture;
        
        Attempt(CompletableFuture<Either<Error, LaunchSession>> resultFuture,
                CompletableFuture<Unit> openedFuture,
                CompletableFuture<Unit> closedFuture) {
            this.resultFuture = resultFuture;
            this.openedFuture = openedFuture;
            this.closedFuture = closedFuture;
        }
    }
    
    private final CustomTabsBinding binding;
    private final CustomTabsLauncherConfig config;
    
    /**
     * Built once from the caller's bind params plus onNavigationEvent, so every bind made by this
     * launcher reports navigation events back here.
     */
    private final CustomTabsBinding.BindParams effectiveBindParams;
    
    private final Object currentAttemptLock = new Object();
    
    /**
     * Non-null while a launch holds the slot, from reservation until it fails or its trampoline
     * closes; read and written only under currentAttemptLock.
     */
    private Attempt currentAttempt;
    
    private final ExecutorService executorService;
    
    private CustomTabsLauncher(CustomTabsBinding binding,
                               CustomTabsLauncherConfig config,
                               ExecutorService executorService) {
        this.binding = binding;
        this.config = config;
        this.executorService = executorService;
        this.effectiveBindParams = buildEffectiveBindParams(config.getBindParams(), this::onNavigationEvent);
    }
    
    @Override
    public CompletableFuture<Either<Error, LaunchSession>> launch(Activity activity, Uri url) {
        // Created before the lock is taken; a rejected call simply drops it.
        Attempt attempt = new Attempt(
            FutureUtils.deferred(),
            FutureUtils.deferred(),
            FutureUtils.deferred()
        );
        
        // Check and set happen in one synchronized block, so two concurrent launches cannot both
        // see an empty slot.
        synchronized (currentAttemptLock) {
            if (currentAttempt != null) {
                Logger.warnD("[CustomTabsLauncher] launch() rejected (cause=another launch in flight)");
                return FutureUtils.completedAsLeft(
                    Error.of("Another launch is already in flight on this launcher")
                );
            }
            currentAttempt = attempt;
        }
        
        Logger.debug("[CustomTabsLauncher] launch() reserved (url_scheme=%s)", url.getScheme());
        
        // recoverAsLeft turns any exception from bind into a left Error, so both outcomes reach
        // the fold. A left frees the slot through handleBindFailed, and a right is handed to
        // MainThreadScheduler to open the trampoline.
        FutureUtils.voidFold(
            FutureUtils.recoverAsLeft(
                binding.bind(effectiveBindParams),
                cause -> Error.of(cause, "Custom Tabs binding failed unexpectedly"),
                executorService
            ),
            error -> handleBindFailed(attempt, error),
            boundProvider -> MainThreadScheduler.schedule(() ->
                openProxyAndLaunch(activity, url, boundProvider, attempt)),
            executorService
        );
        
        // Returned before binding finishes; it settles later on one of the failure paths or with
        // the session.
        return attempt.resultFuture;
    }
    
    @Override
    public CompletableFuture<Either<Error, LaunchSession>> launch(Fragment fragment, Uri url) {
        FragmentActivity activity;
        // requireActivity throws IllegalStateException when the fragment is detached. That becomes
        // a left result instead of an exception, and no slot is reserved.
        try {
            activity = fragment.requireActivity();
        } catch (IllegalStateException ex) {
            return FutureUtils.completedAsLeft(Error.of(ex, "Fragment is not attached to an Activity"));
        }
        return launch(activity, url);
    }
    
    public static CustomTabsLauncher create(CustomTabsBinding binding,
                                            CustomTabsLauncherConfig config,
                                            ExecutorService executorService) {
        return new CustomTabsLauncher(binding, config, executorService);
    }
    
    private void handleBindFailed(Attempt attempt, Error error) {
        Logger.warnD("[CustomTabsLauncher] Bind failed (cause=%s)", error);
        // The NO_PROVIDERS_AVAILABLE sentinel is compared by identity and passed through
        // unchanged, so it keeps its identity for code comparing against it; every other error is
        // wrapped with context.
        Error fail = error == CustomTabsBinding.NO_PROVIDERS_AVAILABLE
            ? error
            : Error.of("Failed to bind a Custom Tabs provider (cause=%s)", error);
        failAttempt(attempt, fail);
    }
    
    private void openProxyAndLaunch(Activity presentingActivity,
                                    Uri url,
                                    CustomTabsBinding.BoundProvider boundProvider,
                                    Attempt attempt) {
        // ProxyActivity calls back twice: once when the trampoline opens or fails to open, and
        // once when it closes.
        ProxyActivity.open(presentingActivity, new ProxyActivity.IListener() {
            @Override
            public void onProxyActivityOpened(Either<Error, Activity> result) {
                // The outer catch covers a throw from the error branch itself. The inner catch
                // also finishes the trampoline, so it does not stay open without a tab.
                try {
                    result.voidFold(
                        error -> {
                            Logger.warnD("[CustomTabsLauncher] Failed to open the trampoline activity (cause=%s)", error);
                            failAttempt(attempt, error);
                        },
                        proxyActivity -> {
                            try {
                                launchOnProxy(proxyActivity, url, boundProvider, attempt);
                            } catch (Exception ex) {
                                Logger.warnD(ex, "[CustomTabsLauncher] Failed to launch on the trampoline");
                                failAttempt(attempt, Error.of(ex, "Failed to launch the Custom Tab on the trampoline"));
                                proxyActivity.finish();
                            }
                        }
                    );
                } catch (Exception ex) {
                    Logger.warnD(ex, "[CustomTabsLauncher] Failed to handle the trampoline opening");
                    failAttempt(attempt, Error.of(ex, "Failed to handle the trampoline opening"));
                }
            }
            
            @Override
            public void onProxyActivityClosed(ProxyActivity.Result result) {
                // The slot is freed on every close. If the tab never launched, the result is still
                // pending and is completed as a left here.
                clearAttempt(attempt);
                if (!attempt.resultFuture.isDone()) {
                    Logger.warnD("[CustomTabsLauncher] Trampoline closed before the Custom Tab launched");
                    FutureUtils.completeAsLeft(
                        attempt.resultFuture,
                        Error.of("Trampoline activity closed before the Custom Tab launched")
                    );
                }
            }
        });
    }
    
    private void launchOnProxy(Activity proxyActivity,
                               Uri url,
                               CustomTabsBinding.BoundProvider boundProvider,
                               Attempt attempt) {
        CustomTabsIntent intent = buildCustomTabsIntent(boundProvider.getSession());
        // Pins the intent to the bound provider's package, so the tab opens in the provider the
        // session was bound to.
        intent.intent.setPackage(boundProvider.getProvider().toString());
        
        // Only these two exceptions are handled here. Anything else propagates to the inner catch
        // in onProxyActivityOpened, which also fails the attempt and finishes the trampoline.
        try {
            launchUrlLogged(
                intent,
                proxyActivity,
                url
            );
        } catch (ActivityNotFoundException | SecurityException ex) {
            Logger.warnD(ex, "[CustomTabsLauncher] Failed to launch the Custom Tab (provider=%s)", boundProvider.getProvider());
            failAttempt(attempt, Error.of(ex, "Failed to launch the Custom Tab"));
            proxyActivity.finish();
            return;
        }
        
        // The session's close action completes closedFuture and finishes the trampoline.
        LaunchSession session = LaunchSession.of(attempt.openedFuture, attempt.closedFuture, () ->
            closeAttempt(attempt, proxyActivity));
        FutureUtils.completeAsRight(attempt.resultFuture, session);
    }
    
    private void closeAttempt(Attempt attempt, Activity proxyActivity) {
        // The isDone check makes repeated close calls no-ops; finish is posted to the main thread
        // through MainThreadScheduler.
        if (!attempt.closedFuture.isDone()) {
            Logger.debug("[CustomTabsLauncher] Close requested; finishing trampoline");
            attempt.closedFuture.complete(Unit.getInstance());
            MainThreadScheduler.schedule(proxyActivity::finish);
        }
    }
    
    private void clearAttempt(Attempt attempt) {
        synchronized (currentAttemptLock) {
            // Identity check, so a late callback from an older attempt cannot clear a newer
            // reservation.
            if (currentAttempt == attempt) {
                currentAttempt = null;
            }
            if (!attempt.closedFuture.isDone()) {
                attempt.closedFuture.complete(Unit.getInstance());
            }
        }
    }
    
    /**
     * Clears the slot before completing the result, so code reacting to the failure can start a
     * new launch right away.
     */
    private void failAttempt(Attempt attempt, Error error) {
        clearAttempt(attempt);
        FutureUtils.completeAsLeft(attempt.resultFuture, error);
    }
    
    private void onNavigationEvent(CustomTabsNavigationEvent event) {
        if (!(event instanceof CustomTabsNavigationEvent.Shown)) {
            return;
        }

        synchronized (currentAttemptLock) {
            Attempt attempt = currentAttempt;
            // Ignores events when no attempt is in flight, after close, or after the first Shown,
            // so openedFuture completes at most once per attempt.
            if (attempt == null || attempt.closedFuture.isDone() || attempt.openedFuture.isDone()) {
                return;
            }
            attempt.openedFuture.complete(Unit.getInstance());
        }
    }
    
    private CustomTabsIntent buildCustomTabsIntent(CustomTabsSession session) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(session);
        // A color scheme is set only when at least one color is configured, and an unset color is
        // not passed to the builder.
        if (config.getToolbarColor().isPresent() || config.getNavigationBarColor().isPresent()) {
            CustomTabColorSchemeParams.Builder colorsBuilder = new CustomTabColorSchemeParams.Builder();
            config.getToolbarColor().ifPresent(colorsBuilder::setToolbarColor);
            config.getNavigationBarColor().ifPresent(colorsBuilder::setNavigationBarColor);
            builder.setDefaultColorSchemeParams(colorsBuilder.build());
        }
        builder.setShareState(config.isShareEnabled()
            ? CustomTabsIntent.SHARE_STATE_ON
            : CustomTabsIntent.SHARE_STATE_OFF);
        return builder.build();
    }

    /**
     * Copies the caller's listeners and timeout into a new builder and adds the internal listener
     * after the caller's listeners.
     */
    private static CustomTabsBinding.BindParams buildEffectiveBindParams(CustomTabsBinding.BindParams userBindParams,
                                                                         CustomTabsBinding.INavigationEventListener internalListener) {
        CustomTabsBinding.BindParams.Builder builder = CustomTabsBinding.BindParams.newBuilder();
        userBindParams.getNavigationEventListeners().forEach(builder::addNavigationEventListener);
        builder.addNavigationEventListener(internalListener);
        builder.setTimeoutMillis(userBindParams.getTimeoutMillis());
        return builder.build();
    }

    // Logs the call and skips the launch when no URI is given.
    public static void launchUrlLogged(CustomTabsIntent intent,
                                       Context context,
                                       Uri uri) {
        com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V");
        if (uri == null) {
            return;
        }
        intent.launchUrl(context, uri);
    }
}
