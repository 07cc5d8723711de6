package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.concurrent.CompletableFuture;

/**
 * One launched browser page. The opened future completes when the browser reports the page shown,
 * the closed future when the user returns or close() is called. close() ends the session and can
 * be called more than once.
 */
public final class LaunchSession {
    private final CompletableFuture<Unit> openedFuture;
    private final CompletableFuture<Unit> closedFuture;
    private final Runnable closer;

    private LaunchSession(CompletableFuture<Unit> openedFuture, CompletableFuture<Unit> closedFuture, Runnable closer) {
        this.openedFuture = openedFuture;
        this.closedFuture = closedFuture;
        this.closer = closer;
    }

    @NonNull
    static LaunchSession of(@NonNull CompletableFuture<Unit> openedFuture,
                            @NonNull CompletableFuture<Unit> closedFuture,
                            @NonNull Runnable closer) {
        return new LaunchSession(openedFuture, closedFuture, closer);
    }

    @NonNull
    public CompletableFuture<Unit> getOpenedFuture() {
        return openedFuture;
    }

    @NonNull
    public CompletableFuture<Unit> getClosedFuture() {
        return closedFuture;
    }

    public void close() {
        closer.run();
    }
}
