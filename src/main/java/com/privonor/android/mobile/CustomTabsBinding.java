/*
 * Binds the app to a Custom Tabs service by trying each capable browser package in turn. It gives
 * callers a future that resolves to the bound package and its session, or to an error. Every
 * transition goes through one state field guarded by stateLock: Unbound, then Querying while
 * browsers are listed, then Connecting while a package's service is being bound, then Connected
 * once a session exists. bind starts the sequence and shares one future with every caller while a
 * binding is active. The service connection, the timeout and unbind all return the state to
 * Unbound through unbindImpl, and most of the work is posted to the given executor.
 */
package com.privonor.android.mobile;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Instances are made only through create, and each one drives at most one active binding at a
 * time.
 */
public final class CustomTabsBinding {

    /**
     * Implemented by Connecting and Connected, the states that have picked a specific package.
     * unbindImpl uses it to decide whether a service binding must be released, and the disconnect
     * handler uses it to match the disconnected package.
     */
    private interface IWithProvider {
        NonEmptyString getProvider();
    }

    /**
     * Immutable snapshots of binding progress; a transition replaces the whole object under
     * stateLock instead of changing fields in place.
     */
    private abstract static class State {
        /**
         * Unbound carries no data, so one shared instance serves every reset.
         */
        public static State unbound() {
            return Unbound.Holder.INSTANCE;
        }

        /**
         * Every state except Unbound. They share the future handed to bind callers and the params
         * of the bind call that created it, and both are carried forward unchanged through each
         * transition.
         */
        public interface IActive {
            CompletableFuture<Either<Error, BoundProvider>> getFuture();

            BindParams getBindParams();
        }

        static final class Unbound extends State {
            private Unbound() {
            }

            /**
             * The holder idiom creates the singleton lazily on first use, with thread safety
             * coming from class initialization.
             */
            private static final class Holder {
                static final Unbound INSTANCE = new Unbound();
            }
        }

        /**
         * Set by bind while the capable browsers are being listed; no provider has been chosen
         * yet.
         */
        static final class Querying extends State implements IActive {
            private final CompletableFuture<Either<Error, BoundProvider>> future;
            private final BindParams bindParams;

            public Querying(CompletableFuture<Either<Error, BoundProvider>> future, BindParams bindParams) {
                this.future = future;
                this.bindParams = bindParams;
            }

            @Override
            public CompletableFuture<Either<Error, BoundProvider>> getFuture() {
                return this.future;
            }

            @Override
            public BindParams getBindParams() {
                return this.bindParams;
            }
        }

        /**
         * A bind call to provider has been issued or is about to be. remainingProviders holds the
         * untried candidates, or null when provider is the last one.
         */
        static final class Connecting extends State implements IActive, IWithProvider {
            private final NonEmptyString provider;
            private final NonEmptyList<NonEmptyString> remainingProviders;
            private final CompletableFuture<Either<Error, BoundProvider>> future;
            private final BindParams bindParams;

            public Connecting(NonEmptyString provider,
                              NonEmptyList<NonEmptyString> remainingProviders,
                              CompletableFuture<Either<Error, BoundProvider>> future,
                              BindParams bindParams) {
                this.provider = provider;
                this.remainingProviders = remainingProviders;
                this.future = future;
                this.bindParams = bindParams;
            }

            @Override
            public NonEmptyString getProvider() {
                return this.provider;
            }

            /**
             * Wraps the possibly null remainder so callers can fall back to null, which
             * bindNextProvider reads as no candidates left.
             */
            public Maybe<NonEmptyList<NonEmptyString>> getRemainingProviders() {
                return Maybe.ofNullable(this.remainingProviders);
            }

            @Override
            public CompletableFuture<Either<Error, BoundProvider>> getFuture() {
                return this.future;
            }

            @Override
            public BindParams getBindParams() {
                return this.bindParams;
            }
        }

        /**
         * Reached only in handleServiceConnected after a session was created for the matching
         * package.
         */
        static final class Connected extends State implements IActive, IWithProvider {
            private final NonEmptyString provider;
            private final CompletableFuture<Either<Error, BoundProvider>> future;
            private final BindParams bindParams;

            public Connected(NonEmptyString provider,
                             CompletableFuture<Either<Error, BoundProvider>> future,
                             BindParams bindParams) {
                this.provider = provider;
                this.future = future;
                this.bindParams = bindParams;
            }

            @Override
            public NonEmptyString getProvider() {
                return this.provider;
            }

            @Override
            public CompletableFuture<Either<Error, BoundProvider>> getFuture() {
                return this.future;
            }

            @Override
            public BindParams getBindParams() {
                return this.bindParams;
            }
        }
    }

    /**
     * Per-bind options. Listeners are stored as null when none were given, and the getter turns
     * that back into an empty list, so callers never see null.
     */
    public static final class BindParams {
        private final List<INavigationEventListener> navigationEventListeners;
        private final long timeoutMillis;

        public List<INavigationEventListener> getNavigationEventListeners() {
            final var listeners = this.navigationEventListeners;
            return listeners == null
                   ? Collections.emptyList()
                   : listeners;
        }

        public long getTimeoutMillis() {
            return this.timeoutMillis;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        private BindParams(List<INavigationEventListener> navigationEventListeners, long timeoutMillis) {
            this.navigationEventListeners = navigationEventListeners;
            this.timeoutMillis = timeoutMillis;
        }

        /**
         * The timeout starts at -1, which bind treats as the 15 second default; 0 disables the
         * timeout.
         */
        public static final class Builder {
            private final List<INavigationEventListener> navigationEventListeners;
            private long timeoutMillis;

            private Builder() {
                this.navigationEventListeners = new ArrayList<>();
                this.timeoutMillis = -1L;
            }

            /**
             * Replaces any earlier listeners with this one; null leaves the builder with no
             * listeners.
             */
            public Builder setNavigationEventListener(INavigationEventListener listener) {
                this.navigationEventListeners.clear();
                if (listener != null) {
                    this.navigationEventListeners.add(listener);
                }
                return this;
            }

            public Builder setNavigationEventListeners(List<INavigationEventListener> listeners) {
                this.navigationEventListeners.clear();
                this.navigationEventListeners.addAll(listeners);
                return this;
            }

            /**
             * build copies with List.copyOf, which throws on a null element, so the listener
             * passed here must be non-null.
             */
            public Builder addNavigationEventListener(INavigationEventListener listener) {
                this.navigationEventListeners.add(listener);
                return this;
            }

            public Builder setTimeoutMillis(long timeoutMillis) {
                this.timeoutMillis = timeoutMillis;
                return this;
            }

            /**
             * Copies the builder's list, so later builder changes don't reach params that were
             * already built; an empty list is stored as null.
             */
            public BindParams build() {
                return new BindParams(!this.navigationEventListeners.isEmpty()
                                      ? List.copyOf(this.navigationEventListeners)
                                      : null,
                                      this.timeoutMillis);
            }
        }
    }

    /**
     * Success value of a bind future: the package that was bound and the session created on its
     * client.
     */
    static final class BoundProvider {
        private final NonEmptyString provider;
        private final CustomTabsSession session;

        public NonEmptyString getProvider() {
            return this.provider;
        }

        public CustomTabsSession getSession() {
            return this.session;
        }

        private BoundProvider(NonEmptyString provider, CustomTabsSession session) {
            this.provider = provider;
            this.session = session;
        }
    }

    public interface INavigationEventListener {
        void onNavigationEvent(CustomTabsNavigationEvent event);
    }

    /**
     * bind converts this to milliseconds: 15 * 1000 = 15000 ms.
     */
    private static final long DEFAULT_BIND_TIMEOUT_SECONDS = 15;

    /**
     * Given to the future when the candidate list is empty or every candidate has failed.
     */
    public final static Error NO_PROVIDERS_AVAILABLE = Error.of("No Custom Tabs providers available");

    /**
     * CANCELLED completes a pending future when unbind runs without a reason; TIMED_OUT comes from
     * the timeout scheduled in bind.
     */
    private static final class Errors {
        public final static Error CANCELLED = Error.of("Binding was cancelled");
        public final static Error TIMED_OUT = Error.of("Binding has timed out");
    }

    private final AppContext appContext;
    private final ExecutorService executorService;
    /**
     * Copied once at construction; each URL is passed to mayLaunchUrl on every new session.
     */
    private final List<Uri> warmupUrls;

    private CustomTabsBinding(AppContext appContext, CustomTabsBindingConfig config, ExecutorService executorService) {
        this.appContext = appContext;
        this.executorService = executorService;
        this.warmupUrls = List.copyOf(config.getWarmupUrls());
    }

    /**
     * Returns the active binding's future if there is one, so concurrent callers share one attempt
     * and their params are ignored until it ends. Otherwise it starts a new attempt in Querying
     * and returns the fresh future, which completes later from another path.
     */
    CompletableFuture<Either<Error, BoundProvider>> bind(CustomTabsBinding.BindParams params) {
        CompletableFuture<Either<Error, BoundProvider>> future;
        synchronized (this.stateLock) {
            final var state = this.state;
            if (state instanceof State.IActive) {
                return ((State.IActive) state).getFuture();
            }
            future = FutureUtils.deferred();
            final var timeoutMillis = params.getTimeoutMillis();
            // A zero timeout disables it, a negative one falls back to the default
            if (timeoutMillis != 0) {
                // For example, -1 becomes 15 * 1000 = 15000 ms, while 5000 stays 5000 ms.
                final var effectiveTimeoutMillis = timeoutMillis > 0
                                           ? timeoutMillis
                                           : (DEFAULT_BIND_TIMEOUT_SECONDS * 1000);
                FutureUtils.scheduleTimeout(future,
                        effectiveTimeoutMillis,
                        TimeUnit.MILLISECONDS,
                        () -> this.handleBindTimeout(effectiveTimeoutMillis),
                        this.executorService);
            }
            // Logs the outcome however the future ends: bound, no providers, timed out or unbound.
            FutureUtils.ifCompleted(future,
                    either -> either.voidFold(
                            error -> Logger.errorD("[CustomTabsBinding] Provider Binding failed (%s)", error),
                            binding -> Logger.debug("[CustomTabsBinding] Bound to a provider (provider=%s)",
                                    binding.getProvider())),
                    this.executorService);
            // Set before the browser lookup starts, so a concurrent bind already sees an active
            // state and shares this future.
            this.state = new State.Querying(future, params);
            Logger.debug("[CustomTabsBinding] Searching for compatible providers..");
        }
        // Runs outside the lock. It lists capable browsers and drops the names that
        // NonEmptyString.maybeOf rejects. It then hands the candidates to bindNextProvider, or
        // null when none remain, and null ends the binding with NO_PROVIDERS_AVAILABLE.
        FutureUtils.ifCompleted(FutureUtils.map(BrowserUtils.getCustomTabsCapableBrowsersAsync(this.appContext.get(),
                this.executorService),
                (list) -> NonEmptyList.of(ListUtils.flatten(list, NonEmptyString::maybeOf)),
                this.executorService),
                candidates -> this.bindNextProvider(candidates.orElse(null)),
                this.executorService);
        return future;
    }

    /**
     * Cancels any active binding. A pending future completes with CANCELLED, and the call returns
     * before that work is done, since unbindImpl runs on the executor.
     */
    void unbind() {
        this.unbindImpl(null);
    }

    public static CustomTabsBinding create(Context context, CustomTabsBindingConfig config,
                                           ExecutorService executorService) {
        return new CustomTabsBinding(AppContext.of(context), config, executorService);
    }

    /**
     * Tries the head of the candidate list on the executor. Each failed bind call recurses on the
     * remainder, so candidates are tried one at a time in list order. For example, with a, b and c
     * where a fails, the next call tries b with c remaining, and once c fails null is passed and
     * the binding ends with NO_PROVIDERS_AVAILABLE.
     */
    private void bindNextProvider(NonEmptyList<NonEmptyString> providers) {
        FutureUtils.voidAsync(() -> Maybe.ofNullable(providers).voidFold(candidates -> {
            final var provider = candidates.getFirst();
            final var remainingProviders = candidates
                    .getRemaining()
                    .orElse(null);
            Logger.debug("[CustomTabsBinding] Trying to bind to a provider (provider=%s remaining=%s)",
                    provider,
                    (remainingProviders != null
                     ? ListUtils.reduceToString(remainingProviders)
                     : "n/a"));
            // Only Querying (first candidate) or Connecting (a later one) may move to Connecting
            // for the new provider. In any other state the attempt is dropped, silently when an
            // unbind has already reset the state to Unbound.
            synchronized (this.stateLock) {
                final var state = this.state;
                if (state instanceof State.Querying || state instanceof State.Connecting) {
                    final var activeState = (State.IActive) state;
                    final var future = activeState.getFuture();
                    // The same future and params are carried over, so bind callers still wait on
                    // this attempt.
                    this.state =
                            new State.Connecting(provider, remainingProviders, future, activeState.getBindParams());
                }
                else {
                    final var acceptedStates = List.of(State.Querying.class.getSimpleName(),
                            State.Connecting.class.getSimpleName());
                    if (!(state instanceof State.Unbound)) {
                        Logger.warn(
                                "[CustomTabsBinding] Encountered a wrong state while trying to initiate a provider binding " +
                                "(expected=%s current=%s provider=" +
                                "%s)",
                                ListUtils.reduceToString(acceptedStates),
                                this.state.getClass().getSimpleName(),
                                provider);
                    }
                    return;
                }
            }
            // The state is already Connecting before the bind call, so a connection callback that
            // arrives quickly finds the matching provider.
            boolean result;
            // An exception is treated like a false result and moves on to the next candidate.
            try {
                result = CustomTabsClient.bindCustomTabsServicePreservePriority(this.appContext.get(),
                        provider.toString(),
                        this.connection);
            }
            catch (Exception e) {
                Logger.errorD(e,
                        "[CustomTabBinding] Binding a provider has resulted in an exception (provider=%s)",
                        provider);
                result = false;
            }
            if (!result) {
                Logger.warn("[CustomTabsBinding] Failed to bind a provider (provider=%s)", provider);
                this.bindNextProvider(remainingProviders);
                return;
            }
            // Success here only means the bind request was accepted; the binding continues in
            // handleServiceConnected.
            Logger.debug("[CustomTabsBinding] Connecting to a provider (provider=%s)..", provider);
        },
        () -> {
            Logger.debug("[CustomTabsBinding] No providers to bind");
            this.unbindImpl(NO_PROVIDERS_AVAILABLE);
        }),
        this.executorService);
    }

    /**
     * Resets any active state to Unbound on the executor. If the future is still pending, it
     * completes it with the given error, or with CANCELLED when error is null. When the state is
     * already Unbound, repeated calls have no further effect.
     */
    private void unbindImpl(Error error) {
        FutureUtils.voidAsync(() -> {
            Runnable pendingCompletion = null;
            synchronized (this.stateLock) {
                final var state = this.state;
                if (!(state instanceof State.IActive)) {
                    return;
                }
                final var future = ((State.IActive) state).getFuture();
                this.state = State.unbound();
                // Connecting and Connected have bound a provider's service, which is released.
                if (state instanceof IWithProvider) {
                    this.unbindService();
                }
                // A future that is already done (the Connected case) stays as it is. Only Unbound
                // is logged, and the given reason is dropped.
                if (!future.isDone()) {
                    // Completion runs after the lock is released, so nothing triggered by
                    // completing the future runs while stateLock is held.
                    pendingCompletion = () -> {
                        final var reason = error != null ? error : Errors.CANCELLED;
                        Logger.debug("[CustomTabsBinding] Unbound (reason='%s')", reason);
                        FutureUtils.completeAsLeft(future, reason);
                    };
                }
                else {
                    Logger.debug("[CustomTabsBinding] Unbound");
                }
            }
            if (pendingCompletion != null) {
                pendingCompletion.run();
            }
        }, this.executorService);
    }

    /**
     * Releases the one service connection that every provider attempt uses.
     */
    private void unbindService() {
        try {
            this.appContext.get().unbindService(this.connection);
        }
        catch (IllegalArgumentException e) {
            // The bind call for the current provider has not been made yet.
        }
    }

    /**
     * Runs on the executor for each connected service, and accepts it only while the state is
     * still Connecting to the same package. The session is created and warmed up outside the lock.
     * The state is then checked again before moving to Connected, because an unbind, timeout or
     * disconnect may have happened in between.
     */
    private void handleServiceConnected(ComponentName name, CustomTabsClient client) {
        Logger.debug("[CustomTabsBinding] Service connected: %s", name.getPackageName());
        NonEmptyString provider;
        Runnable pendingCompletion = null;
        synchronized (this.stateLock) {
            final var state = this.state;
            if (!(state instanceof State.Connecting)) {
                return;
            }
            provider = ((State.Connecting) state).getProvider();
            // A callback for a package other than the current candidate is ignored.
            if (!provider.toString().equals(name.getPackageName())) {
                return;
            }
        }
        CustomTabsSession session;
        try {
            // A failed session ends up null and is handled below by releasing this provider and
            // trying the next one.
            session = client.newSession(this.callback);
        }
        catch (Exception e) {
            Logger.errorD(e,
                    "[CustomTabBinding] Creating a new session has resulted in an exception (provider=%s)",
                    provider);
            session = null;
        }
        if (session != null) {
            Logger.debug("[CustomTabsBinding] Created a new session (provider=%s)", provider);
            // Each configured URL is offered to the browser through mayLaunchUrl on this session
            // as a likely next navigation.
            for (final var warmupUrl : this.warmupUrls) {
                session.mayLaunchUrl(warmupUrl, null, null);
                Logger.debug("[CustomTabsBinding] Configured a warm-up URL: %s", warmupUrl.toString());
            }
        }
        // The state may have changed while the session was being created
        synchronized (this.stateLock) {
            final var state = this.state;
            if (!(state instanceof State.Connecting)) {
                return;
            }
            final var connectingState = (State.Connecting) state;
            if (!connectingState.getProvider().toString().equals(name.getPackageName())) {
                return;
            }
            if (session != null) {
                this.state =
                        new State.Connected(connectingState.getProvider(),
                                connectingState.getFuture(),
                                connectingState.getBindParams());
                final var boundSession = session;
                // Built inside the lock from the state just checked, but run after the lock is
                // released, like the completion in unbindImpl.
                pendingCompletion = () -> FutureUtils.completeAsRight(connectingState.getFuture(),
                        new BoundProvider(connectingState.getProvider(), boundSession));
            }
            else {
                Logger.warn("[CustomTabsBinding] Failed to create a session (provider=%s)",
                        connectingState.getProvider());
                // With no session, the provider is released and the next candidate is tried while
                // still Connecting.
                this.unbindService();
                // When this was the last candidate, null is passed and bindNextProvider ends the
                // binding with NO_PROVIDERS_AVAILABLE.
                this.bindNextProvider(connectingState.getRemainingProviders().orElse(null));
            }
        }
        if (pendingCompletion != null) {
            pendingCompletion.run();
        }
    }

    /**
     * Tears down the binding only when the disconnected package is the one being connected or
     * already connected. unbindImpl queues its work on the executor, so the state changes only
     * after this lock is released.
     */
    private void handleServiceDisconnected(ComponentName name) {
        Logger.debug("[CustomTabsBinding] Service disconnected: %s", name.getPackageName());
        synchronized (this.stateLock) {
            final var state = this.state;
            if (!(state instanceof IWithProvider)) {
                return;
            }
            final var stateWithProvider = (IWithProvider) state;
            if (!stateWithProvider.getProvider().toString().equals(name.getPackageName())) {
                return;
            }
            Logger.debug("[CustomTabsBinding] Current provider has disconnected (provider=%s)",
                    stateWithProvider.getProvider());
            this.unbindImpl(Error.of("Provider disconnected"));
        }
    }

    /**
     * Called by the timeout scheduled in bind. unbindImpl completes the future with TIMED_OUT only
     * if it is still pending.
     */
    private void handleBindTimeout(long timeoutMillis) {
        Logger.debug("[CustomTabsBinding] The binding took too long and has been cancelled (timeout=%dms)",
                timeoutMillis);
        this.unbindImpl(Errors.TIMED_OUT);
    }

    /**
     * Every read and write of state happens inside a synchronized block on this object.
     */
    private final Object stateLock = new Object();
    private State state = State.unbound();

    /**
     * Shared by every provider attempt. Its callbacks only queue the handlers on the executor, so
     * the work does not run on the thread that delivers them.
     */
    private final CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            FutureUtils.voidAsync(() -> handleServiceConnected(name, client), executorService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            FutureUtils.voidAsync(() -> handleServiceDisconnected(name), executorService);
        }
    };

    /**
     * Attached to each session created in handleServiceConnected; it forwards navigation events to
     * the listeners of the current binding.
     */
    private final CustomTabsCallback callback = new CustomTabsCallback() {
        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            Logger.debug("[CustomTabsBinding] Received a custom tabs callback's navigation event: %s/%d (extras=%s)",
                    navigationEventName(navigationEvent),
                    navigationEvent,
                    extras);
            FutureUtils.voidAsync(() -> {
                List<INavigationEventListener> listeners;
                // Listeners come from the state when the event is handled, so an event arriving
                // after an unbind reaches no listener.
                synchronized (stateLock) {
                    final var currentState = CustomTabsBinding.this.state;
                    if (currentState instanceof State.IActive) {
                        listeners = ((State.IActive) currentState).getBindParams().getNavigationEventListeners();
                    }
                    else {
                        listeners = Collections.emptyList();
                    }
                }
                // Events that fromCustomTabsCallbackEvent cannot convert are not broadcast.
                if (!listeners.isEmpty()) {
                    CustomTabsNavigationEvent.fromCustomTabsCallbackEvent(navigationEvent, extras)
                                             .ifSome(event -> {
                                                 Logger.debug(
                                                         "[CustomTabsBinding] Broadcasting custom tabs event " +
                                                                 "(event=%s " +
                                                                 "navigation_event=%d)",
                                                         event,
                                                         navigationEvent);
                                                 listeners.forEach(l -> l.onNavigationEvent(event));
                                             });
                }
            }, executorService);
        }

        // Used only for the debug log; codes without a case come out as UNKNOWN.
        private String navigationEventName(int navigationEvent) {
            switch (navigationEvent) {
                case CustomTabsCallback.NAVIGATION_STARTED: {
                    return "NAVIGATION_STARTED";
                }
                case CustomTabsCallback.NAVIGATION_FINISHED: {
                    return "NAVIGATION_FINISHED";
                }
                case CustomTabsCallback.NAVIGATION_ABORTED: {
                    return "NAVIGATION_ABORTED";
                }
                case CustomTabsCallback.NAVIGATION_FAILED: {
                    return "NAVIGATION_FAILED";
                }
                case CustomTabsCallback.TAB_SHOWN: {
                    return "TAB_SHOWN";
                }
                case CustomTabsCallback.TAB_HIDDEN: {
                    return "TAB_HIDDEN";
                }
            }
            return "UNKNOWN";
        }
    };
}
