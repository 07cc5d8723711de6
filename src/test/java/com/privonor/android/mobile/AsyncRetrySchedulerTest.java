/*
 * Tests AsyncRetryScheduler.run by feeding it attempts that answer at once with a value or an
 * action. Each test counts calls and checks the resulting Failure kind, its BillingResult and how
 * many attempts ran. The cases cover retry until success, exhaustion with and without an
 * onExhausted override, and termination. They also cover cancellation during and before a run,
 * failed or throwing attempts, and the delays of an exponential profile.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncRetrySchedulerTest {
    /**
     * JUnit makes a new test object per test method, so this count starts at 0 in each test.
     */
    private final AtomicInteger calls = new AtomicInteger();

    private static PositiveInteger positive(int value) {
        // getRightOrThrow throws if create rejects the value, which would fail the test during
        // setup.
        return PositiveInteger.create(value).getRightOrThrow();
    }

    private static AsyncRetryScheduler.RetryPolicy uniform(int attempts) {
        return AsyncRetryScheduler.RetryPolicy.fromProfile(RetryProfile.uniform(positive(attempts), positive(10)));
    }

    /** Runs with attempts answered by onAttempt (given the 1-based attempt number). */
    private <T> Either<AsyncRetryScheduler.Failure, T> run(
            AsyncRetryScheduler.RetryPolicy policy,
            AsyncRetryScheduler.Canceller canceller,
            IntFunction<Either<AsyncRetryScheduler.Action, T>> onAttempt) throws Exception {
        // Each attempt returns an already completed future. The 5-second timeout fails the test,
        // instead of hanging it, if the run never completes.
        return AsyncRetryScheduler.<T>run(policy, canceller,
                () -> CompletableFuture.completedFuture(onAttempt.apply(calls.incrementAndGet())))
                .get(5, TimeUnit.SECONDS);
    }

    private static <T> Either<AsyncRetryScheduler.Action, T> tryAgain() {
        return Either.left(AsyncRetryScheduler.Action.forTryAgain());
    }

    @Test
    public void retriesUntilAnAttemptYieldsAValue() throws Exception {
        final Either<AsyncRetryScheduler.Failure, String> result =
                run(uniform(5), null, n -> (n < 3) ? tryAgain() : Either.right("ok"));
        assertEquals("ok", result.getRight());
        assertEquals(3, calls.get());
    }

    @Test
    public void givesUpAfterTheProfilesAttempts() throws Exception {
        // Every attempt asks to try again, so all three allowed attempts run and the run ends
        // Exhausted with the default result's response code 6.
        final Either<AsyncRetryScheduler.Failure, String> result = run(uniform(3), null, n -> tryAgain());
        assertTrue(result.getLeft() instanceof AsyncRetryScheduler.Failure.Exhausted);
        assertEquals(6, result.getLeft().toBillingResult().getResponseCode());
        assertEquals(3, calls.get());
    }

    @Test
    public void exhaustionUsesTheOnExhaustedResult() throws Exception {
        final BillingResult override = BillingResult.create(3, "unavailable");
        // withOnExhausted supplies the BillingResult for exhaustion; assertSame shows that object
        // is returned as given, not rebuilt.
        final Either<AsyncRetryScheduler.Failure, String> result =
                run(uniform(2).withOnExhausted(() -> override), null, n -> tryAgain());
        assertSame(override, result.getLeft().toBillingResult());
    }

    @Test
    public void terminateStopsAtOnceWithItsMessage() throws Exception {
        // Terminate ends the run after the first attempt even though five are allowed, and its
        // message becomes the result's debug message.
        final Either<AsyncRetryScheduler.Failure, String> result =
                run(uniform(5), null, n -> Either.left(AsyncRetryScheduler.Action.forTerminate("stop")));
        assertEquals(Optional.of("stop"), ((AsyncRetryScheduler.Failure.Terminated) result.getLeft()).getMessage());
        assertEquals("stop", result.getLeft().toBillingResult().getDebugMessage());
        assertEquals(1, calls.get());
    }

    @Test
    public void cancellingDuringAnAttemptPreventsTheRetry() throws Exception {
        final AsyncRetryScheduler.Canceller canceller = new AsyncRetryScheduler.Canceller();
        // The attempt cancels and then asks to try again, yet no second attempt is made, so the
        // cancellation is seen before the retry.
        final Either<AsyncRetryScheduler.Failure, String> result = run(uniform(5), canceller, n -> {
            canceller.cancel();
            return tryAgain();
        });
        assertTrue(result.getLeft() instanceof AsyncRetryScheduler.Failure.Cancelled);
        assertSame(BillingResultHelper.USER_CANCELED, result.getLeft().toBillingResult());
        assertEquals(1, calls.get());
    }

    @Test
    public void alreadyCancelledRunCompletesWithoutAnyAttempt() {
        final AsyncRetryScheduler.Canceller canceller = new AsyncRetryScheduler.Canceller();
        canceller.cancel();
        // This overload takes no policy. Because the canceller is already cancelled, the future is
        // done on return and the supplier never runs.
        final CompletableFuture<Either<AsyncRetryScheduler.Failure, String>> future =
                AsyncRetryScheduler.run(canceller, () -> {
                    calls.incrementAndGet();
                    return CompletableFuture.completedFuture(Either.right("x"));
                });
        assertTrue(future.isDone());
        assertTrue(future.join().getLeft() instanceof AsyncRetryScheduler.Failure.Cancelled);
        assertEquals(0, calls.get());
    }

    @Test
    public void failingAttemptAbortsTheRun() throws Exception {
        // A failed future and an exception thrown by the supplier both end in an Aborted result
        // rather than a failed returned future, which get would report as ExecutionException.
        final CompletableFuture<Either<AsyncRetryScheduler.Failure, String>> failed = AsyncRetryScheduler.run(
                uniform(5), () -> CompletableFuture.failedFuture(new IllegalStateException("boom")));
        assertTrue(failed.get(5, TimeUnit.SECONDS).getLeft() instanceof AsyncRetryScheduler.Failure.Aborted);

        final CompletableFuture<Either<AsyncRetryScheduler.Failure, String>> thrown = AsyncRetryScheduler.run(
                uniform(5), () -> {
                    throw new IllegalStateException("boom");
                });
        assertTrue(thrown.get(5, TimeUnit.SECONDS).getLeft() instanceof AsyncRetryScheduler.Failure.Aborted);
    }

    @Test
    public void exponentialProfileDoublesDelayUpToItsCap() {
        AsyncRetryScheduler.IRetryAttempt attempt = AsyncRetryScheduler.RetryPolicy.fromProfile(
                RetryProfile.exponentialBackout(positive(4), positive(100), positive(300)));
        // Delays start at 100 ms and double: 0.1 s, then 0.2 s, then 0.4 s capped to 0.3 s.
        final float[] expectedDelays = {0.1f, 0.2f, 0.3f};
        for (float expected : expectedDelays) {
            attempt = attempt.tryAgain().get();
            assertEquals(expected, attempt.getDelayInSecs(), 1e-6f);
        }
        // Four attempts allow three retries, so a fourth tryAgain returns empty.
        assertFalse(attempt.tryAgain().isPresent());
    }
}
