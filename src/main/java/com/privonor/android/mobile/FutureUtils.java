package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Small composers over {@link CompletableFuture}.
 */
final class FutureUtils {
    /**
     * Every caller of completedAsTrue gets this same instance.
     */
    private static final CompletableFuture<Boolean> COMPLETABLE_FUTURE_TRUE = CompletableFuture.completedFuture(true);

    private static final CompletableFuture<Boolean> COMPLETABLE_FUTURE_FALSE = CompletableFuture.completedFuture(false);

    /**
     * One shared thread runs every watchdog check. The task bodies only test or cancel the future
     * and hand onTimeout to voidAsync, so a slow callback does not hold up other timeouts.
     */
    private static final ScheduledExecutorService TIMEOUT_SCHEDULER =
            Executors.newSingleThreadScheduledExecutor();

    // Construction

    public static <T> CompletableFuture<T> deferred() {
        return new CompletableFuture<>();
    }

    public static <T> CompletableFuture<T> completed(T value) {
        return CompletableFuture.completedFuture(value);
    }

    /**
     * Pre-completed `Either.Left` resolved from the **calling thread**.
     *
     * No executor involvement, so the result is delivered synchronously, use with care. {@link #map}
     * and friends dispatch to their executor, which matters when preserving callback synchronicity.
     *
     * @param <A> value type carried by `Either.Left`
     * @param <B> value type carried by `Either.Right`
     */
    public static <A, B> CompletableFuture<Either<A, B>> completedAsLeft(A value) {
        return CompletableFuture.<Either<A, B>>completedFuture(Either.left(value));
    }

    /**
     * Pre-completed `Either.Right` resolved from the **calling thread**.
     *
     * No executor involvement, so the result is delivered synchronously, use with care. {@link #map}
     * and friends dispatch to their executor, which matters when preserving callback synchronicity.
     *
     * @param <A> value type carried by `Either.Left`
     * @param <B> value type carried by `Either.Right`
     */
    public static <A, B> CompletableFuture<Either<A, B>> completedAsRight(B value) {
        return CompletableFuture.<Either<A, B>>completedFuture(Either.right(value));
    }

    /**
     * Complete a promise with `Either.Left` from the calling thread.
     */
    public static <A, B> void completeAsLeft(CompletableFuture<Either<A, B>> future, A value) {
        future.complete(Either.left(value));
    }

    /**
     * Complete a promise with `Either.Right` from the calling thread.
     *
     * Counterpart of {@link #completeAsLeft}.
     */
    public static <A, B> void completeAsRight(CompletableFuture<Either<A, B>> future, B value) {
        future.complete(Either.right(value));
    }

    /**
     * The outcome of future is copied into target on executor, with one CompletionException layer
     * stripped. If target is already completed, complete and completeExceptionally leave it
     * unchanged.
     */
    public static <T> void bridge(CompletableFuture<T> future, CompletableFuture<T> target,
                                  ExecutorService executor) {
        FutureUtils.<T>ifCompleted(future, (value, error) -> {
            if (error != null) {
                target.completeExceptionally(unwrapCompletion(error));
            } else {
                target.complete(value);
            }
        }, executor);
    }

    // map with executor (or without)

    public static <A, B, A1> CompletableFuture<Either<A1, B>> mapLeft(CompletableFuture<Either<A, B>> future, Function<A, A1> fn, ExecutorService executor) {
        return FutureUtils.<Either<A, B>, Either<A1, B>>map(future, either -> either.mapLeft(fn), executor);
    }

    public static <A, B, A1> CompletableFuture<Either<A1, B>> mapLeft(CompletableFuture<Either<A, B>> future, Function<A, A1> fn) {
        return FutureUtils.mapLeft(future, fn, null);
    }

    public static <A, B, B1> CompletableFuture<Either<A, B1>> mapRight(CompletableFuture<Either<A, B>> future, Function<B, B1> fn, ExecutorService executor) {
        return FutureUtils.<Either<A, B>, Either<A, B1>>map(future, either -> either.mapRight(fn), executor);
    }

    public static <A, B, B1> CompletableFuture<Either<A, B1>> mapRight(CompletableFuture<Either<A, B>> future, Function<B, B1> fn) {
        return FutureUtils.mapRight(future, fn, null);
    }

    /**
     * With a null executor this falls back to the default async pool. Either way fn is dispatched,
     * never run inline on the completing or calling thread.
     */
    public static <T, U> CompletableFuture<U> map(CompletableFuture<T> future, Function<T, U> fn, ExecutorService executor) {
        return executor != null ?
                future.thenApplyAsync(fn, executor) :
                future.thenApplyAsync(fn);
    }

    public static <T, U> CompletableFuture<U> map(CompletableFuture<T> future, Function<T, U> fn) {
        return FutureUtils.map(future, fn, null);
    }

    /**
     * An empty Optional stays empty and fn is not called. If fn returns null, Optional.of throws,
     * so the result completes exceptionally.
     */
    public static <T, U> CompletableFuture<Optional<U>> mapT(CompletableFuture<Optional<T>> future, Function<T, U> fn, ExecutorService executor) {
        return FutureUtils.flatMapT(future, o -> CompletableFuture.completedFuture(Optional.of(fn.apply(o))), executor);
    }

    public static <T, U> CompletableFuture<Optional<U>> mapT(CompletableFuture<Optional<T>> future, Function<T, U> fn) {
        return FutureUtils.mapT(future, fn, null);
    }

    // flatMap with executor (or without)

    public static <T, U> CompletableFuture<U> flatMap(CompletableFuture<T> future, Function<T, CompletableFuture<U>> fn, ExecutorService executor) {
        return executor != null ?
                future.thenComposeAsync(fn, executor) :
                future.thenComposeAsync(fn);
    }

    public static <T, U> CompletableFuture<U> flatMap(CompletableFuture<T> future, Function<T, CompletableFuture<U>> fn) {
        return FutureUtils.flatMap(future, fn, null);
    }

    public static <T, U> CompletableFuture<Optional<U>> flatMapT(CompletableFuture<Optional<T>> future, Function<T, CompletableFuture<Optional<U>>> fn) {
        return FutureUtils.flatMapT(future, fn, null);
    }

    public static <T, U> CompletableFuture<Optional<U>> flatMapT(CompletableFuture<Optional<T>> future,
                                                                 Function<T, CompletableFuture<Optional<U>>> fn,
                                                                 ExecutorService executor) {
        // Empty input short-circuits to a new completed empty future, still dispatched through
        // flatMap.
        return FutureUtils.flatMap(future, optional ->
                OptionalUtils.fold(optional,
                        fn,
                        () -> CompletableFuture.completedFuture(Optional.empty())),
                executor);
    }

    // Executor-only: map on both sides of an `Either`-future

    public static <A, B, A1, B1> CompletableFuture<Either<A1, B1>> mapBoth(CompletableFuture<Either<A, B>> future, Function<A, A1> fnLeft, Function<B, B1> fnRight, ExecutorService executor) {
        // The executor is handed straight to thenApplyAsync, which throws NullPointerException on
        // null. Unlike its neighbours, this one has no default-pool fallback.
        return future.thenApplyAsync(either -> either.mapBoth(fnLeft, fnRight), executor);
    }

    // flatMap* over Either-future sides

    public static <A, B, A1> CompletableFuture<Either<A1, B>> flatMapLeft(CompletableFuture<Either<A, B>> future,
                                                                          Function<A, CompletableFuture<Either<A1, B>>> fn,
                                                                          ExecutorService executor) {
        // A Right is re-wrapped in a new completed future, and fn is not called.
        return flatMap(future, either -> either.fold(fn, FutureUtils::completedAsRight), executor);
    }

    public static <A, B, A1> CompletableFuture<Either<A1, B>> flatMapLeft(CompletableFuture<Either<A, B>> future,
                                                                          Function<A, CompletableFuture<Either<A1, B>>> fn) {
        return flatMapLeft(future, fn, null);
    }

    public static <A, B, B1> CompletableFuture<Either<A, B1>> flatMapRight(CompletableFuture<Either<A, B>> future,
                                                                           Function<B, CompletableFuture<Either<A, B1>>> fn,
                                                                           ExecutorService executor) {
        return flatMap(future, either -> either.fold(FutureUtils::completedAsLeft, fn), executor);
    }

    public static <A, B, B1> CompletableFuture<Either<A, B1>> flatMapRight(CompletableFuture<Either<A, B>> future,
                                                                           Function<B, CompletableFuture<Either<A, B1>>> fn) {
        return flatMapRight(future, fn, null);
    }

    // ifCompleted / ifLeft / ifRight (diagnostic)

    public static <T> void ifCompleted(CompletableFuture<T> future, Consumer<? super T> fn, ExecutorService executor) {
        consumeCompleted(future, fn, "ifCompleted", executor);
    }

    /**
     * Turn an exceptional completion of `future` into `Either.Left`.
     *
     * @param future     future to wrap
     * @param fn         maps the unwrapped failure to the `Left` value
     * @param executor   executor for dispatch (may be {@code null})
     * @param <A>        value type carried by `Either.Left`
     * @param <B>        value type carried by `Either.Right`
     */
    public static <A, B> CompletableFuture<Either<A, B>> recoverAsLeft(CompletableFuture<Either<A, B>> future,
                                                                       Function<Throwable, A> fn,
                                                                       ExecutorService executor) {
        // Both outcomes reach this function. A normal value, Left or Right, passes through
        // unchanged, and only a failure becomes Left(fn(cause)). If fn throws, the result
        // completes exceptionally.
        BiFunction<Either<A, B>, Throwable, Either<A, B>> mapF = (v, t) -> t != null ?
                Either.left(fn.apply(unwrapCompletion(t))) :
                v;

        return executor != null ?
                future.handleAsync(mapF, executor) :
                future.handleAsync(mapF);
    }

    public static <A, B> CompletableFuture<Either<A, B>> recoverAsLeft(CompletableFuture<Either<A, B>> future,
                                                                       Function<Throwable, A> fn) {
        return recoverAsLeft(future, fn, null);
    }

    public static <T> void ifCompleted(CompletableFuture<T> future, Consumer<? super T> fn) {
        FutureUtils.ifCompleted(future, fn, null);
    }

    /**
     * Register `fn` for non-exceptional completions and `fnE` for exceptional completions.
     *
     * `fn` fires only on success and `fnE` only on exception; `fnE` also receives a throw of `fn`.
     * Both run on `executor`.
     */
    public static <T> void ifCompleted(CompletableFuture<T> future,
                                       Consumer<? super T> fn,
                                       Consumer<? super Throwable> fnE,
                                       ExecutorService executor) {
        // fnE is used as both the failure and the handler-failure callback, so a throw inside fnE
        // itself is only logged.
        consumeCompleted(future, fn, fnE, fnE, executor);
    }

    public static <A, B> void ifLeft(CompletableFuture<Either<A, B>> future, Consumer<? super A> fn) {
        FutureUtils.ifLeft(future, fn, null);
    }

    public static <A, B> void ifLeft(CompletableFuture<Either<A, B>> future, Consumer<? super A> fn, ExecutorService executor) {
        // A Right is ignored. A source failure is logged under the label, never passed to fn.
        consumeCompleted(future, either -> either.ifLeft(fn), "ifLeft", executor);
    }

    public static <A, B> void ifRight(CompletableFuture<Either<A, B>> future, Consumer<? super B> fn) {
        FutureUtils.ifRight(future, fn, null);
    }

    public static <A, B> void ifRight(CompletableFuture<Either<A, B>> future, Consumer<? super B> fn, ExecutorService executor) {
        consumeCompleted(future, either -> either.ifRight(fn), "ifRight", executor);
    }

    // Collapse an Either-future to a single value (fold)

    public static <A, B, U> CompletableFuture<U> fold(CompletableFuture<Either<A, B>> future,
                                                      Function<A, ? extends U> fnL,
                                                      Function<B, ? extends U> fnR,
                                                      ExecutorService executor) {
        return map(future, e -> e.fold(fnL, fnR), executor);
    }

    public static <A, B, U> CompletableFuture<U> fold(CompletableFuture<Either<A, B>> future,
                                                      Function<A, ? extends U> fnL,
                                                      Function<B, ? extends U> fnR) {
        return fold(future, fnL, fnR, null);
    }

    public static <A, B> void voidFold(CompletableFuture<Either<A, B>> future,
                                       Consumer<? super A> fnE,
                                       Consumer<? super B> fnV,
                                       ExecutorService executor) {
        // Goes through the labelled consumeCompleted, so a source failure is logged rather than
        // delivered to either consumer.
        ifCompleted(future, e -> e.voidFold(fnE, fnV), executor);
    }

    public static <A, B> void voidFold(CompletableFuture<Either<A, B>> future,
                                       Consumer<? super A> fnE,
                                       Consumer<? super B> fnV) {
        voidFold(future, fnE, fnV, null);
    }

    // Lift a plain future into an Either-future

    /**
     * Lift a plain future into an `Either`-future, branching on a predicate.
     *
     * @param future        plain future to lift
     * @param leftPredicate the value becomes the `Left` when {@code true}
     * @param rightErrorFn  lazily produces the `Right`
     * @param executor      executor for dispatch
     * @param <A>           value type carried by the `Left`
     * @param <B>           value type carried by the `Right` (inferred)
     */
    public static <A, B> CompletableFuture<Either<A, B>> toLeft(CompletableFuture<A> future,
                                                                Function<? super A, Boolean> leftPredicate,
                                                                Supplier<? extends B> rightErrorFn,
                                                                ExecutorService executor) {
        // rightErrorFn runs only when the predicate is false. A null from the predicate fails on
        // unboxing, and the result completes exceptionally.
        return map(future,
                o -> leftPredicate.apply(o) ?
                        Either.left(o) :
                        Either.right(rightErrorFn.get()),
                executor);
    }

    public static <A, B> CompletableFuture<Either<A, B>> toLeft(CompletableFuture<A> future,
                                                                Function<? super A, Boolean> leftPredicate,
                                                                Supplier<? extends B> rightErrorFn) {
        return toLeft(future, leftPredicate, rightErrorFn, null);
    }

    /**
     * Lift a plain future into an `Either`-future, branching on a predicate.
     *
     * @param future        plain future to lift
     * @param rightPredicate the value becomes the `Right` when {@code true}
     * @param leftErrorFn   lazily produces the `Left`
     * @param executor      executor for dispatch
     * @param <A>           value type carried by the `Left` (inferred)
     * @param <B>           value type carried by the `Right`
     */
    public static <A, B> CompletableFuture<Either<A, B>> toRight(CompletableFuture<B> future,
                                                                 Function<? super B, Boolean> rightPredicate,
                                                                 Supplier<? extends A> leftErrorFn,
                                                                 ExecutorService executor) {
        return map(future,
                o -> rightPredicate.apply(o) ?
                        Either.right(o) :
                        Either.left(leftErrorFn.get()),
                executor);
    }

    public static <A, B> CompletableFuture<Either<A, B>> toRight(CompletableFuture<B> future,
                                                                 Function<? super B, Boolean> rightPredicate,
                                                                 Supplier<? extends A> leftErrorFn) {
        return toRight(future, rightPredicate, leftErrorFn, null);
    }

    // Pre-completed values

    public static CompletableFuture<Boolean> completedAsTrue() {
        return COMPLETABLE_FUTURE_TRUE;
    }

    public static CompletableFuture<Boolean> completedAsFalse() {
        return COMPLETABLE_FUTURE_FALSE;
    }

    public static <B> void completeAsError(CompletableFuture<Either<Error, B>> future, String message) {
        completeAsLeft(future, Error.of(message));
    }

    public static <B> void completeAsError(CompletableFuture<Either<Error, B>> future, String message, Throwable error) {
        completeAsLeft(future, Error.of(error, message));
    }

    static <T> CompletableFuture<Either<BillingResult, T>>
    runWithRetry(Supplier<CompletableFuture<Either<BillingResult, T>>> fn,
                 AsyncRetryScheduler.RetryPolicy retryPolicy,
                 AsyncRetryScheduler.Canceller cancellation,
                 ExecutorService executor) {
        // BillingResult retries only while isRecoverable holds. A scheduler-level failure is
        // converted with Failure.toBillingResult.
        return runWithRetry(
                fn,
                BillingResult::isRecoverable,
                AsyncRetryScheduler.Failure::toBillingResult,
                retryPolicy,
                cancellation,
                executor);
    }

    /**
     * Run `fn` under retry policy using {@link AsyncRetryScheduler}, generic shape.
     *
     * `fn` returns `Either` with `Left` as the failure value; {@code isRecoverable} decides
     * whether the pass retries. When the retry ends without a `Right`, the last `Left` seen is
     * returned, or {@code mapToTyped} applied to the scheduler failure if there was none.
     *
     * @param fn           async-or-static operation under retry
     * @param isRecoverable whether a `Left` triggers another pass
     * @param mapToTyped    mapping from {@link AsyncRetryScheduler.Failure} to `Left` once retry fails
     * @param retryPolicy   backoff / budget policy
     * @param cancellation  optional cancellation handle
     * @param executor      executor for dispatch
     * @param <L>           failure type carried in `Left`
     * @param <T>           success value type carried in `Right`
     */
    static <L, T> CompletableFuture<Either<L, T>>
    runWithRetry(Supplier<CompletableFuture<Either<L, T>>> fn,
                 Predicate<L> isRecoverable,
                 Function<AsyncRetryScheduler.Failure, L> mapToTyped,
                 AsyncRetryScheduler.RetryPolicy retryPolicy,
                 AsyncRetryScheduler.Canceller cancellation,
                 ExecutorService executor) {
        // Keeps the most recent Left across passes. When the scheduler gives up, the caller gets
        // that real failure instead of the scheduler's own Failure.
        AtomicReference<L> typedLeft = new AtomicReference<>();
        // Each pass maps a Left to Left(Action) for the scheduler and a success to Right holding
        // the whole original Either, which getRightOr below returns unchanged.
        return map(
                AsyncRetryScheduler.run(retryPolicy, cancellation, () ->
                        flatMap(
                                fn.get(),
                                e -> e.fold(
                                        l -> {
                                            // Every Left is logged, including ones that will be
                                            // retried.
                                            Logger.errorD(l.toString());
                                            typedLeft.set(l);
                                            // A non-recoverable Left terminates at once. The Left
                                            // is still recorded above, so the caller receives it.
                                            return completedAsLeft(
                                                    isRecoverable.test(l) ?
                                                            AsyncRetryScheduler.Action.forTryAgain() :
                                                            AsyncRetryScheduler.Action.forTerminate());
                                        },
                                        r -> completedAsRight(e)),
                                executor)),
                outcome -> outcome.getRightOr(failure -> {
                    // Null only when no pass produced a Left, so mapToTyped is used just for
                    // failures the scheduler raised itself.
                    L typed = typedLeft.get();
                    return Either.left(typed != null ?
                            typed :
                            mapToTyped.apply(failure));
                }),
                executor);
    }

    static <T> CompletableFuture<Either<BillingResult, T>>
    runWithRetry(Supplier<CompletableFuture<Either<BillingResult, T>>> fn,
                 AsyncRetryScheduler.RetryPolicy retryPolicy,
                 ExecutorService executor) {
        // A null policy or canceller is passed to AsyncRetryScheduler.run as is.
        return runWithRetry(fn, retryPolicy, null, executor);
    }

    static <T> CompletableFuture<Either<BillingResult, T>>
    runWithRetry(Supplier<CompletableFuture<Either<BillingResult, T>>> fn,
                 AsyncRetryScheduler.Canceller cancellation,
                 ExecutorService executor) {
        return runWithRetry(fn, null, cancellation, executor);
    }

    static <T> CompletableFuture<Either<BillingResult, T>>
    runWithRetry(Supplier<CompletableFuture<Either<BillingResult, T>>> fn,
                 ExecutorService executor) {
        return runWithRetry(fn, null, null, executor);
    }

    // List aggregation over `Either`-futures

    public static <A, B> CompletableFuture<Either<A, List<B>>>
    concat(CompletableFuture<Either<A, List<B>>> fe,
           CompletableFuture<Either<A, List<B>>> fe1,
           ExecutorService executor) {
        // fe decides first. If fe is Left, that Left is the result, and fe1's outcome, even a
        // failure, is ignored.
        return flatMapRight(fe, a -> mapRight(fe1, b -> ListUtils.concat(a, b), executor), executor);
    }

    /**
     * Append `next`'s element to the list nested in `list`.
     *
     * @param list     future of the existing list
     * @param next     future of the new element to append
     * @param executor executor for dispatch
     * @param <A>      value type carried by `Left`
     * @param <B>      element type of the returned list (inferred)
     */
    public static <A, B> CompletableFuture<Either<A, List<B>>> append(
            CompletableFuture<Either<A, List<B>>> list,
            CompletableFuture<Either<A, B>> next,
            ExecutorService executor) {
        // Short-circuits the same way. A Left in list wins, and next is then never observed.
        return flatMapRight(list, al -> mapRight(next, b -> ListUtils.append(al, b), executor), executor);
    }

    public static <A, B> CompletableFuture<Either<A, List<B>>> join(List<CompletableFuture<Either<A, B>>> fs,
                                                                    ExecutorService executor) {
        // The seed is a new completed Right(empty list), so an empty list yields that without any
        // dispatch. The futures in fs already run concurrently; only the combination is chained,
        // so the output keeps list order and the first Left in list order wins. The combiner is
        // used only by parallel streams.
        return fs.stream().reduce(
                completedAsRight(Collections.emptyList()),
                (acc, fe) -> append(acc, fe, executor),
                (acc, acc1) -> concat(acc, acc1, executor));
    }

    public static <A, B> CompletableFuture<Either<A, List<B>>> join(CompletableFuture<Either<A, B>> fe,
                                                                    CompletableFuture<Either<A, B>> fe1,
                                                                    ExecutorService executor) {
        // List.of rejects null elements, so a null value on either side makes the result complete
        // exceptionally.
        return flatMapRight(fe, a -> mapRight(fe1, b -> List.of(a, b), executor), executor);
    }

    public static <A, B, C> CompletableFuture<Either<A, List<B>>> sequence(Collection<C> c,
                                                                           Function<C, CompletableFuture<Either<A, B>>> fn,
                                                                           ExecutorService executor) {
        // fn is applied to every item while reduce builds the chain, so all operations start at
        // once. Only their results are gathered in collection order.
        return c.stream().reduce(
                completedAsRight(Collections.emptyList()),
                (acc, item) -> append(acc, fn.apply(item), executor),
                (acc, acc1) -> concat(acc, acc1, executor));
    }

    public static <A, B, C> CompletableFuture<Either<A, List<B>>> parallel(Collection<C> c,
                                                                           Function<C, CompletableFuture<Either<A, B>>> fn,
                                                                           ExecutorService executor) {
        // Every future is created by the map before join chains them, so nothing limits
        // concurrency.
        return join(c.stream().map(fn).collect(Collectors.toList()), executor);
    }

    // List aggregation over plain futures (one-dimensional, no `Either` wrapping)

    /**
     * Wait for all futures as a list (pairs with {@link #parallel}, but over plain futures).
     *
     * @param futures  list of plain futures
     * @param executor executor for dispatch
     */
    public static <T> CompletableFuture<List<T>> all(List<CompletableFuture<T>> futures, ExecutorService executor) {
        // allOf fails when any input fails. The join step then never runs, and the result
        // completes exceptionally. An empty list yields an empty list.
        return map(
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])),
                v -> futures.stream().map(CompletableFuture::join).collect(Collectors.toList()),
                executor);
    }

    /**
     * Bounded-parallelism scheduler for a list of thunks producing plain futures.
     *
     * Keeps at most {@code parallelism} futures in flight simultaneously; each completion launches
     * the next thunk. The result order matches the source list. The first failure completes the
     * result exceptionally.
     *
     * @param futures     thunks producing plain futures (lazy — created by the scheduler)
     * @param parallelism max in-flight count; values {@code < 1} or not below the list size degrade to {@link #all}
     * @param executor    executor for dispatch
     * @param <T>         value type of futures
     */
    public static <T> CompletableFuture<List<T>> windowed(
            List<Supplier<CompletableFuture<T>>> futures,
            int parallelism,
            ExecutorService executor) {
        int count = futures.size();
        // An empty list always lands here, because parallelism >= 0 == count, so the windowed path
        // never sees count 0. This branch invokes every supplier immediately.
        if (parallelism <= 0 || parallelism >= count) {
            return all(
                    futures.stream()
                            .map(Supplier::get)
                            .collect(Collectors.toList()),
                    executor);
        }
        // Pre-filled with nulls so results.set(idx) works whatever order completions arrive in.
        List<T> results = new ArrayList<>(Collections.nCopies(count, null));
        // getAndIncrement gives each supplier index to exactly one launch, even when completions
        // race.
        AtomicInteger next = new AtomicInteger(0);
        // Counts outstanding results. The completion that brings it to 0 delivers the list.
        AtomicInteger done = new AtomicInteger(count);
        CompletableFuture<List<T>> out = new CompletableFuture<>();
        // One-element array so the lambda can call itself from its own completion callback.
        Runnable[] launch = new Runnable[1];
        launch[0] = () -> {
            int idx = next.getAndIncrement();
            // Launches after the list is exhausted do nothing, which ends that slot.
            if (idx >= count) return;
            CompletableFuture<T> fut;
            try {
                // A supplier that throws synchronously fails the result and ends this slot without
                // starting another.
                fut = futures.get(idx).get();
            } catch (Throwable t) {
                out.completeExceptionally(t);
                return;
            }
            // The callback runs on the executor, so an already-completed future does not nest the
            // next launch on the current stack.
            fut.whenCompleteAsync((value, error) -> {
                if (error != null) {
                    // The first failure completes out. Other slots keep launching the remaining
                    // suppliers, but their results no longer change out.
                    out.completeExceptionally(error);
                    return;
                }
                results.set(idx, value);
                if (done.decrementAndGet() == 0) {
                    out.complete(results);
                    return;
                }
                launch[0].run();
            }, executor);
        };
        // Starts exactly parallelism slots, and each slot starts its next supplier only after its
        // current future completes. With 5 suppliers and parallelism 2, indices 0 and 1 start, and
        // whichever finishes first starts 2.
        for (int i = 0; i < parallelism; i++) {
            launch[0].run();
        }
        return out;
    }

    // Drop an Either-future to a Unit side

    public static <A, B> CompletableFuture<Either<Unit, B>> dropLeft(CompletableFuture<Either<A, B>> future,
                                                                     ExecutorService executor) {
        // Any Left value becomes Unit, and a Right passes through.
        return map(
                future,
                e -> e.flatMapLeft(ignored -> Either.leftUnit()),
                executor);
    }

    public static <A, B> CompletableFuture<Either<A, Unit>> dropRight(CompletableFuture<Either<A, B>> future,
                                                                      ExecutorService executor) {
        return map(
                future,
                e -> e.flatMapRight(ignored -> Either.rightUnit()),
                executor);
    }

    // Watchdog timeouts / plain async launcher

    /**
     * Run `blocking` on the given executor (or the default one) and return a future of its result.
     */
    public static <T> CompletableFuture<T> async(Supplier<T> blocking, ExecutorService executor) {
        CompletableFuture<T> result;
        if (executor != null) {
            result = CompletableFuture.supplyAsync(blocking, executor);
        } else {
            result = CompletableFuture.supplyAsync(blocking);
        }
        // whenComplete returns a future with the same outcome, so a failure is both logged here
        // and still seen by callers.
        return result.whenComplete((value, error) -> {
            if (error != null) {
                Logger.warnD(error, "Uncaught throwable in async task");
            }
        });
    }

    /**
     * Void variant of {@link #async(Supplier, ExecutorService)} — no value, just the side effect.
     */
    public static CompletableFuture<Void> voidAsync(Runnable blocking, ExecutorService executor) {
        // The result is always null on success. A throw from blocking fails the future and is
        // logged by async.
        return async(() -> {
            blocking.run();
            return null;
        }, executor);
    }

    /**
     * Run {@code onTimeout} after {@code delay} unless {@code future} completes first.
     */
    public static <T> void scheduleTimeout(CompletableFuture<T> future,
                                           long delay,
                                           TimeUnit unit,
                                           Runnable onTimeout,
                                           ExecutorService executor) {
        // This never cancels or completes future. The task stays queued for the full delay even
        // when future finishes early.
        TIMEOUT_SCHEDULER.schedule(() -> {
            try {
                // The check and the dispatch are not atomic, so future may complete just after
                // this check while onTimeout still runs.
                if (future.isDone()) return;
                // onTimeout is dispatched off the scheduler thread, and its failures are logged by
                // async.
                voidAsync(onTimeout, executor);
            } catch (Throwable t) {
                Logger.warnD(t, "scheduleTimeout: scheduler-thread body threw");
            }
        }, delay, unit);
    }

    /** Watchdog timeout that cancels {@code future} after the given delay. */
    public static <T> CompletableFuture<T> timeout(CompletableFuture<T> future,
                                                   long delay,
                                                   TimeUnit unit,
                                                   Runnable onTimeout,
                                                   ExecutorService executor) {
        // Returns the same future, not a copy. cancel completes it with CancellationException if
        // it is still pending. The interrupt flag has no effect on CompletableFuture.
        try {
            Runnable task = () -> {
                try {
                    // false means future had already completed, so onTimeout runs only when this
                    // cancel actually won.
                    boolean cancelled = future.cancel(true);
                    if (!cancelled) return;
                    voidAsync(onTimeout, executor);
                } catch (Throwable t) {
                    Logger.warnD(t, "timeout: scheduler-thread for a future threw (" + future + ")");
                }
            };
            // If scheduling throws, the error is logged and future is returned without a watchdog.
            TIMEOUT_SCHEDULER.schedule(task, delay, unit);
        } catch (Throwable t) {
            Logger.errorD(t, "timeout: failed to schedule a timed out for a future (" + future + ")");
        }
        return future;
    }

    // Private helpers

    private static <T> void ifCompleted(CompletableFuture<T> future,
                                        BiConsumer<? super T, ? super Throwable> fn,
                                        ExecutorService executor) {
        // Always an async variant, so the callback never runs inline on the completing or
        // registering thread.
        if (executor != null) {
            future.whenCompleteAsync(fn, executor);
        } else {
            future.whenCompleteAsync(fn);
        }
    }

    /** Consumes the value; an unobserved source failure and a throwing action are logged under `label`. */
    private static <T> void consumeCompleted(CompletableFuture<T> future,
                                             Consumer<? super T> fn,
                                             String label,
                                             ExecutorService executor) {
        consumeCompleted(future, fn,
                e -> Logger.error(e, "[FutureUtils] `%s` source completed exceptionally, nothing observed it", label),
                e -> Logger.error(e, "[FutureUtils] `%s` action threw", label),
                executor);
    }

    /**
     * Consume both the value path (`onValue`) and the failure path (`onFailure`), both wrapped in
     * `try / catch`; a handler throw that nothing else observes is logged.
     *
     * @param future          source completion
     * @param onValue         invoked when `future` completes normally
     * @param onFailure       invoked with the unwrapped (non-`CompletionException`) source error
     * @param onHandlerFailure invoked with the throwable when `onValue` throws
     * @param executor        executor for dispatch
     * @param <T>             value type of the source future
     */
    private static <T> void consumeCompleted(CompletableFuture<T> future,
                                             Consumer<? super T> onValue,
                                             Consumer<? super Throwable> onFailure,
                                             Consumer<? super Throwable> onHandlerFailure,
                                             ExecutorService executor) {
        // Every path ends in either a consumer that returned normally or one log line here, so no
        // throwable escapes into the dispatch.
        ifCompleted(future, (value, throwable) -> {
            Throwable handlerError;
            if (throwable != null) {
                try {
                    // onFailure receives the cause with one CompletionException layer removed.
                    onFailure.accept(unwrapCompletion(throwable));
                    return;
                } catch (Throwable t) {
                    // A throw from onFailure skips onHandlerFailure and goes straight to the final
                    // log.
                    handlerError = t;
                }
            } else {
                try {
                    onValue.accept(value);
                    return;
                } catch (Throwable t) {
                    try {
                        // onHandlerFailure covers only throws from onValue.
                        onHandlerFailure.accept(t);
                        return;
                    } catch (Throwable t1) {
                        handlerError = t1;
                    }
                }
            }
            // Nothing returns from this chain, so this log is the only trace of a handler that
            // threw.
            Logger.error(handlerError, "[FutureUtils] A settlement handler threw, nothing observed it");
        }, executor);
    }

    /**
     * Unwrap `CompletionException` from {@code CompletableFuture}.
     *
     * `CompletableFuture` may wrap the original exception in `CompletionException`; this returns
     * the cause instead when there is one.
     *
     * @param t exception possibly wrapped in {@code CompletionException}
     * @return exception with the {@code CompletionException} wrapper stripped (or {@code t} as is)
     */
    private static Throwable unwrapCompletion(Throwable t) {
        // Strips one layer only. A CompletionException without a cause is returned as is, and
        // other wrapper types are not unwrapped.
        return (t instanceof CompletionException) && (t.getCause() != null) ?
                t.getCause() :
                t;
    }

}
