// Stand-in for the outside Login SDK, written from this library's calls; replaces its
// com.privonor.android.login.callback.FinishPrivonorWidgetAuthCallback.
package com.privonor.android.login.callback;

/**
 * Outcome of the login widget. On success the new tokens are read back from XLogin.
 */
public interface FinishPrivonorWidgetAuthCallback {
    void onAuthSuccess();

    void onAuthCancelled();

    void onAuthError(Throwable error, String errorMessage);
}
