/*
 * Runs an asynchronous operation and re-runs it under a retry policy until it yields a value, asks
 * to stop, runs out of attempts, fails or is cancelled. The caller's factory builds a fresh future
 * for each attempt, and that future's result is either a value or an Action. On TryAgain, runImpl
 * asks the current immutable RetryPolicy step for its successor and schedules the next runImpl
 * after that step's delay on one shared scheduler thread. The nested outcome is chained into the
 * first result future. Every ending other than a value is reported as a Failure subtype, which can
 * be folded or turned into an Error or BillingResult. A Canceller is polled before each attempt
 * and before each reschedule.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

final class AsyncRetryScheduler {
    /**
     * One thread shared by all runs; it only waits out retry delays and then calls runImpl, which
     * hands the attempt itself to CompletableFuture.runAsync.
     */
    @NonNull
    private final static ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    //region Types
    public final static class Canceller {
        /**
         * Once set, the flag is never cleared in this class, so a cancelled Canceller stops every
         * later run it is passed to.
         */
        @NonNull
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * Shared Canceller that runImpl uses when the caller passes none; nothing in this class
         * cancels it.
         */
        private static final class DefaultInstanceHolder {
            @NonNull
            public final static Canceller INSTANCE = new Canceller();
        }

        //region Functions
        //region Accessor
        private boolean isCancelled() {
            return cancelled.get();
        }
        //endregion
        //region Functional
        public void cancel() {
            cancelled.set(true);
        }
        //endregion
        //endregion
    }
    /**
     * What an attempt's future returns instead of a value: TryAgain asks for another attempt, and
     * Terminate ends the run with an optional message. runImpl treats any other subclass as
     * unsupported and aborts.
     */
    public abstract static class Action {
        //region Types
        public final static class TryAgain extends Action {
            /**
             * TryAgain carries no data, so one shared instance serves every forTryAgain call.
             */
            @NonNull
            private static final TryAgain INSTANCE = new TryAgain();
        }
        public final static class Terminate extends Action {
            /**
             * Shared message-less Terminate returned by forTerminate(); runImpl turns it into the
             * default Terminated.
             */
            @NonNull
            private static final Terminate INSTANCE = new Terminate();
            @Nullable
            private final String message;
            //region CTOR
            private Terminate() {
                this(null);
            }
            private Terminate(@Nullable String message) {
                this.message = message;
            }
            //endregion

            //region Accessor
            @NonNull
            public Optional<String> getMessage() {
                return Optional.ofNullable(message);
            }
            //endregion
        }
        //endregion
        //region Functions
        //region Functional
        @NonNull
        public static TryAgain forTryAgain() {
            return TryAgain.INSTANCE;
        }

        @NonNull
        public static Terminate forTerminate() {
            return Terminate.INSTANCE;
        }
        @NonNull
        public static Terminate forTerminate(@NonNull String message) {
            // Each message gets its own instance; Failure.Terminated later exposes that message.
            return new Terminate(message);
        }
        @NonNull
        public static Terminate forTerminate(@NonNull Error error) {
            // Keeps only error.message, so the resulting Failure.Terminated shows that text rather
            // than the Error itself.
            return forTerminate(error.message);
        }
        //endregion
        //endregion
    }
    /**
     * Why a run ended without a value. fold handles four subclasses, and toError and
     * toBillingResult are both built on it.
     */
    public static abstract class Failure {
        //region Types
        public final static class Aborted extends Failure {
            /**
             * The cause recorded by runImpl: the exception from a failed attempt or a caught
             * Throwable wrapped with Error.of, or an unsupported-action message.
             */
            @NonNull
            public final Error error;
            //region CTOR
            Aborted(@NonNull Error error) {
                this.error = error;
            }
            //endregion

            //region toString()
            @Override
            public String toString() {
                return "Aborted: " + error;
            }
            //endregion
        }
        public final static class Exhausted extends Failure {
            /**
             * Shared Exhausted without an override; withBillingResultOverride builds a new
             * instance instead of changing this one.
             */
            private static final class InstanceHolder {
                @NonNull
                public static final Exhausted instance = new Exhausted(null);
            }

            /**
             * BillingResult from the policy's onExhausted supplier, if any; toBillingResult
             * prefers it over the generic ERROR result.
             */
            @Nullable
            private final BillingResult billingResultOverride;
            //region CTOR
            private Exhausted(@Nullable BillingResult billingResultOverride) {
                this.billingResultOverride = billingResultOverride;
            }
            //endregion

            //region Accessor
            @NonNull
            Optional<BillingResult> getBillingResultOverride() {
                return Optional.ofNullable(this.billingResultOverride);
            }
            //endregion
            //region toString()
            @NonNull
            @Override
            public String toString() {
                return "Exhausted";
            }
            //endregion
            //region Functional
            @NonNull
            public static Exhausted getInstance() {
                return InstanceHolder.instance;
            }
            /**
             * runImpl calls this on the shared instance with the supplier's result, which may be
             * null, giving an Exhausted without an override.
             */
            @NonNull
            public Exhausted withBillingResultOverride(@Nullable BillingResult billingResultOverride) {
                return new Exhausted(billingResultOverride);
            }
            //endregion
        }
        public final static class Terminated extends Failure {
            private static final class DefaultInstanceHolder {
                @NonNull
                public final static Terminated INSTANCE = new Terminated();
            }

            /**
             * Message taken from Action.Terminate; null for the shared default instance.
             */
            @Nullable
            private final String message;
            //region CTOR
            private Terminated() {
                this(null);
            }
            private Terminated(@Nullable String message) {
                this.message = message;
            }
            //endregion

            //region Accessor
            @NonNull
            public Optional<String> getMessage() {
                // Filtered through NonEmptyString.of, so toString falls back to "Terminated"
                // whenever this yields empty.
                return NonEmptyString.of(this.message).map(NonEmptyString::getString);
            }
            //endregion
            //region toString()
            @NonNull
            @Override
            public String toString() {
                return getMessage().orElse("Terminated");
            }
            //endregion

            //region Functional
            @NonNull
            public static Terminated of(Action.Terminate action) {
                // A present message gives a new Terminated holding it; an absent one reuses the
                // shared default.
                return OptionalUtils.fold(
                        action.getMessage(),
                        Terminated::new,
                        () -> DefaultInstanceHolder.INSTANCE
                );
            }
            @NonNull
            public static Terminated getDefault() {
                return DefaultInstanceHolder.INSTANCE;
            }
            //endregion
        }
        public final static class Cancelled extends Failure {
            /**
             * Cancelled holds no data, so runImpl always uses this single instance.
             */
            private static final class InstanceHolder {
                @NonNull
                public final static Cancelled INSTANCE = new Cancelled();
            }
        }
        //endregion

        //region Functions
        //region Accessor
        @NonNull
        public Error toError() {
            // Only Aborted keeps its original Error. The other cases build a new Error with fixed
            // text, or with Terminated's message (or "Terminated") for that case.
            return fold(
                    (aborted) -> aborted.error,
                    (exhausted) -> Error.of("Exhausted all retries"),
                    (terminated) -> Error.of(terminated.toString()),
                    (cancelled) -> Error.of("Retry was cancelled")
            );
        }
        @NonNull
        public BillingResult toBillingResult() {
            // Exhausted and Terminated both map to ERROR. An override produced by
            // onExhausted replaces the Exhausted result, and Cancelled maps to USER_CANCELED.
            return fold(
                    (aborted) -> aborted.error.toBillingResult(),
                    (exhausted) -> exhausted
                            .getBillingResultOverride()
                            .orElse(BillingResult.create(BillingClient.BillingResponseCode.ERROR, "Exhausted all retries")),
                    (terminated) -> BillingResult.create(BillingClient.BillingResponseCode.ERROR, terminated.toString()),
                    (cancelled) -> BillingResultHelper.USER_CANCELED
            );
        }
        //endregion

        //region Functional
        public <T> T fold(
                @NonNull Function<Aborted, T> mapAborted,
                @NonNull Function<Exhausted, T> mapExhausted,
                @NonNull Function<Terminated, T> mapTerminated,
                @NonNull Function<Cancelled, T> mapCancelled
        ) {
            // Dispatch by runtime type. Anything that is not Aborted, Exhausted or Terminated is
            // cast to Cancelled, so a new Failure subclass needs its own branch here or the cast
            // throws ClassCastException.
            if (this instanceof Aborted) {
                return mapAborted.apply((Aborted) this);
            } else if (this instanceof Exhausted) {
                return mapExhausted.apply((Exhausted) this);
            } else if (this instanceof Terminated) {
                return mapTerminated.apply((Terminated) this);
            } else {
                return mapCancelled.apply((Cancelled) this);
            }
        }
        //endregion
        //endregion
    }


    /**
     * An immutable retry step. tryAgain returns the next step, or empty once attempts are used up;
     * getDelayInSecs is the delay before that step runs.
     */
    abstract static class IRetryAttempt {
        /**
         * runImpl reads this only on the step returned from tryAgain, as the wait before that
         * step's attempt; the first step's delay is never read.
         */
        abstract float getDelayInSecs();

        /**
         * runImpl calls this once per TryAgain; an empty result ends the run as Exhausted.
         */
        @Nullable
        abstract Optional<IRetryAttempt> tryAgain();
        /**
         * Evaluated by runImpl only when tryAgain comes back empty; its BillingResult becomes the
         * Exhausted override.
         */
        @Nullable
        abstract Supplier<BillingResult> getOnExhausted();


        /**
         * Returns a copy with the supplier replaced; the attempt index and delay state carry over
         * unchanged.
         */
        @NonNull
        public abstract RetryPolicy withOnExhausted(@Nullable Supplier<BillingResult> onExhausted);
    }
    /**
     * it's just the retry policy being managed internally
     */
    public static abstract class RetryPolicy extends IRetryAttempt {
        //region Types
        public static final class Constant extends RetryPolicy {
            /**
             * Index of the current step; forConstant starts at 0, which is the first attempt.
             */
            private final int attemptIndex;
            private final int maxNumAttempts;
            private final float delayBetweenAttemptsInSecs;
            //region CTOR
            private Constant(int attemptIndex, int maxNumAttempts, float delayBetweenAttemptsInSecs, @Nullable Supplier<BillingResult> onExhausted) {
                super(onExhausted);
                this.attemptIndex = attemptIndex;
                this.maxNumAttempts = maxNumAttempts;
                this.delayBetweenAttemptsInSecs = delayBetweenAttemptsInSecs;
            }
            //endregion

            //region Functions
            //region Accessor
            @Override
            float getDelayInSecs() {
                return this.delayBetweenAttemptsInSecs;
            }
            //endregion

            //region Functional
            @Nullable
            @Override
            Optional<IRetryAttempt> tryAgain() {
                // With maxNumAttempts 3 the indices run 0, 1, 2, and then tryAgain is empty, so
                // the factory is called at most three times. With 0 or 1 there is no retry at all.
                // Each step keeps the same delay and the onExhausted supplier.
                final int attemptIndexNext = (this.attemptIndex + 1);
                return OptionalUtils.of(
                        attemptIndexNext < maxNumAttempts,
                        () -> new Constant(attemptIndexNext, maxNumAttempts, delayBetweenAttemptsInSecs, getOnExhausted())
                );
            }
            @NonNull
            @Override
            public RetryPolicy withOnExhausted(@Nullable Supplier<BillingResult> onExhausted) {
                return new Constant(attemptIndex, maxNumAttempts, delayBetweenAttemptsInSecs, onExhausted);
            }
            //endregion
            //region toString()
            @Override
            public String toString() {
                // Formats with the default locale, so the float may print with a comma as the
                // decimal separator.
                return String.format(
                        Locale.getDefault(),
                        "%s (attemptIndex=%d maxNumAttempts=%d delayBetweenAttemptsInSecs=%f)",
                        this.getClass().getSimpleName(),
                        this.attemptIndex,
                        this.maxNumAttempts,
                        this.delayBetweenAttemptsInSecs
                );
            }
            //endregion
            //endregion
        }
        public static final class Exponential extends RetryPolicy {
            /**
             * Delay before the first retry; each following retry doubles it.
             */
            private final float baseDelayInSecs;
            /**
             * Upper bound applied after the random extra is added; null means unbounded.
             */
            @Nullable
            private final Float maxDelayInSecs;

            @Nullable
            private final Float maxRandomExtraDelayInSecs;

            private final int maxNumAttempts;
            private final int attemptIndex;
            /**
             * Delay to wait before this step runs; 0 for the step built by forExponential.
             */
            private final float nextDelayInSecs;
            //region CTOR
            private Exponential(
                    float baseDelayInSecs,
                    @Nullable Float maxDelayInSecs,
                    @Nullable Float maxRandomExtraDelayInSecs,
                    int maxNumAttempts,
                    int attemptIndex,
                    float nextDelayInSecs,
                    @Nullable Supplier<BillingResult> onExhausted
            ) {
                super(onExhausted);
                this.baseDelayInSecs = baseDelayInSecs;
                this.maxDelayInSecs = maxDelayInSecs;
                this.maxRandomExtraDelayInSecs = maxRandomExtraDelayInSecs;
                this.maxNumAttempts = maxNumAttempts;
                this.attemptIndex = attemptIndex;
                this.nextDelayInSecs = nextDelayInSecs;
            }
            //endregion

            //region Functions
            //region Accessor
            @Override
            float getDelayInSecs() {
                return this.nextDelayInSecs;
            }
            //endregion

            //region Functional
            @Override
            Optional<IRetryAttempt> tryAgain() {
                // The delay grows from the current index, not the next one: base * 2^attemptIndex
                // plus any extra, then capped.
                final int attemptIndexNext = this.attemptIndex + 1;
                if (attemptIndexNext >= this.maxNumAttempts) {
                    //the attempts have been exhausted!
                    return Optional.empty();
                } else {
                    float randomAdjustedDelayInSecs = 0.0f;
                    // A random extra is added only when a positive maximum is set;
                    // MiscUtils.randomInclusive picks it.
                    if (null != this.maxRandomExtraDelayInSecs && this.maxRandomExtraDelayInSecs > 0.0f) {
                        randomAdjustedDelayInSecs = MiscUtils.randomInclusive(this.maxRandomExtraDelayInSecs);
                    }
                    // Without extra, base 0.5, cap 3 and 6 attempts give retry delays 0.5, 1 and
                    // 2, then 4 and 8 both capped to 3, and then empty at index 6.
                    double nextDelayInSecs = (this.baseDelayInSecs * Math.pow(2.0, this.attemptIndex) + randomAdjustedDelayInSecs);
                    if (null != this.maxDelayInSecs) {
                        // Math.min with the Float unboxes it; the double result is narrowed back
                        // to float when the next step is built.
                        nextDelayInSecs = Math.min(nextDelayInSecs, this.maxDelayInSecs);
                    }
                    return Optional.of(new Exponential(
                            this.baseDelayInSecs,
                            this.maxDelayInSecs,
                            this.maxRandomExtraDelayInSecs,
                            this.maxNumAttempts,
                            attemptIndexNext,
                            (float) nextDelayInSecs,
                            getOnExhausted()
                    ));
                }
            }
            @NonNull
            @Override
            public RetryPolicy withOnExhausted(@Nullable Supplier<BillingResult> onExhausted) {
                return new RetryPolicy.Exponential(
                        this.baseDelayInSecs,
                        this.maxDelayInSecs,
                        this.maxRandomExtraDelayInSecs,
                        this.maxNumAttempts,
                        this.attemptIndex,
                        this.nextDelayInSecs,
                        onExhausted
                );
            }
            //endregion
            //region toString()
            @Override
            public String toString() {
                return String.format(
                        Locale.getDefault(),
                        "%s (attemptIndex=%d nextDelayInSecs=%f maxNumAttempts=%d maxDelayInSecs=%s maxRandomExtraDelayInSecs=%s)",
                        this.getClass().getSimpleName(),
                        this.attemptIndex,
                        this.nextDelayInSecs,
                        this.maxNumAttempts,
                        this.maxDelayInSecs != null ? String.valueOf(this.maxDelayInSecs) : "<none>",
                        this.maxRandomExtraDelayInSecs != null ? String.valueOf(this.maxRandomExtraDelayInSecs) : "<none>"
                );
            }
            //endregion
            //endregion
        }
        //endregion
        //region Const
        private static final class DefaultRetryPolicyHolder {
            /**
             * Used when run gets no policy and when fromRetryPolicies finds no profile. Base 0.5
             * s, cap 3 s, extra up to 0.1 s and three attempts give at most two retries, with
             * delays near 0.5 s and 1.0 s plus the extra.
             */
            @NonNull
            public static final RetryPolicy INSTANCE = forExponential((0.5f), (3.0f), (0.1f), 3);
        }

        /**
         * Carried into every step built by tryAgain, so the last step still holds it when the
         * attempts run out.
         */
        @Nullable
        private final Supplier<BillingResult> onExhausted;
        //endregion

        //region Functions
        //region Builder
        @NonNull
        public static Constant forConstant(
                int maxNumAttempts,
                float delayBetweenAttemptsInSecs
        ) {
            // Starts at index 0 with no onExhausted supplier; add one through withOnExhausted.
            return new Constant(0, maxNumAttempts, delayBetweenAttemptsInSecs, null);
        }
        @NonNull
        public static Exponential forExponential(
                float baseDelayInSecs,
                @Nullable Float maxDelayInSecs,
                @Nullable Float maxRandomExtraDelayInSecs,
                int maxNumAttempts
        ) {
            // Index 0 and delay 0: the first attempt is not delayed.
            return new Exponential(
                    baseDelayInSecs,
                    maxDelayInSecs,
                    maxRandomExtraDelayInSecs,
                    maxNumAttempts,
                    0,
                    0.0f,
                    null
            );
        }
        @NonNull
        public static RetryPolicy fromProfile(@NonNull RetryProfile retryProfile) {
            // Milliseconds become seconds by dividing by 1000, e.g. 1500 ms becomes 1.5 s; null
            // maximums stay null. requireNonNull turns a null fold result into a
            // NullPointerException.
            return Objects.requireNonNull(retryProfile.fold(
                    (uniform) -> forConstant(uniform.getMaxNumAttempts(), uniform.getIntervalMillis() / 1000.0f),
                    (backoff) -> forExponential(
                            backoff.getBaseIntervalMillis() / 1000.0f,
                            Optional
                                    .ofNullable(backoff.getMaxIntervalMillis())
                                    .map((v) -> v / 1000.0f)
                                    .orElse(null),
                            Optional
                                    .ofNullable(backoff.getMaxRandomExtraDelayMillis())
                                    .map((v) -> v / 1000.0f)
                                    .orElse(null),
                            backoff.getMaxNumAttempts()
                    )
            ));
        }
        @NonNull
        public static RetryPolicy fromRetryPolicies(
                @Nullable RetryPolicies source,
                @NonNull Function<RetryPolicies, RetryProfile> choose,
                @Nullable Supplier<RetryProfile> defaultRetryProfile
        ) {
            // Order of choice: the profile picked by choose from source, then source's default
            // override, then the result of defaultRetryProfile, and finally the built-in default
            // policy. The result carries no onExhausted supplier.
            return OptionalUtils
                    .or(
                            Optional
                                    .ofNullable(source)
                                    .flatMap((policies) -> {
                                        RetryProfile chosen = choose.apply(policies);
                                        // if no specialized choice found, use the default override instead
                                        if (null == chosen) {
                                            chosen = policies.getDefaultRetryProfileOverride();
                                        }
                                        return Optional.ofNullable(chosen);
                                    }),
                            () -> Optional
                                    .ofNullable(defaultRetryProfile)
                                    .flatMap((rp) -> Optional.ofNullable(rp.get()))
                    )
                    .map(RetryPolicy::fromProfile)
                    .orElse(DefaultRetryPolicyHolder.INSTANCE)
                    ;
        }
        //endregion

        @Nullable
        @Override
        Supplier<BillingResult> getOnExhausted() {
            return this.onExhausted;
        }


        protected RetryPolicy(@Nullable Supplier<BillingResult> onExhausted) {
            this.onExhausted = onExhausted;
        }
        //endregion
    }
    //endregion

    //region Functions
    //region Functional
    @NonNull
    public static <T> CompletableFuture<Either<AsyncRetryScheduler.Failure, T>> run(
            @NonNull Supplier<CompletableFuture<Either<AsyncRetryScheduler.Action, T>>> completableFactory
    ) {
        // A null policy and canceller mean the default policy and the shared default Canceller.
        return run(null, null, completableFactory);
    }
    @NonNull
    public static <T> CompletableFuture<Either<AsyncRetryScheduler.Failure, T>> run(
            @Nullable Canceller canceller,
            @NonNull Supplier<CompletableFuture<Either<AsyncRetryScheduler.Action, T>>> completableFactory
    ) {
        return run(null, canceller, completableFactory);
    }
    @NonNull
    public static <T> CompletableFuture<Either<AsyncRetryScheduler.Failure, T>> run(
            @Nullable RetryPolicy retryPolicy,
            @NonNull Supplier<CompletableFuture<Either<AsyncRetryScheduler.Action, T>>> completableFactory
    ) {
        return run(retryPolicy, null, completableFactory);
    }
    @NonNull
    public static <T> CompletableFuture<Either<AsyncRetryScheduler.Failure, T>> run(
            @Nullable RetryPolicy retryPolicy,
            @Nullable Canceller canceller,
            @NonNull Supplier<CompletableFuture<Either<AsyncRetryScheduler.Action, T>>> completableFactory
    ) {
        // A null policy is resolved here; the canceller is resolved in runImpl.
        if (null == retryPolicy) {
            retryPolicy = RetryPolicy.DefaultRetryPolicyHolder.INSTANCE;
        }
        return runImpl(retryPolicy, canceller, completableFactory);
    }
    @NonNull
    static <T> CompletableFuture<Either<AsyncRetryScheduler.Failure, T>> runImpl(
            @NonNull IRetryAttempt retryAttempt,
            @Nullable Canceller canceller,
            @NonNull Supplier<CompletableFuture<Either<AsyncRetryScheduler.Action, T>>> completableFactory
    ) {
        // One result future for the whole run; retries complete it through the nested runImpl's
        // future, so callers see only the final outcome.
        final CompletableFuture<Either<AsyncRetryScheduler.Failure, T>> resultFuture = new CompletableFuture<>();
        if (null == canceller) {
            canceller = Canceller.DefaultInstanceHolder.INSTANCE;
        }
        // Checked before handing off, so an already cancelled run completes at once without
        // calling the factory.
        if (canceller.isCancelled()) {
            FutureUtils.completeAsLeft(resultFuture, AsyncRetryScheduler.Failure.Cancelled.InstanceHolder.INSTANCE);
        } else {
            final Canceller canceller_ = canceller;
            // Each attempt runs on CompletableFuture's default async executor, not on the caller's
            // thread or the scheduler thread.
            CompletableFuture.runAsync(() -> {
                // Checked again, because cancel may happen between the first check and this task
                // running, or during a retry delay.
                if (canceller_.isCancelled()) {
                    FutureUtils.completeAsLeft(resultFuture, Failure.Cancelled.InstanceHolder.INSTANCE);
                } else {
                    try {
                        // The left side holds an Action and the right side the value; a right
                        // value completes the run at once.
                        FutureUtils.ifCompleted(
                                completableFactory.get(),
                                (result) -> result.voidFold(
                                        (action) -> {
                                            if (action instanceof AsyncRetryScheduler.Action.TryAgain) {
                                                // A cancel seen here ends the run as Cancelled
                                                // without asking the policy for another step.
                                                if (canceller_.isCancelled()) {
                                                    FutureUtils.completeAsLeft(resultFuture, Failure.Cancelled.InstanceHolder.INSTANCE);
                                                } else {
                                                    // tryAgain on the current step decides: a next step
                                                    // is scheduled, and an empty result ends the run as
                                                    // Exhausted with the onExhausted result, if any.
                                                    OptionalUtils.voidFold(
                                                            retryAttempt.tryAgain(),
                                                            (nextAttempt) -> {
                                                                Logger.debug("[AsyncRetryScheduler] Re-scheduling [%s]", nextAttempt.toString());
                                                                // The delay becomes whole milliseconds by
                                                                // truncation, e.g. 0.5999 s becomes 599 ms. Whatever
                                                                // the nested runImpl produces completes this run's
                                                                // future.
                                                                scheduledExecutorService.schedule(
                                                                        () -> FutureUtils.ifCompleted(
                                                                                runImpl(nextAttempt, canceller_, completableFactory),
                                                                                resultFuture::complete
                                                                        ),
                                                                        (long)(nextAttempt.getDelayInSecs() * 1000.0f),
                                                                        TimeUnit.MILLISECONDS
                                                                );
                                                            },
                                                            () -> FutureUtils.completeAsLeft(
                                                                    resultFuture,
                                                                    Failure.Exhausted
                                                                            .getInstance()
                                                                            .withBillingResultOverride(Optional
                                                                                    .ofNullable(retryAttempt.getOnExhausted())
                                                                                    .map(Supplier::get)
                                                                                    .orElse(null)
                                                                            )
                                                            )
                                                    );
                                                }
                                            } else if (action instanceof AsyncRetryScheduler.Action.Terminate) {
                                                // Terminate ends the run without consulting the
                                                // policy, keeping its message if any.
                                                FutureUtils.completeAsLeft(resultFuture, AsyncRetryScheduler.Failure.Terminated.of((AsyncRetryScheduler.Action.Terminate) action));
                                            } else { // impossible
                                                // Reached only for an Action subclass other than
                                                // TryAgain and Terminate.
                                                FutureUtils.completeAsLeft(
                                                        resultFuture,
                                                        new AsyncRetryScheduler.Failure.Aborted(Error.of(
                                                                "Unsupported async retry scheduler action: '%s'",
                                                                action.getClass().getSimpleName()
                                                        ))
                                                );
                                            }
                                        },
                                        (value) -> FutureUtils.completeAsRight(resultFuture, value)
                                ),
                                (ex) -> FutureUtils.completeAsLeft(resultFuture, new AsyncRetryScheduler.Failure.Aborted(Error.of(ex, "Async retry scheduler attempt has completed exceptionally"))),
                                null // execute on the same thread
                        );
                    } catch (Throwable thr) {
                        // Catches whatever the factory or the handler setup throws synchronously,
                        // so the result future is still completed, as Aborted.
                        FutureUtils.completeAsLeft(resultFuture, new AsyncRetryScheduler.Failure.Aborted(Error.of(thr, "Async retry scheduler has caught an exception")));
                    }
                }
            });
        }
        // Returned right away; it completes later on another thread unless the run was already
        // cancelled.
        return resultFuture;
    }
    //endregion
    //endregion
}
