package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The background executor of one client. It grows as needed, so work that waits on other work in
 * the same pool cannot starve it. The client shuts it down in endConnection.
 */
final class ThreadPool {
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    @NonNull
    public ExecutorService getExecutorService() {
        return executorService;
    }
}
