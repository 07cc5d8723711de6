package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * A JWT issued by the login server. Its claims are decoded on demand through {@link DecodedJWT}.
 */
final class JWT {
    @NonNull
    private final TokenValue value;

    /**
     * Left for a null or empty string.
     */
    static Either<Error, JWT> parse(String token) {
        return TokenValue.of(token)
                .mapLeft(e -> e.withPrefix("Invalid JWT: "))
                .mapRight(JWT::new);
    }

    AuthToken toAuthToken() {
        return AuthToken.of(value);
    }

    private JWT(@NonNull TokenValue value) {
        this.value = value;
    }
}
