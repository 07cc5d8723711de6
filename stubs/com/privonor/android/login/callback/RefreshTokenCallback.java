// Stand-in for the outside Login SDK, written from this library's calls; replaces its
// com.privonor.android.login.callback.RefreshTokenCallback.
package com.privonor.android.login.callback;

/**
 * Outcome of {@link com.privonor.android.login.XLogin#refreshToken}. On success the new tokens are
 * read back from XLogin.
 */
public interface RefreshTokenCallback {
    void onSuccess();

    void onError(Throwable error, String errorMessage);
}
