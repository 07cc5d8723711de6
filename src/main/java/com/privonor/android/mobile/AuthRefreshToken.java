package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * A refresh token that can be traded for a new {@link AuthToken}.
 */
public final class AuthRefreshToken {
    @NonNull
    private final TokenValue value;

    /**
     * The token value; its toString() is the raw token.
     */
    @NonNull
    public TokenValue getValue() {
        return value;
    }

    static AuthRefreshToken of(@NonNull TokenValue value) {
        return new AuthRefreshToken(value);
    }

    private AuthRefreshToken(@NonNull TokenValue value) {
        this.value = value;
    }
}
