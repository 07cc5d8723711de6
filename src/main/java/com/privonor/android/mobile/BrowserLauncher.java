package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Opens a URL in a browser above a trampoline activity. A launcher runs one launch at a time; the
 * future gives the session of the opened page or why it could not open.
 */
public abstract class BrowserLauncher {
    BrowserLauncher() {
    }

    public abstract CompletableFuture<Either<Error, LaunchSession>> launch(Activity activity, Uri url);

    public abstract CompletableFuture<Either<Error, LaunchSession>> launch(Fragment fragment, Uri url);

    @NonNull
    public static BrowserLauncher forCustomTabs(@NonNull Context context,
                                                @NonNull CustomTabsBindingConfig bindingConfig,
                                                @NonNull CustomTabsLauncherConfig config,
                                                @NonNull ExecutorService executorService) {
        return CustomTabsLauncher.create(CustomTabsBinding.create(context, bindingConfig, executorService), config, executorService);
    }

    @NonNull
    public static BrowserLauncher forSystemBrowser(@NonNull SystemBrowserLauncherConfig config,
                                                   @NonNull ExecutorService executorService) {
        return SystemBrowserLauncher.create(config, executorService);
    }
}
