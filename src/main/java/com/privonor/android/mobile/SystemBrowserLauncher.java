/*
 * Opens a URL in the system browser by starting a trampoline ProxyActivity and firing an
 * ACTION_VIEW intent from it. Each launch has an Attempt whose resultFuture yields a LaunchSession
 * or an Error, whose openedFuture marks the browser as started, and whose closedFuture marks the
 * return. Only one attempt may be in flight per launcher: launch reserves the currentAttempt slot
 * under currentAttemptLock, and the slot is released when the trampoline closes or the attempt
 * fails. Trampoline work runs on the main thread, while the return timeout runs on the supplied
 * executor.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** A {@link BrowserLauncher} that opens the system browser from an ephemeral trampoline activity. */
final class SystemBrowserLauncher extends BrowserLauncher {
    /**
     * Bundles the futures of one launch; the instance also acts as an identity token, so a late
     * callback from an older attempt cannot clear a newer attempt's slot.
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

    private final SystemBrowserLauncherConfig config;
    private final ExecutorService executorService;
    /**
     * Guards currentAttempt, which is set on the caller's thread in launch and cleared from
     * trampoline callbacks.
     */
    private final Object currentAttemptLock = new Object();
    private Attempt currentAttempt;

    private SystemBrowserLauncher(SystemBrowserLauncherConfig config, ExecutorService executorService) {
        this.config = config;
        this.executorService = executorService;
    }

    @Override
    public CompletableFuture<Either<Error, LaunchSession>> launch(Activity activity, Uri url) {
        // The futures are built before taking the lock, so the locked section only checks and
        // assigns.
        final Attempt attempt = new Attempt(
                FutureUtils.deferred(),
                FutureUtils.deferred(),
                FutureUtils.deferred()
        );
        // While an attempt is reserved, a second call returns an already-completed Left and never
        // touches the activity.
        synchronized ( currentAttemptLock ) {
            if ( currentAttempt != null ) {
                Logger.warnD("[SystemBrowserLauncher] launch() rejected (cause=another launch in flight)");
                return FutureUtils.completedAsLeft(Error.of("Another launch is already in flight on this launcher"));
            }
            currentAttempt = attempt;
        }
        Logger.debug("[SystemBrowserLauncher] launch() reserved (url_scheme=%s)", url.getScheme());
        // Opening the trampoline is posted to the main thread, so the caller receives the
        // still-pending resultFuture at once.
        MainThreadScheduler.schedule(() -> openProxyAndLaunch(activity, url, attempt));
        return attempt.resultFuture;
    }

    @Override
    public CompletableFuture<Either<Error, LaunchSession>> launch(Fragment fragment, Uri webUrl) {
        final FragmentActivity activity;
        try {
            // requireActivity throws IllegalStateException for a detached fragment, and that is
            // returned as a Left instead of being thrown.
            activity = fragment.requireActivity();
        } catch ( IllegalStateException e ) {
            return FutureUtils.completedAsLeft(Error.of(e, "Fragment is not attached to an Activity"));
        }
        return launch(activity, webUrl);
    }

    public static SystemBrowserLauncher create(SystemBrowserLauncherConfig config, ExecutorService executorService) {
        return new SystemBrowserLauncher(config, executorService);
    }

    /**
     * Each failure path below goes through failAttempt, which frees the slot and completes
     * resultFuture as Left; when a trampoline was obtained, it is finished so it does not stay on
     * screen.
     */
    private void openProxyAndLaunch(Activity activity, Uri url, Attempt attempt) {
        ProxyActivity.open(activity, new ProxyActivity.IListener() {
            @Override
            public void onProxyActivityOpened(Either<Error, Activity> result) {
                try {
                    result
                            .voidFold(
                                    error -> {
                                        Logger.warnD("[SystemBrowserLauncher] Failed to open the trampoline activity (cause=%s)", error);
                                        failAttempt(attempt, error);
                                    },
                                    proxyActivity -> {
                                        try {
                                            launchOnProxy(proxyActivity, url, attempt);
                                        } catch ( Exception e ) {
                                            Logger.warnD(e, "[SystemBrowserLauncher] Failed to launch on the trampoline");
                                            failAttempt(
                                                    attempt,
                                                    Error.of(e, "Failed to launch the browser on the trampoline")
                                            );
                                            proxyActivity.finish();
                                        }
                                    });
                } catch ( Exception e ) {
                    // Reached when the fold itself throws, including from failAttempt on the error
                    // branch.
                    Logger.warnD(e, "[SystemBrowserLauncher] Failed to handle the trampoline opening");
                    failAttempt(attempt, Error.of(e, "Failed to handle the trampoline opening"));
                }
            }

            @Override
            public void onProxyActivityClosed(ProxyActivity.Result result) {
                // handleProxyClosed uses whether resultFuture is already done to tell a close
                // before the browser launched from the return afterwards.
                handleProxyClosed(attempt);
            }
        });
    }

    private void launchOnProxy(Activity proxyActivity, Uri url, Attempt attempt) {
        // CATEGORY_BROWSABLE limits matching to activities that accept links invoked from a
        // browser.
        final Intent intent = new Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivityLogged(proxyActivity, intent);
        } catch ( ActivityNotFoundException | SecurityException e ) {
            // Only a missing handler or a denied permission is caught here; other exceptions reach
            // the catch in openProxyAndLaunch, which also fails the attempt and finishes the
            // trampoline.
            Logger.warnD(e, "[SystemBrowserLauncher] Failed to launch the browser");
            failAttempt(attempt, Error.of(e, "Failed to launch the browser"));
            proxyActivity.finish();
            return;
        }
        // The session's close action finishes this specific trampoline and completes closedFuture.
        final LaunchSession session = LaunchSession.of(
                attempt.openedFuture,
                attempt.closedFuture,
                () -> closeAttempt(attempt, proxyActivity)
        );
        // resultFuture completes before openedFuture, so a holder of the session can observe
        // openedFuture completing.
        FutureUtils.completeAsRight(attempt.resultFuture, session);
        // openedFuture is left pending if the attempt already closed, for example when a close was
        // requested from a listener on resultFuture.
        if ( !attempt.closedFuture.isDone() && !attempt.openedFuture.isDone() ) {
            attempt.openedFuture.complete(Unit.getInstance());
        }
    }

    private void handleProxyClosed(Attempt attempt) {
        // The slot is freed before any future completes, so a listener can start a new launch
        // right away.
        synchronized ( currentAttemptLock ) {
            if ( currentAttempt == attempt ) {
                currentAttempt = null;
            }
        }
        // A pending result means the browser never started: the attempt resolves as Left, and
        // closedFuture is completed as well so nothing waits on it.
        if ( !attempt.resultFuture.isDone() ) {
            Logger.warnD("[SystemBrowserLauncher] Trampoline closed before the browser launched");
            FutureUtils.completeAsLeft(
                    attempt.resultFuture,
                    Error.of("Trampoline activity closed before the browser launched")
            );
            attempt.closedFuture.complete(Unit.getInstance());
            return;
        }
        Logger.debug("[SystemBrowserLauncher] Trampoline resumed; arming close timer (timeout_ms=%d)", config.getReturnTimeoutMillis());
        // After a successful launch, closedFuture completes when the timer fires unless something
        // completes it first; with getReturnTimeoutMillis() returning 2000, that is about two
        // seconds after this call.
        FutureUtils.scheduleTimeout(
                attempt.closedFuture,
                config.getReturnTimeoutMillis(),
                TimeUnit.MILLISECONDS,
                () -> attempt.closedFuture.complete(Unit.getInstance()),
                executorService
        );
    }

    /**
     * Repeated close requests do nothing once closedFuture is done; finish is posted to the main
     * thread because the close action may be called from any thread.
     */
    private void closeAttempt(Attempt attempt, Activity proxyActivity) {
        if ( attempt.closedFuture.isDone() ) {
            return;
        }
        Logger.debug("[SystemBrowserLauncher] Close requested; finishing trampoline");
        attempt.closedFuture.complete(Unit.getInstance());
        MainThreadScheduler.schedule(proxyActivity::finish);
    }

    /**
     * Only resultFuture is completed; openedFuture and closedFuture stay as they are.
     */
    private void failAttempt(Attempt attempt, Error error) {
        synchronized ( currentAttemptLock ) {
            if ( currentAttempt == attempt ) {
                currentAttempt = null;
            }
        }
        FutureUtils.completeAsLeft(attempt.resultFuture, error);
    }

    /**
     * Writes a log line before starting the activity; a null intent is ignored without starting
     * anything.
     */
    public static void startActivityLogged(Activity activity, Intent intent) {
        com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) { return; }
        activity.startActivity(intent);
    }
}
