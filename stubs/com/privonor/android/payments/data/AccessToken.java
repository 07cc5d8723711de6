// Stand-in for the outside Payments SDK, written from this library's calls; replaces its
// com.privonor.android.payments.data.AccessToken.
package com.privonor.android.payments.data;

import androidx.annotation.NonNull;

/**
 * The payment token a payment page is opened with.
 */
public final class AccessToken {
    private final String token;

    public AccessToken(@NonNull String token) {
        this.token = token;
    }

    @NonNull
    public String getToken() {
        return token;
    }
}
