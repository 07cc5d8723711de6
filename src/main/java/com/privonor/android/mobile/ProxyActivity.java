/*
 * Lets callers run a flow through a separate, short-lived activity. open queues a request, and a
 * process-wide RequestManager launches one ProxyActivity at a time, carrying the request id in an
 * intent extra. The new instance claims that id and tells the listener it opened. Later it reports
 * one close, either with an activity result or with null when it resumes after a pause or is
 * destroyed. Request state moves from Launched to Activated to none, and a launch that no instance
 * claims within five seconds is failed so the queue keeps moving. At most four requests may be
 * outstanding, each holding a slot until it fails to open or closes.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class ProxyActivity extends AppCompatActivity {

    /**
     * Opened receives either an error, meaning the request never ran, or the live instance; Closed
     * follows only an instance that claimed a request and carries the activity result, or null.
     */
    public interface IListener {
        void onProxyActivityOpened(@NonNull Either<Error, Activity> result);
        void onProxyActivityClosed(@Nullable Result result);
    }

    public static final class Result {
        public int getRequestCode() {
            return requestCode;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public Intent getData() {
            return data;
        }

        // MARK: - Utility

        private final int requestCode;
        private final int code;
        @Nullable private final Intent data;

        Result(final int requestCode, final int code, @Nullable final Intent data) {
            this.requestCode = requestCode;
            this.code = code;
            this.data = data;
        }
    }

    /**
     * The listener may be null; the request still holds a slot until it fails or closes.
     */
    public static void open(@NonNull final Activity context, @Nullable final IListener listener) {
        RequestManager.getInstance().enqueueRequest(context, listener);
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Touches outside the window don't finish the instance, so only the paths below end the
        // flow.
        setFinishOnTouchOutside(false);

        // A recreated instance has no request to serve
        if (savedInstanceState != null) {
            finish();
            return;
        }

        // Succeeds only when the manager's Launched request has this intent's id; the claim moves
        // it to Activated, which stops the launch timeout from reclaiming it.
        final RequestManager.Request request = RequestManager.getInstance().claimLaunchedRequest(getIntent());

        // No launched request is waiting for this instance
        if (request == null) {
            finish();
            return;
        }

        mWasAlreadyPaused = false;
        mWasAlreadyClosed = false;
        mActiveRequest = request;

        try {
            // If the listener throws, the instance finishes, and onDestroy still reports a null
            // close and releases the request.
            request.listener.onProxyActivityOpened(Either.right(this));
        } catch (final Throwable throwable) {
            Logger.error(throwable, "[ProxyActivity] The listener threw on being told the instance opened");
            finish();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        Logger.error("[ProxyActivity] A request was redelivered into a live instance instead of creating one");
        // This instance can't serve the redelivered intent, so a still-Launched request with that
        // id is failed and the queue advances; the request this instance holds is untouched.
        RequestManager.getInstance().discardLaunchedRequest(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set on the first pause, so the resume that follows the proxied flow closes it while the
        // first resume after onCreate does not.
        mWasAlreadyPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back after a pause means the proxied flow is over
        if (mWasAlreadyPaused && (mActiveRequest != null)) {
            handleFinish(null);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        // The close is reported before super runs; a later resume finds the close already
        // delivered and does nothing.
        handleFinish(new Result(requestCode, resultCode, data));
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The request is released even if the close notification fails
        if (mActiveRequest != null) {
            try {
                notifyClosed(null);
            } finally {
                RequestManager.getInstance().releaseActiveRequest(mActiveRequest);
                mActiveRequest = null;
            }
        }
    }

    // MARK: - Utility

    private static final class RequestManager {

        /**
         * Covers queued, launching and active requests together, since a slot is taken at enqueue
         * and returned only on failure or close.
         */
        private static final int MAX_OUTSTANDING_REQUESTS = 4;
        /**
         * How long a Launched request may wait for an instance to claim it.
         */
        private static final long LAUNCH_RECLAIM_TIMEOUT_MS = 5000L;

        /**
         * The holder class builds the manager on first getInstance, once, through Java class
         * initialisation.
         */
        private static final class InstanceHolder {
            public static final RequestManager instance = new RequestManager();
        }

        @NonNull
        public static RequestManager getInstance() {
            return InstanceHolder.instance;
        }

        public void enqueueRequest(@NonNull final Activity context, @Nullable final IListener listener) {
            // A value of zero or below means no slot is free; the failure is posted to the main
            // thread rather than delivered inside this call.
            final int occupiedSlot = slotAllocator.alloc();
            if (occupiedSlot <= 0) {
                MainThreadScheduler.schedule(() -> notifyFailedToOpen(
                    listener,
                    Error.of(
                        "Cannot hold another proxy activity request, as many are outstanding as can be held (max_count=%d)",
                        MAX_OUTSTANDING_REQUESTS
                    )
                ));
                return;
            }

            final int uniqueRequestId = nextRequestId;
            // Ids wrap from Integer.MAX_VALUE back to 1 and skip 0, the value readRequestId
            // returns when the extra is absent, so an intent without an id matches no request.
            nextRequestId = (uniqueRequestId == Integer.MAX_VALUE) ? 1 : (uniqueRequestId + 1);

            // The wrapper frees the slot on a failed open or on close, before the caller's
            // listener hears of it.
            queuedRequests.add(new Request(
                uniqueRequestId,
                occupiedSlot,
                context,
                new IListener() {
                    @Override
                    public void onProxyActivityOpened(@NonNull final Either<Error, Activity> result) {
                        result.ifLeft(error -> slotAllocator.free(occupiedSlot));

                        if (listener != null) {
                            listener.onProxyActivityOpened(result);
                        }
                    }

                    @Override
                    public void onProxyActivityClosed(@Nullable final Result result) {
                        slotAllocator.free(occupiedSlot);

                        if (listener != null) {
                            listener.onProxyActivityClosed(result);
                        }
                    }
                }
            ));

            // Launching is posted, so when this returns the request is only queued.
            MainThreadScheduler.schedule(this::launchNextRequest);
        }

        @Nullable
        public Request claimLaunchedRequest(@NonNull final Intent intent) {
            final RequestState.Launched launchedRequest = launchedRequestFor(readRequestId(intent));
            if (launchedRequest == null) {
                return null;
            }

            // Only one request is Launched or Activated at a time; while requestState holds it,
            // launchNextRequest starts nothing.
            requestState = launchedRequest.toActivated();
            return requestState.request;
        }

        public void discardLaunchedRequest(@NonNull final Intent intent) {
            final RequestState.Launched launchedRequest = launchedRequestFor(readRequestId(intent));
            if (launchedRequest != null) {
                abandonLaunchedRequest(
                    launchedRequest.request,
                    Error.of(
                        "The proxy activity request was redelivered into a live instance that will never serve it (id=%d)",
                        launchedRequest.request.id
                    )
                );
            }
        }

        public void releaseActiveRequest(@NonNull final Request request) {
            // Only the Activated request can be released; any other release is logged and changes
            // nothing.
            if ((requestState instanceof RequestState.Activated) && (requestState.request == request)) {
                requestState = null;
                // Clearing the state first lets the loop start the next queued request.
                launchNextRequest();
            } else {
                Logger.warn(
                    "[ProxyActivity] Ignored a slot release from an instance that does not hold it (id=%d)",
                    request.id
                );
            }
        }

        // MARK: - Utility

        @Nullable private RequestState requestState;
        private int nextRequestId;
        @NonNull private final FreeIdList slotAllocator;
        @NonNull private final ArrayList<Request> queuedRequests;

        /**
         * Launched means startActivity was called and no instance has claimed the request yet;
         * Activated means an instance claimed it, and an Activated is made only by toActivated.
         */
        private abstract static class RequestState {
            @NonNull public final Request request;

            public static final class Launched extends RequestState {
                @NonNull
                public RequestState.Activated toActivated() {
                    return new Activated(this);
                }

                // MARK: - Utility

                private Launched(@NonNull final Request request) {
                    super(request);
                }
            }

            public static final class Activated extends RequestState {

                // MARK: - Utility

                private Activated(@NonNull final Launched launchedRequest) {
                    super(launchedRequest.request);
                }
            }

            // MARK: - Utility

            RequestState(@NonNull final Request request) {
                this.request = request;
            }
        }

        private static final class Request {
            public final int id;
            public final int slot;
            /**
             * Held weakly so a queued request doesn't keep the calling activity alive;
             * launchNextRequest fails the request if it is gone.
             */
            @NonNull public final WeakReference<Activity> activityRef;
            @Nullable public final IListener listener;

            // MARK: - Utility

            public Request(final int id, final int slot, @NonNull final Activity context, @Nullable final IListener listener) {
                this.id = id;
                this.slot = slot;
                this.activityRef = new WeakReference<>(context);
                this.listener = listener;
            }
        }

        private RequestManager() {
            slotAllocator = new FreeIdList(MAX_OUTSTANDING_REQUESTS);
            queuedRequests = new ArrayList<>();
            requestState = null;
            nextRequestId = 1;
        }

        private void launchNextRequest() {
            // Loops so dropped or failed requests don't stall the queue, stopping once a launch is
            // in flight or the queue is empty.
            while ((requestState == null) && !queuedRequests.isEmpty()) {
                final Request request = queuedRequests.remove(0);
                final Activity context = request.activityRef.get();

                if ((context == null) || context.isFinishing() || context.isDestroyed()) {
                    Logger.warn(
                        "[ProxyActivity] Dropped a queued request, the activity it was made from is either gone or being destroyed (id=%d)",
                        request.id
                    );
                    // The wrapped listener receives a Left, which frees this request's slot.
                    notifyFailedToOpen(
                        request.listener,
                        Error.of(
                            "The activity the proxy activity was requested from is gone or being destroyed (id=%d)",
                            request.id
                        )
                    );
                    continue;
                }

                final Intent intent = new Intent(context, ProxyActivity.class);
                intent.putExtra(INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID, request.id);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                // Set before startActivity, so a claim arriving for this id finds it Launched.
                requestState = new RequestState.Launched(request);

                try {
                    context.startActivity(intent);

                    // Reclaims the request if no instance claims it in time
                    MainThreadScheduler.scheduleDelayed(() -> reclaimUnlaunchedRequest(request), LAUNCH_RECLAIM_TIMEOUT_MS);
                } catch (final Exception exception) {
                    Logger.errorD(
                        exception,
                        "[ProxyActivity] Failed to start the proxy activity (id=%d activity=%s)",
                        request.id, context.getClass().getName()
                    );
                    // Clearing the state lets the loop try the next queued request.
                    requestState = null;
                    notifyFailedToOpen(
                        request.listener,
                        Error.of(
                            exception,
                            "The platform refused to start the proxy activity (id=%d activity=%s)",
                            request.id, context.getClass().getName()
                        )
                    );
                }
            }
        }

        private void reclaimUnlaunchedRequest(@NonNull final Request request) {
            // Acts only if this same request is still Launched, so one already claimed, abandoned
            // or followed by another launch is left alone.
            if ((requestState instanceof RequestState.Launched) && (requestState.request == request)) {
                Logger.warn(
                    "[ProxyActivity] Reclaiming the slot of a launch no instance ever claimed (id=%d)",
                    request.id
                );
                abandonLaunchedRequest(
                    request,
                    Error.of(
                        "The proxy activity start produced no instance to serve the request (id=%d timeout_ms=%d)",
                        request.id, LAUNCH_RECLAIM_TIMEOUT_MS
                    )
                );
            }
        }

        private void abandonLaunchedRequest(@NonNull final Request request, @NonNull final Error error) {
            // The state is cleared before the listener hears of the failure, and the queue
            // advances after.
            requestState = null;
            notifyFailedToOpen(request.listener, error);
            launchNextRequest();
        }

        @Nullable
        private RequestState.Launched launchedRequestFor(final int requestId) {
            // Yields null for an Activated request, no state, a different id, or id 0 from a
            // missing extra.
            return (requestState instanceof RequestState.Launched) && (requestState.request.id == requestId)
                ? (RequestState.Launched)requestState
                : null;
        }

        private static int readRequestId(@NonNull final Intent intent) {
            return intent.getIntExtra(INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID, 0);
        }

        /**
         * Listener exceptions are logged and swallowed, so a failing listener can't break the
         * launch loop.
         */
        private static void notifyFailedToOpen(@Nullable final IListener listener, @NonNull final Error error) {
            if (listener != null) {
                try {
                    listener.onProxyActivityOpened(Either.left(error));
                } catch (final Exception exception) {
                    Logger.errorD(
                        exception,
                        "[ProxyActivity] A listener threw while handling a request that will not open (error=%s)",
                        error
                    );
                }
            }
        }

        private static final String INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID = String.format("%08X", -1551945679);

    }

    /**
     * Set only once this instance claims a request; it stays null for instances that finish at
     * once, so onResume and onDestroy then do nothing.
     */
    @Nullable private RequestManager.Request mActiveRequest = null;
    private boolean mWasAlreadyPaused = false;
    /**
     * Makes the listener hear of a close once, whichever of result, resume or destroy comes first.
     */
    private boolean mWasAlreadyClosed = false;

    private boolean notifyClosed(@Nullable final Result result) {
        // The close notification is delivered at most once
        final boolean wasAlreadyClosed = mWasAlreadyClosed;
        if (!wasAlreadyClosed) {
            mWasAlreadyClosed = true;
            try {
                mActiveRequest.listener.onProxyActivityClosed(result);
            } catch (final Throwable throwable) {
                Logger.error(throwable, "[ProxyActivity] The listener threw on being told the instance closed");
            }
        }
        // True only for the call that delivered the close, which handleFinish uses to call finish
        // once.
        return !wasAlreadyClosed;
    }

    private void handleFinish(@Nullable final Result result) {
        if (notifyClosed(result)) {
            finish();
        }
    }

}
