/*
 * Immutable result that is built only through the package-private create methods. The one-argument
 * form stores a null refresh token, which getRefreshToken turns into an empty Optional.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Optional;

/**
 * The result of a login: the access token and, when the login server issued one, a refresh token.
 */
public final class LoginInfo {
    @NonNull
    private final AuthToken token;
    @Nullable
    private final AuthRefreshToken refreshToken;

    @NonNull
    public AuthToken getToken() {
        return token;
    }

    /**
     * Wraps the nullable field on each call; empty whenever create was given no refresh token or
     * null.
     */
    public Optional<AuthRefreshToken> getRefreshToken() {
        return Optional.ofNullable(refreshToken);
    }

    static LoginInfo create(@NonNull AuthToken token) {
        return create(token, null);
    }

    static LoginInfo create(@NonNull AuthToken token, @Nullable AuthRefreshToken refreshToken) {
        return new LoginInfo(token, refreshToken);
    }

    private LoginInfo(@NonNull AuthToken token, @Nullable AuthRefreshToken refreshToken) {
        this.token = token;
        this.refreshToken = refreshToken;
    }
}
