package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * The user's Privonor access token, sent as the Bearer token of authenticated requests.
 */
public final class AuthToken {
    @NonNull
    private final TokenValue value;

    /**
     * The token value; its toString() is the raw token.
     */
    @NonNull
    public TokenValue getValue() {
        return value;
    }

    static AuthToken of(@NonNull TokenValue value) {
        return new AuthToken(value);
    }

    private AuthToken(@NonNull TokenValue value) {
        this.value = value;
    }
}
