package com.privonor.android.mobile;

import android.content.Context;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Obtains the user's authentication token and keeps it usable: expiry checks and, where the
 * implementation supports it, token refresh.
 */
abstract class IAuthenticator
{
    private final JWTCache jwtCache;

    protected IAuthenticator(JWTCache jwtCache)
    {
        this.jwtCache = jwtCache;
    }

    // Abstract API :

    /**
     * Obtains the current authentication token from the implementation's source. The token may
     * have expired; callers check it with hasAuthTokenExpired.
     */
    public abstract CompletableFuture<Either<BillingResult, AuthToken>> acquireAuthToken(
            Context context, ThreadPool threadPool
    );

    /**
     * Empty when the expired token cannot be refreshed and a new login is needed.
     */
    public abstract Optional<AuthRefreshToken> allowsAuthTokenRefresh(AuthToken authToken);

    public abstract CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(
            AuthRefreshToken authRefreshToken, Context appContext, ThreadPool threadPool
    );

    // Public API :

    public JWTCache getJWTCache()
    {
        return jwtCache;
    }

    /**
     * A token with no known expiry counts as not expired.
     */
    public boolean hasAuthTokenExpired(AuthToken token)
    {
        return token.getValue().isExpired(jwtCache);
    }
}
