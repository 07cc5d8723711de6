/*
 * Polls a server for events on a single background thread and caches the latest list. It passes
 * newly seen events to registered listeners and lets callers mark events as consumed on the
 * server. start stores credentials and creates the executor. Registered query profiles set the
 * polling period, which is the shortest period among them. Each one-shot job queries, ticks the
 * profiles' tick and time budgets, clears itself and calls reschedule(true) to queue the next run.
 * getEvents hands out the in-flight query future, a deferred request future or a copy of the
 * cache, and stateLock guards all of this shared state.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.val;

final class PrivonorEventManager {
    @NonNull
    private final ConfigWithoutIntegration.Common commonConfig;
    @NonNull
    private final FocusMonitor focusMonitor;
    @NonNull
    private final ThreadPool threadPool;
    @NonNull
    private final List<IListener> listeners = new ArrayList<>();
    /**
     * Guards every mutable field below, including the listener list; code that calls out to the
     * server, listeners or futures first copies what it needs under the lock and acts after
     * leaving it.
     */
    private final Object stateLock = new Object();
    @Nullable
    private ProjectId projectId;
    @Nullable
    private AuthToken authToken;
    /**
     * Non-null exactly while the manager is running. consumeEvent, reschedule and the cache update
     * all test it as the running flag. It has one thread, so query jobs never run at the same
     * time.
     */
    @Nullable
    private ScheduledExecutorService executorService = null;
    /**
     * Future of the server query in flight, created by the job and cleared once that query
     * completes; getEvents returns it so concurrent callers share one query instead of starting
     * new ones.
     */
    @Nullable
    private CompletableFuture<Either<Error, List<PrivonorEvent>>> pendingEventsFuture = null;
    /**
     * Future handed to callers who asked for events when there was no cache or the cache was too
     * old; whichever query completes next fulfils it with its result, Left or Right, and clears
     * it.
     */
    @Nullable
    private CompletableFuture<Either<Error, List<PrivonorEvent>>> eventsRequestFuture = null;
    /**
     * Result of the last successful query, stamped with the time the request was sent; null until
     * the first success and again after shutdown.
     */
    @Nullable
    private EventCache eventCache = null;
    /**
     * Ids whose consumption is in progress, used to reject a second consume of the same id;
     * entries are only dropped when a successful query replaces the cache or on shutdown.
     */
    @NonNull
    private final HashSet<Integer> pendingConsumedEventIds = new HashSet<>(16);
    /**
     * The single queued query job, if any, together with the period it was scheduled with.
     */
    @Nullable
    private ScheduledJob scheduledJob = null;
    /**
     * Active profiles keyed by id; putting an existing id replaces that holder and restarts its
     * budgets.
     */
    @NonNull
    private final Map<String, QueryProfileHolder> queryProfileHolders = new HashMap<>();
    /**
     * Cached minimum period of the active profiles; null tells reschedule to recompute it from the
     * holders.
     */
    @Nullable
    private EventQueryPeriod queryPeriod = null;
    /**
     * Wall-clock time of the last query tick; a non-positive value makes the next tick charge 0 ms
     * to the profiles' time budgets.
     */
    private long lastTickTimeMillis = -1;

    public PrivonorEventManager(
            @NonNull ConfigWithoutIntegration.Common commonConfig,
            @NonNull FocusMonitor focusMonitor,
            @NonNull ThreadPool threadPool
    ) {
        this.commonConfig = commonConfig;
        this.focusMonitor = focusMonitor;
        this.threadPool = threadPool;
    }

    @Nullable
    public ProjectId getProjectId() {
        return projectId;
    }

    @Nullable
    public AuthToken getAuthToken() {
        return authToken;
    }

    /**
     * Can be called again while running: credentials are replaced, but the executor and any queued
     * job are kept, so the existing job keeps using the old credentials it captured until it ends
     * and reschedules. Always returns Right.
     */
    @AnyThread
    @NonNull
    public Either<Error, Unit> start(
            @NonNull ProjectId projectId,
            @NonNull AuthToken authToken
    ) {
        Logger.debug(
                "[PrivonorEventManager] Starting (project_id=%s)",
                projectId.value
        );

        synchronized (stateLock) {
            this.projectId = projectId;
            this.authToken = authToken;

            if (executorService == null) {
                final val executorService = new ScheduledThreadPoolExecutor(1);
                // Removes cancelled jobs from the queue at once, so period changes that cancel and
                // replace the job don't leave dead entries behind.
                executorService.setRemoveOnCancelPolicy(true);
                this.executorService = executorService;
                this.scheduledJob = null;
                this.queryPeriod = null;
                this.lastTickTimeMillis = -1;
            }
        }

        // Without delay, so the first query runs at once if a profile is already registered; with
        // no profiles nothing is scheduled yet.
        reschedule(false);
        return Either.rightUnit();
    }

    /**
     * The project id and listeners survive shutdown; the auth token, cache, profiles and job do
     * not, so a later start has to register profiles again before polling resumes.
     */
    @AnyThread
    public void shutdown() {
        @Nullable final ExecutorService executorService;

        synchronized (stateLock) {
            this.authToken = null;
            this.eventCache = null;
            this.pendingConsumedEventIds.clear();
            executorService = this.executorService;
            this.executorService = null;

            final val scheduledJob = this.scheduledJob;
            if (scheduledJob != null) {
                // Interrupts the job if it is running, unlike the graceful cancel in reschedule.
                scheduledJob.getFuture().cancel(true);
                this.scheduledJob = null;
            }

            this.queryPeriod = null;
            this.queryProfileHolders.clear();
            this.lastTickTimeMillis = -1;
        }

        if (executorService != null) {
            // Called outside the lock so that a job thread blocked on stateLock can finish.
            executorService.shutdownNow();
        }
    }

    @MainThread
    public void addListener(@NonNull IListener listener) {
        synchronized (stateLock) {
            // Registering the same listener twice has no effect, so each listener sees an event at
            // most once per dispatch.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @MainThread
    public void removeListener(@NonNull IListener listener) {
        synchronized (stateLock) {
            listeners.remove(listener);
        }
    }

    @AnyThread
    @NonNull
    public CompletableFuture<Either<Error, List<PrivonorEvent>>> getEvents() {
        // A negative age means the cache is never considered too old.
        return getEvents(-1);
    }

    @AnyThread
    @NonNull
    public CompletableFuture<Either<Error, List<PrivonorEvent>>> getEvents(long maxAgeMillis) {
        @NonNull CompletableFuture<Either<Error, List<PrivonorEvent>>> result;
        boolean shouldForceQuery = false;

        synchronized (stateLock) {
            result = this.eventsRequestFuture;
            if (result == null) {
                result = this.pendingEventsFuture;
                if (result == null) {
                    if (this.eventCache != null) {
                        shouldForceQuery = maxAgeMillis >= 0
                                && (System.currentTimeMillis() - eventCache.getTimestampMillis()) > maxAgeMillis;

                        if (!shouldForceQuery) {
                            // An unmodifiable copy, so callers can neither change the cache nor
                            // see later in-place updates to it.
                            result = FutureUtils.completedAsRight(List.copyOf(eventCache.getEvents()));
                        } else {
                            Logger.debug("[PrivonorEventManager] Received a request, but the events cache is too old and needs to be forcefully re-queried; delaying the result until after the cache refresh.");
                            result = new CompletableFuture<>();
                            this.eventsRequestFuture = result;
                        }
                    } else {
                        Logger.debug("[PrivonorEventManager] Received a request, but the events cache hasn't been allocated yet; deferring the result until after the first query completion.");
                        result = new CompletableFuture<>();
                        this.eventsRequestFuture = result;
                        // With profiles already registered, the next scheduled run will complete
                        // this future; only with none is a query forced.
                        shouldForceQuery = queryProfileHolders.isEmpty();
                    }
                }
            }
        }

        if (shouldForceQuery) {
            // Done outside the lock because applyQueryProfile takes the lock itself and calls
            // reschedule.
            applyQueryProfile(ForcedRequeryProfileHolder.instance);
        }

        return result;
    }

    @AnyThread
    @NonNull
    public CompletableFuture<Either<Error, Unit>> consumeEvent(@NonNull PrivonorEvent event) {
        return consumeEvent(event.getId());
    }

    @AnyThread
    @NonNull
    public CompletableFuture<Either<Error, Unit>> consumeEvent(int eventId) {
        Logger.debug("[PrivonorEventManager] Consuming an event (id=%d)", eventId);

        final AuthToken authToken;
        synchronized (stateLock) {
            // The token is captured here, so a later start with new credentials does not affect
            // this call.
            authToken = this.authToken;
            if (executorService == null || authToken == null) {
                return FutureUtils.completedAsLeft(
                        Error.of(
                                "The manager needs to be running to be able to consume events (id=%d)",
                                eventId
                        )
                );
            }

            if (pendingConsumedEventIds.contains(eventId)) {
                return FutureUtils.completedAsLeft(
                        Error.of(
                                "Event is already being consumed (id=%d)",
                                eventId
                        )
                );
            }

            pendingConsumedEventIds.add(eventId);
        }

        // getEvents without an age limit waits for the in-flight or first query if there is one,
        // so a consume issued before the first query completes still checks against real data.
        return FutureUtils.flatMapRight(
                getEvents(),
                events -> {
                    // A consume of an id missing from the current list fails without contacting
                    // the server.
                    if (!events.stream().anyMatch(event -> event.getId() == eventId)) {
                        return FutureUtils.completedAsLeft(
                                Error.of(
                                        "Failed to consume a non-existent event (id=%d)",
                                        eventId
                                )
                        );
                    }

                    // Uses the consume-specific retry profile from the configuration when one is
                    // set, otherwise the default profile.
                    val policy = AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                            commonConfig.getRetryPolicies(),
                            RetryPolicies::getConsumePurchasesRetryProfileOverride,
                            RetryProfile::getDefault
                    );

                    // Errors are turned into billing results for the retry helper and back into
                    // Error from the debug message; dropRight turns the success value into Unit.
                    return FutureUtils.dropRight(
                            FutureUtils.mapLeft(
                                    FutureUtils.runWithRetry(
                                            () -> FutureUtils.mapLeft(
                                                    Server.markEventAsync(
                                                            authToken,
                                                            eventId,
                                                            threadPool.getExecutorService()
                                                    ),
                                                    Error::toBillingResult,
                                                    threadPool.getExecutorService()
                                            ),
                                            policy,
                                            threadPool.getExecutorService()
                                    ),
                                    result -> Error.of(result.getDebugMessage()),
                                    threadPool.getExecutorService()
                            ),
                            threadPool.getExecutorService()
                    );
                },
                threadPool.getExecutorService()
        );
    }

    @AnyThread
    public void applyQueryProfile(
            @NonNull String id,
            @NonNull EventQueryProfile profile
    ) {
        synchronized (stateLock) {
            if (queryProfileHolders.isEmpty()) {
                // Starting from no profiles, the idle gap before this one must not count against
                // the new profile's timeout, so the next tick starts from 0 ms elapsed.
                lastTickTimeMillis = -1;
            }

            // A new holder is always created, so re-applying the same id resets its tick and time
            // budgets.
            final val replaced = queryProfileHolders.put(id, new QueryProfileHolder(id, profile));

            val queryPeriod = this.queryPeriod;
            // A shorter new period, or replacing the profile that gave the cached period, clears it
            // so reschedule picks the new minimum.
            if (queryPeriod != null && (queryPeriod.greater(profile.getPeriod())
                    || replaced != null && queryPeriod.equals(replaced.getProfile().getPeriod()))) {
                this.queryPeriod = null;
            }
        }

        // Non-positive tick counts and timeouts print as n/a because the holder treats them as no
        // limit.
        Logger.debug(
                "[PrivonorEventManager] Applying a query profile:\n\tPeriod: %dms\n\tMaxTickCount: %s\n\tTimeout: %s",
                profile.getPeriod().getPeriodMillis(),
                profile.getMaxTickCount() > 0 ? profile.getMaxTickCount() : "n/a",
                profile.getTimeoutMillis() > 0 ? (profile.getTimeoutMillis() + "ms") : "n/a"
        );

        reschedule(false);
    }

    @AnyThread
    public void applyQueryProfile(@NonNull QueryProfileArgs args) {
        applyQueryProfile(args.getId(), args.getProfile());
    }

    /**
     * An unknown id changes nothing but still triggers reschedule. Removing the last profile
     * leaves queryPeriod null, so reschedule cancels the queued job.
     */
    @AnyThread
    public void purgeQueryProfile(@NonNull String id) {
        synchronized (stateLock) {
            final val holder = queryProfileHolders.remove(id);

            val queryPeriod = this.queryPeriod;
            // Only the removed period can be the cached minimum that is now stale; if another
            // profile shares that period, recomputing simply returns the same value.
            if (queryPeriod != null && holder != null && queryPeriod.equals(holder.getProfile().getPeriod())) {
                this.queryPeriod = null;
            }
        }

        reschedule(false);
    }

    @AnyThread
    public void purgeQueryProfile(@NonNull QueryProfileArgs args) {
        purgeQueryProfile(args.getId());
    }

    @AnyThread
    private void reschedule(boolean delayFirstRun) {
        Logger.debug("[PrivonorEventManager] Trying to re-schedule the query job (start_immediately=%b)", !delayFirstRun);

        synchronized (stateLock) {
            final val service = this.executorService;
            if (service == null) {
                // Not running; start calls this again once the executor exists.
                return;
            }

            // The shortest period among all active profiles drives the job
            if (queryPeriod == null && !queryProfileHolders.isEmpty()) {
                // Example: active periods of 5,000 ms and 2,000 ms give 2,000 ms; with no holders
                // the field stays null.
                queryPeriod = queryProfileHolders.values()
                        .stream()
                        .map(holder -> holder.getProfile().getPeriod())
                        .min(Comparator.comparingLong(EventQueryPeriod::getPeriodMillis))
                        .orElse(null);

                Logger.debug(
                        "[PrivonorEventManager] Re-evaluated current query period: %s.",
                        queryPeriod != null ? (queryPeriod.getPeriodMillis() + "ms") : "n/a"
                );
            }

            if (scheduledJob != null) {
                val queryPeriod = this.queryPeriod;
                if (queryPeriod == null || !queryPeriod.equals(scheduledJob.getPeriod())) {
                    Logger.debug("[PrivonorEventManager] The query period has changed, trying to stop current query job..");

                    // cancel(false) does not interrupt a running job. If it fails because the job
                    // has already started, the field is kept so no second job is created; the
                    // running job clears it at its end and calls reschedule, which then uses the
                    // new period.
                    if (scheduledJob.getFuture().cancel(false)) {
                        scheduledJob = null;
                        Logger.debug("[PrivonorEventManager] Gracefully cancelled current pending job.");
                    }
                }
            }

            if (scheduledJob == null) {
                if (queryPeriod != null && projectId != null && authToken != null) {
                    Logger.debug(
                            "[PrivonorEventManager] Starting a new query job (period=%dms project_id=%s)",
                            queryPeriod.getPeriodMillis(), projectId.value
                    );

                    // On failure the field stays null, so a later reschedule will try again.
                    scheduledJob = createJob(projectId, authToken, queryPeriod, service, delayFirstRun).getRightOr((e) -> {
                        Logger.error(e.withPrefix("Failed to schedule a new query job: "));
                        return null;
                    });
                    return;
                }
            }

            // Reached when no new job was needed or none could be started; only the reason is
            // logged.
            if (queryPeriod == null) {
                Logger.debug("[PrivonorEventManager] No query profiles available to schedule a new query job.");
            } else if (projectId == null || authToken == null) {
                Logger.error("[PrivonorEventManager] Scheduling a new query job requires a project ID and/or an authentication token.");
            }
        }
    }

    @NonNull
    private Either<Error, ScheduledJob> createJob(
            @NonNull ProjectId projectId,
            @NonNull AuthToken authToken,
            @NonNull EventQueryPeriod period,
            @NonNull ScheduledExecutorService executorService,
            boolean delayFirstRun
    ) {
        try {
            final val future = executorService.schedule(() -> {
                try {
                    final Long msElapsedSinceLastTick;
                    // While paused no query is sent and profiles are not ticked; resetting the
                    // last tick keeps the paused time out of the next tick's elapsed time.
                    if (!focusMonitor.isPaused()) {
                        val requestTimeMillis = System.currentTimeMillis();
                        @Nullable CompletableFuture<Either<Error, List<PrivonorEvent>>> pendingEventsFuture = null;

                        synchronized (this.stateLock) {
                            // If a query is still in flight from an earlier run, no second query
                            // is sent; the local future stays null, but this run still ticks the
                            // profiles and schedules the next one.
                            if (this.pendingEventsFuture == null) {
                                Logger.debug("[PrivonorEventManager] No pending events query future found, creating a new one..");
                                this.pendingEventsFuture = pendingEventsFuture = new CompletableFuture<>();
                            } else {
                                Logger.debug("[PrivonorEventManager] Already have a pending events query future, re-using it..");
                            }

                            // Example: last tick at 10,000 ms and this run at 12,500 ms charge
                            // 2,500 ms to every profile's timeout; after a reset the first tick
                            // charges 0.
                            if (lastTickTimeMillis <= 0) {
                                lastTickTimeMillis = requestTimeMillis;
                            }

                            msElapsedSinceLastTick = requestTimeMillis - lastTickTimeMillis;
                            lastTickTimeMillis = requestTimeMillis;
                        }

                        if (pendingEventsFuture != null) {
                            @NonNull val finalPendingEventsFuture = pendingEventsFuture;
                            FutureUtils.ifCompleted(
                                    FutureUtils.flatMapRight(
                                            Server.queryEventsAsync(projectId, authToken, threadPool.getExecutorService()),
                                            array -> {
                                                try {
                                                    final List<PrivonorEvent> events = new ArrayList<>(64);
                                                    Logger.debug(String.format(Locale.getDefault(), "[PrivonorEventManager] Received %s event(s)", array.length()));

                                                    for (int i = 0; i < array.length(); ++i) {
                                                        final val item = array.getJSONObject(i);

                                                        // A missing id or data field throws and fails the
                                                        // whole batch through the catch below, while an
                                                        // event that fails PrivonorEvent.parse is only
                                                        // logged and skipped.
                                                        final int id = item.getInt("id");
                                                        final val data = item.getJSONObject("data");

                                                        // A missing or unparseable created_at becomes 0.
                                                        PrivonorEvent
                                                                .parse(
                                                                        id,
                                                                        MiscUtils.parseIso8601Millis(item.optString("created_at", null)).orElse(0L),
                                                                        data
                                                                )
                                                                .voidFold(
                                                                        error -> Logger.errorD(
                                                                                Error.of(
                                                                                        "[PrivonorEventManager] Failed to parse event (id=%d): %s\n%s",
                                                                                        id, error, item
                                                                                )
                                                                        ),
                                                                        events::add
                                                                );
                                                    }

                                                    return FutureUtils.<Error, List<PrivonorEvent>>completedAsRight(events);
                                                } catch (Exception e) {
                                                    return FutureUtils.completedAsLeft(Error.of(e, "Failed to parse events"));
                                                }
                                            },
                                            threadPool.getExecutorService()
                                    ),
                                    (result) -> {
                                        result.voidFold(
                                                (error) -> {
                                                    Logger.error(error);
                                                    // On failure the cache is left as it was, and the
                                                    // in-progress consume ids are kept.
                                                    FutureUtils.completeAsLeft(finalPendingEventsFuture, error);
                                                },
                                                (events) -> {
                                                    final List<PrivonorEvent> newlyReceivedEvents;
                                                    @Nullable List<IListener> listeners;
                                                    synchronized (this.stateLock) {
                                                        val cacheEvents = eventCache != null ? eventCache.getEvents() : new ArrayList<PrivonorEvent>(32);

                                                        // Events whose ids are not in the current cache
                                                        // count as new; only these reach listeners.
                                                        newlyReceivedEvents = events.stream()
                                                                .filter(event -> cacheEvents.stream().noneMatch(cachedEvent -> cachedEvent.getId() == event.getId()))
                                                                .collect(Collectors.toList());

                                                        // Only update the cache while the manager is still running
                                                        if (this.executorService != null) {
                                                            // The list inside the old cache is refilled in place
                                                            // and then wrapped with the request time rather than
                                                            // the completion time, so maxAgeMillis in getEvents
                                                            // is measured from when the query was sent.
                                                            cacheEvents.clear();
                                                            cacheEvents.addAll(List.copyOf(events));
                                                            eventCache = new EventCache(cacheEvents, requestTimeMillis);
                                                            // The fresh list reflects server state, so consumes
                                                            // that were in progress no longer block new ones.
                                                            pendingConsumedEventIds.clear();
                                                        }

                                                        // The listeners are copied under the lock so
                                                        // dispatch on the main thread is not disturbed by
                                                        // add or remove calls.
                                                        listeners = !newlyReceivedEvents.isEmpty() && !this.listeners.isEmpty() ? List.copyOf(this.listeners) : null;
                                                    }

                                                    if (listeners != null) {
                                                        MainThreadScheduler.schedule(() -> {
                                                            @Nullable List<PrivonorEvent> eventsToConsume = null;
                                                            // Each new event goes to the listeners in
                                                            // registration order. CONSUME queues the event and
                                                            // moves on to the next listener, HANDLED stops the
                                                            // rest of the listeners for that event, and an empty
                                                            // result just moves on.
                                                            for (PrivonorEvent event : newlyReceivedEvents) {
                                                                for (IListener listener : listeners) {
                                                                    final val maybeResult = listener.onEvent(event);

                                                                    boolean shouldConsume = false;
                                                                    if (maybeResult.isPresent()) {
                                                                        val listenerResult = maybeResult.get();
                                                                        if (listenerResult == ListenerResult.CONSUME) {
                                                                            shouldConsume = true;
                                                                        } else if (listenerResult == ListenerResult.HANDLED) {
                                                                            break;
                                                                        }
                                                                    }

                                                                    if (shouldConsume) {
                                                                        if (eventsToConsume == null) {
                                                                            eventsToConsume = new ArrayList<>(newlyReceivedEvents.size());
                                                                        }

                                                                        eventsToConsume.add(event);
                                                                    }
                                                                }
                                                            }

                                                            // Consumes start only after every event has been
                                                            // dispatched, each through consumeEvent, so they go
                                                            // through the same checks and retry policy as calls
                                                            // from callers.
                                                            if (eventsToConsume != null) {
                                                                eventsToConsume.forEach(
                                                                        (eventToConsume) -> {
                                                                            FutureUtils.voidFold(
                                                                                    consumeEvent(eventToConsume),
                                                                                    (error) -> Logger.error(
                                                                                            Error.of(
                                                                                                    "[PrivonorEventManager] Deferred event consumption on query failed (id=%d): %s",
                                                                                                    eventToConsume.getId(), error.toString()
                                                                                            )
                                                                                    ),
                                                                                    (ignored) -> Logger.debug(
                                                                                            String.format(
                                                                                                    Locale.getDefault(),
                                                                                                    "[PrivonorEventManager] Successfully consumed an event on query (id=%d)",
                                                                                                    eventToConsume.getId()
                                                                                            )
                                                                                    ),
                                                                                    threadPool.getExecutorService()
                                                                            );
                                                                        }
                                                                );
                                                            }
                                                        });
                                                    }

                                                    // Done after the main-thread dispatch is queued, so
                                                    // the pending future may complete before listeners
                                                    // run.
                                                    FutureUtils.completeAsRight(finalPendingEventsFuture, events);
                                                }
                                        );

                                        synchronized (this.stateLock) {
                                            if (eventsRequestFuture != null) {
                                                Logger.debug("[PrivonorEventManager] Have an early events request, completing it..");
                                                @NonNull val eventsRequest = this.eventsRequestFuture;
                                                eventsRequestFuture = null;
                                                // The deferred caller gets the same result as the
                                                // in-flight future, success or failure, and only
                                                // after the cache has been updated.
                                                eventsRequest.complete(result);
                                            }

                                            // The pending future is only replaced by a job run
                                            // while it is null, so this one should still be in
                                            // place.
                                            if (this.pendingEventsFuture != finalPendingEventsFuture) {
                                                Logger.errorD("[PrivonorEventManager] Expected an event query future, but it's either missing or invalid");
                                            }

                                            // Cleared last, so a getEvents call made during this
                                            // block still gets an already completed future rather
                                            // than the cache.
                                            this.pendingEventsFuture = null;
                                        }
                                    },
                                    threadPool.getExecutorService()
                            );
                        }
                    } else {
                        lastTickTimeMillis = -1;
                        msElapsedSinceLastTick = null;
                    }

                    Logger.debug("[PrivonorEventManager] The query job has been completed.");

                    synchronized (this.stateLock) {
                        if (msElapsedSinceLastTick != null) {
                            Logger.debug(
                                    "[PrivonorEventManager] Updating stored query profiles (count=%d)..",
                                    queryProfileHolders.size()
                            );

                            // Expired profiles are dropped; if an expired profile held the cached
                            // minimum period, the cache is cleared so reschedule recomputes it,
                            // and an empty set stops polling.
                            queryProfileHolders.values().removeIf((holder) -> {
                                final boolean expired = holder.tick(msElapsedSinceLastTick);
                                if (expired) {
                                    Logger.debug("[PrivonorEventManager] Profile '%s' has expired, removing..", holder.getId());
                                }

                                if (queryPeriod != null && expired && queryPeriod.equals(holder.getProfile().getPeriod())) {
                                    queryPeriod = null;
                                }

                                return expired;
                            });
                        }

                        // Must be cleared before reschedule, otherwise reschedule would see a job
                        // and never queue the next run.
                        scheduledJob = null;
                    }

                    // With a delay, so the next query starts one period after this run, for
                    // example 3,000 ms for a 3,000 ms period; the server query itself is
                    // asynchronous and does not hold back this step.
                    reschedule(true);
                } catch (Exception e) {
                    // Anything thrown by the run body is logged here; steps after the point of
                    // failure are skipped for this run.
                    Logger.error(Error.of(e, "[PrivonorEventManager] Event querying has failed"));
                }
            }, delayFirstRun ? period.getPeriodMillis() : 0, TimeUnit.MILLISECONDS);

            return Either.right(new ScheduledJob(future, period));
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to create a new query job"));
        }
    }

    /**
     * Values a listener can return for an event: CONSUME asks the manager to consume it on the
     * server; HANDLED stops later listeners from seeing it.
     */
    public enum ListenerResult {
        CONSUME,
        HANDLED
    }

    /**
     * Pairs the last successful event list with the time its request was sent; the list is
     * refilled in place on each successful query.
     */
    private static final class EventCache {
        @NonNull
        private final List<PrivonorEvent> events;
        private final long timestampMillis;

        public EventCache(
                @NonNull List<PrivonorEvent> events,
                long timestampMillis
        ) {
            this.events = events;
            this.timestampMillis = timestampMillis;
        }

        @NonNull
        public List<PrivonorEvent> getEvents() {
            return events;
        }

        public long getTimestampMillis() {
            return this.timestampMillis;
        }
    }

    /**
     * Tracks how many ticks and how much time a profile has left; a non-positive maximum tick
     * count or timeout in the profile means that limit is not used.
     */
    private static final class QueryProfileHolder {
        @NonNull
        private final String id;
        @NonNull
        private final EventQueryProfile profile;
        private long numTicksLeft;
        private long timeLeftMillis;

        public QueryProfileHolder(@NonNull String id, @NonNull EventQueryProfile profile) {
            this.id = id;
            this.profile = profile;
            this.numTicksLeft = profile.getMaxTickCount();
            this.timeLeftMillis = profile.getTimeoutMillis();
        }

        // Advances the tick and time budgets; returns whether the profile has expired
        public boolean tick(long msElapsed) {
            // Example with a maximum tick count of 3: the count goes 3 to 2 to 1 to 0, so the
            // third tick reports the profile as expired.
            if (profile.getMaxTickCount() > 0 && numTicksLeft > 0) {
                --numTicksLeft;
            }

            if (profile.getTimeoutMillis() > 0 && timeLeftMillis > 0) {
                // Example with a 10,000 ms timeout and elapsed values 0, 4,000 and 7,000: the
                // budget goes 10,000, then 6,000, then -1, so the profile expires on the third
                // tick.
                timeLeftMillis -= msElapsed;
                if (timeLeftMillis <= 0) {
                    // Clamped so the value stays non-positive and later ticks skip the
                    // subtraction.
                    timeLeftMillis = -1;
                }
            }

            return isExpired();
        }

        @NonNull
        public String getId() {
            return this.id;
        }

        @NonNull
        public EventQueryProfile getProfile() {
            return this.profile;
        }

        public long getNumTicksLeft() {
            return this.numTicksLeft;
        }

        public long getTimeLeftMillis() {
            return this.timeLeftMillis;
        }

        /**
         * Expires as soon as either enabled budget is used up.
         */
        public boolean isExpired() {
            return (profile.getMaxTickCount() > 0 && numTicksLeft <= 0)
                    || (profile.getTimeoutMillis() > 0 && timeLeftMillis <= 0);
        }
    }

    /**
     * Keeps the period the job was scheduled with, so reschedule can tell when the active minimum
     * has moved away from it.
     */
    private static final class ScheduledJob {
        @NonNull
        private final ScheduledFuture<?> future;
        @NonNull
        private final EventQueryPeriod period;

        public ScheduledJob(@NonNull ScheduledFuture<?> future, @NonNull EventQueryPeriod period) {
            this.future = future;
            this.period = period;
        }

        @NonNull
        public ScheduledFuture<?> getFuture() {
            return future;
        }

        @NonNull
        public EventQueryPeriod getPeriod() {
            return period;
        }
    }

    /**
     * Bundles a profile with its id so callers can pass one object to the apply and purge
     * overloads.
     */
    public static final class QueryProfileArgs {
        @NonNull
        private final String id;
        @NonNull
        private final EventQueryProfile profile;

        public QueryProfileArgs(@NonNull String id, @NonNull EventQueryProfile profile) {
            this.id = id;
            this.profile = profile;
        }

        @NonNull
        public String getId() {
            return this.id;
        }

        @NonNull
        public EventQueryProfile getProfile() {
            return this.profile;
        }
    }

    // One-shot profile used to force a query when events are requested before any profile exists
    private final static class ForcedRequeryProfileHolder {
        /**
         * A fixed id means repeated forced requeries replace the same holder rather than adding
         * new ones.
         */
        public static final QueryProfileArgs instance = new QueryProfileArgs("__internal_forced_requery_profile__", EventQueryProfile.once());
    }

    /**
     * Called for each newly received event during dispatch, which is queued through
     * MainThreadScheduler. Returning an empty Optional passes the event on to the next listener.
     */
    public interface IListener {
        @AnyThread
        @NonNull
        Optional<ListenerResult> onEvent(@NonNull PrivonorEvent event);
    }
}
