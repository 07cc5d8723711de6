package com.privonor.android.mobile;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

/**
 * An authenticator together with the token it produced.
 */
final class AuthenticatorWithToken
{
    public final AuthToken authToken;
    private final IAuthenticator authenticator;

    /**
     * First authentication: obtains a token and, when it has expired, refreshes it. The result is
     * always a {@link AuthPayload.WithNewToken}. An expired token that cannot be refreshed is a
     * Left.
     */
    static CompletableFuture<Either<BillingResult, AuthPayload>> authenticate(
            IAuthenticator authenticator, Context context, ThreadPool threadPool
    )
    {
        return FutureUtils.flatMapRight(
                authenticator.acquireAuthToken(context, threadPool),
                authToken -> FutureUtils.mapRight(
                        refreshIfExpired(authenticator, authToken, context, threadPool),
                        validToken -> new AuthPayload.WithNewToken(new AuthenticatorWithToken(authenticator, validToken)),
                        threadPool.getExecutorService()
                ),
                threadPool.getExecutorService()
        );
    }

    /**
     * Keeps the current token while it is valid (a plain {@link AuthPayload}). An expired token is
     * refreshed when possible; otherwise the token is obtained again from the authenticator's
     * source, which holds a new one after the user logged in again. Both give a
     * {@link AuthPayload.WithNewToken}.
     */
    CompletableFuture<Either<BillingResult, AuthPayload>> reauthenticate(Context context, ThreadPool threadPool)
    {
        if (!authenticator.hasAuthTokenExpired(authToken))
        {
            return FutureUtils.completedAsRight(new AuthPayload(this));
        }

        return OptionalUtils.fold(
                authenticator.allowsAuthTokenRefresh(authToken),
                refreshToken -> FutureUtils.mapRight(
                        authenticator.refreshAuthToken(refreshToken, context, threadPool),
                        newToken -> new AuthPayload.WithNewToken(new AuthenticatorWithToken(authenticator, newToken)),
                        threadPool.getExecutorService()
                ),
                () -> {
                    Logger.debug("Authentication token expired and cannot be refreshed, authenticating again.");
                    return authenticate(authenticator, context, threadPool);
                }
        );
    }

    private static CompletableFuture<Either<BillingResult, AuthToken>> refreshIfExpired(
            IAuthenticator authenticator, AuthToken authToken, Context context, ThreadPool threadPool
    )
    {
        if (!authenticator.hasAuthTokenExpired(authToken))
        {
            return FutureUtils.completedAsRight(authToken);
        }

        return OptionalUtils.fold(
                authenticator.allowsAuthTokenRefresh(authToken),
                refreshToken -> authenticator.refreshAuthToken(refreshToken, context, threadPool),
                () -> FutureUtils.completedAsLeft(
                        Error.of("The authentication token has expired and cannot be refreshed, the user must log in again.").toBillingResult()
                )
        );
    }

    private AuthenticatorWithToken(IAuthenticator authenticator, AuthToken authToken)
    {
        this.authenticator = authenticator;
        this.authToken = authToken;
    }
}
