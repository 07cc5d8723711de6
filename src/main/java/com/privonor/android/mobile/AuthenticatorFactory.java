package com.privonor.android.mobile;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

/**
 * Builds the authenticator that matches the configured authentication and runs the first
 * authentication with it.
 */
final class AuthenticatorFactory
{
    /**
     * Completes with a {@link AuthPayload.WithNewToken} on success. An authentication kind without
     * an authenticator completes as a FEATURE_NOT_SUPPORTED Left.
     */
    static CompletableFuture<Either<BillingResult, AuthPayload>> authenticate(
            IAuthentication auth, Context context, ThreadPool threadPool, JWTCache jwtCache
    )
    {
        if (auth instanceof Config.Integration.Privonor.Authentication.ForOAuth2)
        {
            final var oAuth2 = (Config.Integration.Privonor.Authentication.ForOAuth2) auth;

            Logger.debug("Authenticating via OAuth2 (login_uuid=%s client_id=%d)",
                    oAuth2.getLoginUuid(), oAuth2.getOAuth2ClientId().toInteger());

            return AuthenticatorWithToken.authenticate(
                    new AuthenticatorPrivonorWithOAuth2(jwtCache, oAuth2.getLoginUuid(), oAuth2.getOAuth2ClientId()),
                    context,
                    threadPool
            );
        }

        return FutureUtils.completedAsLeft(
                Error.of("Unsupported authentication (%s)", auth != null ? auth.getClass().getSimpleName() : "none")
                        .toBillingResult(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
        );
    }

    private AuthenticatorFactory()
    {
    }
}
