/*
 * Picks an authenticator from the concrete type of the configured authentication and hands it to
 * AuthenticatorWithToken.authenticate, which obtains the first token and refreshes it if it has
 * expired. OAuth2 reads the token held by the Login SDK. Device authentication asks the login
 * server for a token and offers no refresh token. Any other type, null included, completes at once
 * as a FEATURE_NOT_SUPPORTED Left.
 */
package com.privonor.android.mobile;

import android.content.Context;

import java.util.Optional;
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

            // Logs the login UUID and the integer client id of the OAuth2 configuration.
            Logger.debug("Authenticating via OAuth2 (login_uuid=%s client_id=%d)",
                    oAuth2.getLoginUuid(), oAuth2.getOAuth2ClientId().toInteger());

            // The OAuth2 authenticator reads the token the Login SDK holds, so the user must
            // already have signed in.
            return AuthenticatorWithToken.authenticate(
                    new AuthenticatorPrivonorWithOAuth2(jwtCache, oAuth2.getLoginUuid(), oAuth2.getOAuth2ClientId()),
                    context,
                    threadPool
            );
        }

        if (auth instanceof Config.Integration.Privonor.Authentication.ForDevice)
        {
            final var device = (Config.Integration.Privonor.Authentication.ForDevice) auth;

            // Logs the login UUID of the device configuration.
            Logger.debug("Authenticating as the device (login_uuid=%s)", device.getLoginUuid());

            // The token comes from the login server's device endpoint. It has no refresh token, so
            // once it expires a new one is requested.
            return AuthenticatorWithToken.authenticate(
                    new IAuthenticator(jwtCache)
                    {
                        @Override
                        public CompletableFuture<Either<BillingResult, AuthToken>> acquireAuthToken(Context context, ThreadPool threadPool)
                        {
                            // Requests the JWT on the pool's executor and maps a server Error to a
                            // BillingResult and a JWT to an AuthToken, on that same executor.
                            return FutureUtils.mapBoth(
                                    Server.requestJWTAsync(device.getIdentity(), device.getLoginUuid(), device.isWithLogout(),
                                            device.getPayload(), threadPool.getExecutorService()),
                                    Error::toBillingResult,
                                    JWT::toAuthToken,
                                    threadPool.getExecutorService()
                            );
                        }

                        @Override
                        public Optional<AuthRefreshToken> allowsAuthTokenRefresh(AuthToken authToken)
                        {
                            // No refresh token, so an expired device token is requested again on
                            // reauthentication, while on first authentication it ends as a Left.
                            return Optional.empty();
                        }

                        @Override
                        public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(
                                AuthRefreshToken authRefreshToken, Context appContext, ThreadPool threadPool
                        )
                        {
                            // Answers with a Left carrying the default code of toBillingResult.
                            return FutureUtils.completedAsLeft(Error.of("A device token cannot be refreshed").toBillingResult());
                        }
                    },
                    context,
                    threadPool
            );
        }

        // Reached for any other type; a null auth is reported as "none", otherwise by the class's
        // simple name.
        return FutureUtils.completedAsLeft(
                Error.of("Unsupported authentication (%s)", auth != null ? auth.getClass().getSimpleName() : "none")
                        .toBillingResult(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
        );
    }

    /**
     * Static methods only, so it is never instantiated.
     */
    private AuthenticatorFactory()
    {
    }
}
