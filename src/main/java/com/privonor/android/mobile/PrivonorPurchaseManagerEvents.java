/*
 * Serves purchase queries and consumption from the server event feed. Payment events are turned
 * into purchases. Consuming a purchase records its SKU against its event, and once every SKU of
 * that event is covered, the event itself is consumed on the server. Live payment events from the
 * event listener reach purchasesListener only when their invoice ID was registered by
 * completeBillingFlow, or, for events without an invoice ID, when external free-purchase handling
 * is enabled. Query and consume both first hydrate a per-user SKU tally from a durable store and
 * then share one in-flight events request. stateLock guards the shared future and the expected
 * invoice IDs, and consumedEventsLock guards all consumption bookkeeping.
 */
package com.privonor.android.mobile;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class PrivonorPurchaseManagerEvents extends PrivonorPurchaseManager {
    @NonNull private final PrivonorEventManager eventManager;
    @NonNull private final JWTCache jwtCache;
    @NonNull private final ConsumedTallyStore tallyStore;
    /**
     * Non-null only when the config supplies a profile for expecting purchases. It is applied
     * whenever an invoice ID is registered and purged once the expected set becomes empty again.
     */
    @Nullable private final PrivonorEventManager.QueryProfileArgs expectedInvoiceIdsQueryProfileArgs;

    // Guarded by `stateLock`
    @Nullable private CompletableFuture<Either<BillingResult, QueryResultInternal>> purchasesFuture = null;
    // Guarded by `stateLock`
    @NonNull private final Set<Long> expectedInvoiceIds = new HashSet<>();

    // Guarded by `consumedEventsLock`
    @NonNull private final ConsumedEvents consumedEvents = new ConsumedEvents();

    /**
     * The listener is registered here, so events are watched from construction onward, before any
     * query or consume call.
     */
    PrivonorPurchaseManagerEvents(
            @NonNull Config.Integration.Privonor.Events config,
            @NonNull PrivonorEventManager eventManager,
            @NonNull AppContext appContext,
            @NonNull JWTCache jwtCache,
            @NonNull Consumer<Either<Error, List<Purchase>>> purchasesListener
    ) {
        this.eventManager = eventManager;
        this.jwtCache = jwtCache;
        // The store is bound to the app context here. Its contents are scoped by project and user
        // ID when loading and saving.
        this.tallyStore = ConsumedTallyStore.of(appContext);
        this.expectedInvoiceIdsQueryProfileArgs = config.getQueryProfileIfExpectingPurchases() != null
                ? new PrivonorEventManager.QueryProfileArgs("__internal_expected_invoice_ids_query_profile__", config.getQueryProfileIfExpectingPurchases())
                : null;

        // Payment and order-paid events are both handled as payments, and mangled payment events
        // are consumed at once. Any other event yields an empty result, so this listener gives no
        // verdict on it.
        eventManager.addListener(event -> {
            PrivonorEvent.Payment paymentEvent = null;
            if (event instanceof PrivonorEvent.Payment) {
                paymentEvent = (PrivonorEvent.Payment) event;
            } else if (event instanceof PrivonorEvent.OrderPaid) {
                // An order-paid event wraps a payment event, so the wrapped event is what gets
                // matched and delivered.
                paymentEvent = ((PrivonorEvent.OrderPaid) event).getEvent();
            } else if (event instanceof PrivonorEvent.PaymentMangled) {
                Logger.debug(StringUtils.format(
                        "[PrivonorPurchaseManagerEvents] Found a mangled purchase event, consuming it right away (id=%d): %s",
                        event.getId(), event.getJson()
                ));
                return Optional.of(PrivonorEventManager.ListenerResult.CONSUME);
            }
            if (paymentEvent != null) {
                final Optional<Long> maybeInvoiceId = paymentEvent.getInvoiceId();
                // An event with an invoice ID is expected only if that ID is in
                // expectedInvoiceIds, and the ID is removed in the same locked step, so a second
                // event with the same invoice ID is skipped. An event without an invoice ID is a
                // free purchase, and it is expected only when external free-purchase handling is
                // enabled.
                final boolean isExpected = maybeInvoiceId.isPresent()
                        ? OptionalUtils.contains(
                        maybeInvoiceId, invoiceId -> {
                            synchronized (stateLock) {
                                final boolean wasNonEmpty = !expectedInvoiceIds.isEmpty();
                                final boolean removed = expectedInvoiceIds.remove(invoiceId);

                                // The profile is purged only on the transition from non-empty to
                                // empty. Removing an ID from a set that was already empty leaves
                                // the event manager untouched.
                                if (expectedInvoiceIdsQueryProfileArgs != null && wasNonEmpty && expectedInvoiceIds.isEmpty()) {
                                    Logger.debug("[PrivonorPurchaseManagerEvents] Not expecting any invoice IDs anymore, disabling the special events query profile..");
                                    eventManager.purgeQueryProfile(expectedInvoiceIdsQueryProfileArgs);
                                }

                                return removed;
                            }
                        }
                )
                        : config.isExternalFreePurchaseHandlingEnabled();
                if (isExpected) {
                    final PrivonorEvent.Payment finalPaymentEvent = paymentEvent;
                    // Delivery is posted to the main thread, and the Either from toPurchases,
                    // whether Left or Right, is passed on unchanged.
                    MainThreadScheduler.schedule(() -> purchasesListener.accept(finalPaymentEvent.toPurchases(Purchase.Origin.LIVE)));
                } else {
                    Logger.debug(StringUtils.format(
                            "[PrivonorPurchaseManagerEvents] Received an event '%s' (id=%d), but it's not expected, skipping..",
                            paymentEvent.getClass().getSimpleName(), paymentEvent.getId()
                    ));
                }
                // Payment events return HANDLED whether or not they were expected, unlike mangled
                // events, which return CONSUME.
                return Optional.of(PrivonorEventManager.ListenerResult.HANDLED);
            }
            return Optional.empty();
        });
    }

    /**
     * Pairs a Privonor token with its original order ID once both are known to be present, so
     * consume can carry them through a single Optional.
     */
    private static final class DecodedTokenWithOriginalOrderId {
        @NonNull public final DecodedPurchaseTokenPrivonor decodedToken;
        public final long originalOrderId;

        public DecodedTokenWithOriginalOrderId(
                @NonNull DecodedPurchaseTokenPrivonor decodedToken,
                long originalOrderId
        ) {
            this.decodedToken = decodedToken;
            this.originalOrderId = originalOrderId;
        }
    }

    /**
     * Holds all the bookkeeping traffic, related to information about the already
     * handled events.
     */
    private static final class ConsumedEvents {
        /**
         * All event IDs, that have been consumed already.
         */
        @NonNull public final Set<Integer> consumedIds = new HashSet<>();

        /**
         * All event IDs, along with product SKUs, associated with them. Here we keep track of all
         * of the products that have already been handled, so that we do not accidentally try to
         * consume an event, that has not been "finished" entirely, only partially. An event is truly
         * consumed, whenever the SKUs in an entry cover all the products of the set of purchase
         * records associated with that event ID in the backend.
         */
        @NonNull public final Map<Integer, Set<String>> consumedSkusById = new HashMap<>();

        /**
         * Holds the pending consumption operations.
         */
        public final Map<Integer, CompletableFuture<Either<BillingResult, Unit>>> pendingConsumeFuturesById = new HashMap<>();

        /**
         * Whether {@link #consumedSkusById} has been hydrated from the durable
         * {@link ConsumedTallyStore}. Lazily done on the first query or consume.
         */
        public boolean tallyHydrated = false;

        /**
         * The user ID the tally was loaded for, or {@code null} if it hasn't been resolved yet.
         * Used as part of the tally scope in the durable store.
         */
        @Nullable public String tallyUserId = null;
    }

    // Lock used when accessing `purchasesFuture` and `expectedInvoiceIds`
    @NonNull private final Object stateLock = new Object();
    // Lock used when accessing `consumedEvents`
    @NonNull private final Object consumedEventsLock = new Object();

    /**
     * Hydrates the tally first, then filters the shared events query. Events already consumed are
     * dropped entirely, and for partly consumed events each purchase whose product is in the tally
     * is dropped. Example: event 7 holds purchases for SKUs a and b with tally {a}, so only the b
     * purchase is returned; with no tally entry, both are returned.
     */
    @Override
    public @NonNull CompletableFuture<Either<BillingResult, QueryResult>> query(
            @NonNull AuthToken authToken,
            @NonNull QueryPurchasesParams params,
            @NonNull AsyncRetryScheduler.RetryPolicy retryPolicy,
            @NonNull ThreadPool threadPool,
            @NonNull Consumer<StartStopWatch> queryStopwatchListener
    ) {
        return FutureUtils.flatMapRight(
                hydrateTally(authToken, threadPool),
                unit -> {
                    return FutureUtils.mapRight(
                            queryImpl(threadPool),
                            innerResult -> {
                                // Holding the lock makes the consumed-ID check and the tally check
                                // one consistent snapshot against concurrent consume completions.
                                synchronized (consumedEventsLock) {
                                    return new QueryResult(
                                            innerResult.purchasesByEventId.entrySet().stream()
                                                    .flatMap(entry -> {
                                                        final int eventId = entry.getKey();
                                                        if (consumedEvents.consumedIds.contains(eventId)) {
                                                            return Stream.<Purchase>empty();
                                                        }

                                                        final Set<String> consumedSkus = Maybe.ofNullable(consumedEvents.consumedSkusById.get(eventId)).orElse(Collections.emptySet());
                                                        final Stream<Purchase> stream = entry.getValue().toList().stream();
                                                        if (!consumedSkus.isEmpty()) {
                                                            return stream
                                                                    .filter(p -> !p.getProduct().contains(consumedSkus::contains));
                                                        }
                                                        return stream;
                                                    })
                                                    .collect(Collectors.toList())
                                    );
                                }
                            },
                            threadPool.getExecutorService()
                    );
                },
                threadPool.getExecutorService()
        );
    }

    /**
     * Fails with a Left unless the token is an Privonor token carrying an original order ID.
     */
    @Override
    public @NonNull CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> consume(
            @NonNull AuthToken authToken,
            @NonNull ConsumeParams params,
            @NonNull DecodedPurchaseToken originalPurchaseToken,
            @NonNull AsyncRetryScheduler.RetryPolicy retryPolicy,
            @NonNull ThreadPool threadPool,
            @NonNull Consumer<StartStopWatch> consumeStopwatchListener
    ) {
        // After hydration, the token must be a Privonor token carrying an original order ID. The
        // events query is then searched for the first event containing a purchase that matches
        // that order ID, the invoice ID and the SKU, and that event goes to recordAndMaybeConsume.
        // If no event matches, the result is a Left.
        return FutureUtils.flatMapRight(
                hydrateTally(authToken, threadPool),
                unit -> {
                    return OptionalUtils.fold(
                            originalPurchaseToken.asPrivonor()
                                    .flatMap(privonorToken -> privonorToken.getOriginalOrderId().map(n -> new DecodedTokenWithOriginalOrderId(privonorToken, n))),
                            tokenWithOrderId -> {
                                final long originalOrderId = tokenWithOrderId.originalOrderId;
                                final Optional<Long> maybeInvoiceId = tokenWithOrderId.decodedToken.getInvoiceId();
                                final String sku = tokenWithOrderId.decodedToken.getSkuNe().getString();

                                return FutureUtils.flatMapRight(
                                        queryImpl(threadPool),
                                        innerResult -> {
                                            return OptionalUtils.fold(
                                                    innerResult.purchasesByEventId.entrySet().stream()
                                                            .filter(entry -> entry.getValue().toList().stream()
                                                                    .anyMatch(p -> {
                                                                        // The purchase's original order ID is a string, so
                                                                        // it is parsed as a long before being compared with
                                                                        // the token's value.
                                                                        final boolean originalOrderIdMatches = MiscUtils.parseLong(p.getOriginalOrderId()).contains(id -> id.equals(originalOrderId));
                                                                        if (!originalOrderIdMatches) {
                                                                            return false;
                                                                        }

                                                                        // A token with an invoice ID matches only a purchase
                                                                        // whose order ID parses to that same number. A token
                                                                        // without one matches only a purchase whose order ID
                                                                        // is null.
                                                                        final boolean invoiceIdMatches = OptionalUtils.fold(
                                                                                maybeInvoiceId,
                                                                                invoiceId -> MiscUtils.parseLong(p.getOrderId()).contains(orderId -> orderId.equals(invoiceId)),
                                                                                // If invoiceId is missing, that means this purchase record is considered a "free" purchase - it is not associated
                                                                                // with any actual purchase, which means it shouldn't have `orderId` inside.
                                                                                () -> p.getOrderId() == null
                                                                        );
                                                                        if (!invoiceIdMatches) {
                                                                            return false;
                                                                        }

                                                                        // One event can hold purchases for several SKUs, and
                                                                        // each consume call targets exactly one SKU within
                                                                        // the matching event.
                                                                        return p.getProduct().contains(s -> s.equals(sku));
                                                                    })
                                                            )
                                                            .findFirst(),
                                                    entry -> {
                                                        // The server consumes whole events, not single
                                                        // purchases, so the event's full purchase list is
                                                        // passed on to derive the set of required SKUs.
                                                        return recordAndMaybeConsume(entry.getKey(), sku, entry.getValue(), originalPurchaseToken, threadPool);
                                                    },
                                                    () -> {
                                                        // This normally shouldn't ever happen realistically, but if it does - we should report it as an error.
                                                        return FutureUtils.completedAsLeft(
                                                                Error.of(
                                                                        "Tried to consume an unknown purchase (originalOrderId=%d invoiceId=%s purchaseToken=%s free=%s)",
                                                                        originalOrderId,
                                                                        maybeInvoiceId.map(String::valueOf).orElse("n/a"),
                                                                        params.getPurchaseToken(),
                                                                        !maybeInvoiceId.isPresent()
                                                                ).toBillingResult()
                                                        );
                                                    }
                                            );
                                        },
                                        threadPool.getExecutorService()
                                );
                            },
                            () -> FutureUtils.completedAsLeft(
                                    Error.of("Expected a valid Privonor purchase token (purchaseToken=%s)", params.getPurchaseToken()).toBillingResult()
                            )
                    );
                },
                threadPool.getExecutorService()
        );
    }

    /**
     * Only registers the flow's invoice ID as expected and applies the special query profile. The
     * purchases themselves arrive later through the event listener, so an empty Optional is
     * returned at once.
     */
    @Override
    public @NonNull CompletableFuture<Optional<Either<BillingResult, List<Purchase>>>> completeBillingFlow(
            @NonNull XPayments.Result billingFlowResult,
            @NonNull OrderInfo orderInfo,
            @Nullable IBundleContentResolver bundleContentResolver,
            @Nullable ICreateBillingFlowResultCallback callback,
            @NonNull ThreadPool threadPool
    ) {
        synchronized (stateLock) {
            // Adding under stateLock orders this step against the listener's remove-and-purge, so
            // the profile is never purged between a new ID being added and the profile being
            // applied.
            PrivonorUtils.extractInvoiceIdFromResult(billingFlowResult)
                    .ifSome(expectedInvoiceIds::add);

            if (expectedInvoiceIdsQueryProfileArgs != null) {
                Logger.debug("[PrivonorPurchaseManagerEvents] A new expected invoice ID has been registered, applying a special events query profile..");
                eventManager.applyQueryProfile(expectedInvoiceIdsQueryProfileArgs);
            }
        }
        return FutureUtils.completed(Optional.empty());
    }

    @NonNull
    private Either<Error, NonEmptyString> extractUserIdFromAuthToken(@NonNull AuthToken token) {
        // The user ID comes from the JWT's "sub" claim after decoding through jwtCache. The result
        // is a Left when decoding fails or the claim cannot form a non-empty string.
        return token
                .getValue()
                .decode(jwtCache)
                .flatMapRight(payload -> NonEmptyString
                        .of(payload.getJson().optString("sub"), () -> Error.of("Couldn't extract user ID from auth token"))
                );
    }

    /**
     * Loads the durable tally once per instance on the thread pool, before the first query or
     * consume proceeds. The hydrated flag is set even when the user ID or project ID is
     * unavailable. In that case the load is not retried and tallyUserId stays null, which makes
     * persistTally do nothing. The supplier always returns Right, so a failed hydration never
     * fails the caller.
     */
    @NonNull private CompletableFuture<Either<BillingResult, Unit>> hydrateTally(
            @NonNull AuthToken authToken,
            @NonNull ThreadPool threadPool
    ) {
        return FutureUtils.async(
                () -> {
                    synchronized (consumedEventsLock) {
                        if (!consumedEvents.tallyHydrated) {
                            final Either<Error, String> maybeTallyUserId = extractUserIdFromAuthToken(authToken)
                                    .mapRight(NonEmptyString::toString);

                            maybeTallyUserId.voidFold(
                                    left -> Logger.error("[PrivonorPurchaseManagerEvents] %s", left),
                                    tallyUserId -> {
                                        // The user ID is kept so that every later save writes to
                                        // the same scope the tally was loaded from.
                                        consumedEvents.tallyUserId = tallyUserId;

                                        final ProjectId projectId = eventManager.getProjectId();
                                        if (projectId != null) {
                                            final Map<Integer, Set<String>> fromStore = tallyStore.load(projectId, tallyUserId);
                                            // Stored entries are merged into the in-memory tally.
                                            // They are partial consumes left over from earlier
                                            // runs, so their SKUs count toward completing those
                                            // events.
                                            consumedEvents.consumedSkusById.putAll(fromStore);
                                            Logger.debug("[PrivonorPurchaseManagerEvents] Hydrated %d partial consume-tally event(s) from the durable store (eventIds=%s)",
                                                    fromStore.size(), fromStore.keySet()
                                            );
                                        }
                                    }
                            );

                            consumedEvents.tallyHydrated = true;
                        }
                    }
                    return Either.rightUnit();
                },
                threadPool.getExecutorService()
        );
    }

    /**
     * Saves the tally for the hydrated user and the current project, returning silently if either
     * is unknown. Only partly consumed events are written: entries with a consume call in flight
     * and entries already consumed are filtered out. The store therefore holds just the events
     * still waiting for more SKUs, and the whole filtered map is passed to save on each call.
     */
    private void persistTally() {
        synchronized (consumedEventsLock) {
            final String tallyUserId = consumedEvents.tallyUserId;
            if (tallyUserId == null) {
                return;
            }
            final ProjectId projectId = eventManager.getProjectId();
            if (projectId == null) {
                return;
            }

            // Only persist incomplete entries — strip ones with a pending consume future or already consumed.
            final Map<Integer, Set<String>> pendingToPersist = consumedEvents.consumedSkusById.entrySet().stream()
                    .filter(entry -> !consumedEvents.pendingConsumeFuturesById.containsKey(entry.getKey())
                            && !consumedEvents.consumedIds.contains(entry.getKey()))
                    .collect(MapUtils.toMap());

            tallyStore.save(projectId, tallyUserId, pendingToPersist);
            Logger.debug("[PrivonorPurchaseManagerEvents] Persisted %d incomplete consume-tally event(s) (eventIds=%s)",
                    pendingToPersist.size(), pendingToPersist.keySet()
            );
        }
    }

    /**
     * Adds sku to the event's tally, and once the tally covers every product of the event's
     * purchases, starts the server consume. Otherwise it returns the token at once, so a partial
     * consume reports success. Example: event 7 needs {a, b}. Consuming a returns immediately and
     * persists tally {a}; consuming b then calls consumeEvent(7) and resolves when that call
     * completes.
     */
    @NonNull private CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> recordAndMaybeConsume(
            int eventId,
            @NonNull String sku,
            @NonNull NonEmptyList<Purchase> purchases,
            @NonNull DecodedPurchaseToken originalPurchaseToken,
            @NonNull ThreadPool threadPool
    ) {
        final CompletableFuture<Either<Pair<BillingResult, Boolean>, Unit>> mappedConsumeFuture;

        synchronized (consumedEventsLock) {
            // Consumed events and events with a consume already in flight return before the tally
            // is touched. Repeated calls therefore never start a second server consume, and
            // callers for an in-flight event wait on the same result.
            if (consumedEvents.consumedIds.contains(eventId)) {
                return FutureUtils.completedAsRight(originalPurchaseToken);
            }
            if (consumedEvents.pendingConsumeFuturesById.containsKey(eventId)) {
                final CompletableFuture<Either<BillingResult, Unit>> inflightFuture = consumedEvents.pendingConsumeFuturesById.get(eventId);
                return inflightFuture != null
                        ? FutureUtils.mapRight(inflightFuture, unit -> originalPurchaseToken, threadPool.getExecutorService())
                        : FutureUtils.completedAsRight(originalPurchaseToken);
            }

            final Set<String> tally = consumedEvents.consumedSkusById.computeIfAbsent(eventId, key -> new HashSet<>());
            // Purchases without a product add nothing to the required set, so they never block
            // completion.
            final Set<String> requiredSkus = purchases.toList().stream()
                    .map(Purchase::getProduct)
                    .flatMap(Maybe::stream)
                    .collect(Collectors.toSet());
            // isNewlyAdded records whether this call put the SKU into the tally. A failed consume
            // then rolls back only SKUs it added itself, and a SKU recorded earlier, for example
            // one hydrated from the store, survives the failure.
            final boolean isNewlyAdded = tally.add(sku);
            if (tally.containsAll(requiredSkus)) {
                // Dispatch the backend consume call before the tally is persisted.
                final CompletableFuture<Either<BillingResult, Unit>> consumeFuture = FutureUtils.mapLeft(
                        eventManager.consumeEvent(eventId),
                        Error::toBillingResult,
                        threadPool.getExecutorService()
                );
                // The future is registered before the lock is released, which lets concurrent
                // calls for the same event join it instead of dispatching again. Because it sits
                // in pendingConsumeFuturesById, the following persistTally leaves this event out
                // of the store.
                consumedEvents.pendingConsumeFuturesById.put(eventId, consumeFuture);

                // Each Left is paired with isNewlyAdded so the failure handler knows whether to
                // remove the SKU.
                mappedConsumeFuture = FutureUtils.mapLeft(
                        consumeFuture,
                        consumeResult -> Pair.create(consumeResult, isNewlyAdded),
                        threadPool.getExecutorService()
                );
            } else {
                mappedConsumeFuture = null;
            }
        }

        // Persist the tally so the partial-consume bookkeeping survives between `consume()` calls.
        persistTally();

        // On failure, the SKU is removed only if this call added it, the pending entry is dropped
        // so a later call can retry, and the tally is saved again with the event back in it. On
        // success, the event moves to consumedIds and its tally entry is dropped, so the next save
        // removes it from the store.
        if (mappedConsumeFuture != null) {
            return FutureUtils.mapBoth(
                    mappedConsumeFuture,
                    errPair -> {
                        synchronized (consumedEventsLock) {
                            if (errPair.second) {
                                final Set<String> consumedSkus = consumedEvents.consumedSkusById.get(eventId);
                                if (consumedSkus != null) {
                                    consumedSkus.remove(sku);
                                }
                            }
                            consumedEvents.pendingConsumeFuturesById.remove(eventId);
                        }
                        persistTally();
                        return errPair.first;
                    },
                    unit -> {
                        synchronized (consumedEventsLock) {
                            // Once in consumedIds, the event is filtered out of query results and
                            // short-circuits any later consume until it disappears from the event
                            // feed.
                            consumedEvents.consumedIds.add(eventId);
                            consumedEvents.consumedSkusById.remove(eventId);
                            consumedEvents.pendingConsumeFuturesById.remove(eventId);
                        }
                        persistTally();
                        Logger.debug("[PrivonorPurchaseManagerEvents] Successfully consumed a purchase event (id=%d)", eventId);
                        return originalPurchaseToken;
                    },
                    threadPool.getExecutorService()
            );
        }

        // No server consume was needed yet. The SKU is recorded in the tally and the token is
        // reported as consumed.
        return FutureUtils.completedAsRight(originalPurchaseToken);
    }

    /**
     * Purchases grouped by event ID, with at least one purchase per event. Events that failed
     * conversion or produced no purchases have no entry.
     */
    private static final class QueryResultInternal {
        @NonNull public final Map<Integer, NonEmptyList<Purchase>> purchasesByEventId;

        public QueryResultInternal(@NonNull Map<Integer, NonEmptyList<Purchase>> purchasesByEventId) {
            this.purchasesByEventId = purchasesByEventId;
        }
    }

    /**
     * Shares one events request among concurrent callers. The first caller creates the future
     * under stateLock, and later callers get that same future until it completes and is cleared on
     * the main thread. Because the clearing is scheduled rather than done immediately, a call
     * arriving just after completion can still receive the finished result.
     */
    @NonNull private CompletableFuture<Either<BillingResult, QueryResultInternal>> queryImpl(
            @NonNull ThreadPool threadPool
    ) {
        synchronized (stateLock) {
            @Nullable CompletableFuture<Either<BillingResult, QueryResultInternal>> future = this.purchasesFuture;
            if (future == null) {
                future = FutureUtils.flatMapRight(
                        FutureUtils.mapLeft(eventManager.getEvents(), Error::toBillingResult, threadPool.getExecutorService()),
                        events -> {
                            try {
                                final QueryResultInternal result = new QueryResultInternal(
                                        events.stream()
                                                .<Map.Entry<Integer, NonEmptyList<Purchase>>>flatMap(event -> {
                                                    final PrivonorEvent.Payment paymentEvent;
                                                    if (event instanceof PrivonorEvent.Payment) {
                                                        paymentEvent = (PrivonorEvent.Payment) event;
                                                    } else if (event instanceof PrivonorEvent.OrderPaid) {
                                                        paymentEvent = ((PrivonorEvent.OrderPaid) event).getEvent();
                                                    } else {
                                                        paymentEvent = null;
                                                    }
                                                    if (paymentEvent == null) {
                                                        return Stream.empty();
                                                    }

                                                    // A conversion error is logged and that event is
                                                    // skipped, so one bad event does not fail the whole
                                                    // query.
                                                    return paymentEvent.toPurchases(Purchase.Origin.EVENTS_RESTORE).fold(
                                                            err -> {
                                                                Logger.errorD(err);
                                                                return Stream.empty();
                                                            },
                                                            purchases -> NonEmptyList.of(purchases)
                                                                    .map(nelPurchases -> Map.entry(paymentEvent.getId(), nelPurchases))
                                                                    .stream()
                                                    );
                                                })
                                                .collect(MapUtils.toMap())
                                );

                                // Remove `consumedIds` and `consumedSkusById` elements that have
                                // completely disappeared from the recent query so that these
                                // maps do not grow indefinitely.
                                synchronized (consumedEventsLock) {
                                    // Pruning keeps consumed state only for events present in this
                                    // result. An event still in the feed keeps its state, while
                                    // one missing from the feed is forgotten from both consumedIds
                                    // and the tally.
                                    final Set<Integer> existingEventIds = result.purchasesByEventId.keySet();

                                    consumedEvents.consumedIds.removeIf(eventId -> !existingEventIds.contains(eventId));
                                    consumedEvents.consumedSkusById.keySet().removeIf(eventId -> !existingEventIds.contains(eventId));
                                }

                                // Sweep the durable tally too, so the store doesn't grow indefinitely.
                                persistTally();

                                // Any exception during assembly, including one thrown by
                                // persistTally, becomes a Left BillingResult rather than an
                                // exceptionally completed future.
                                return FutureUtils.completedAsRight(result);
                            } catch (Exception e) {
                                return FutureUtils.completedAsLeft(
                                        Error.of(e, "Failed to assemble the purchases query result").toBillingResult()
                                );
                            }
                        },
                        threadPool.getExecutorService()
                );

                // The field is set before the completion hook is attached, so the hook can compare
                // the stored future with its own.
                this.purchasesFuture = future;
                final CompletableFuture<?> finalFuture = future;
                // Once the query completes, clear the shared purchases future on the main thread
                // so that the next query starts a fresh request.
                FutureUtils.ifCompleted(
                        future,
                        ignored -> MainThreadScheduler.schedule(() -> {
                            synchronized (stateLock) {
                                // A mismatch is only logged, and the field is cleared in either
                                // case.
                                if (this.purchasesFuture != finalFuture) {
                                    Logger.errorD("[PrivonorPurchaseManagerEvents] Wrong purchases future");
                                }
                                this.purchasesFuture = null;
                            }
                        }),
                        threadPool.getExecutorService()
                );
            }
            return future;
        }
    }
}
