// Stand-in for the outside Login SDK, written from this library's calls; replaces its
// com.privonor.android.login.callback.StartPrivonorWidgetAuthCallback.
package com.privonor.android.login.callback;

/**
 * Outcome of opening the login widget. The login itself is reported later, through
 * {@link FinishPrivonorWidgetAuthCallback}.
 */
public interface StartPrivonorWidgetAuthCallback {
    void onAuthStarted();

    void onError(Throwable error, String errorMessage);
}
