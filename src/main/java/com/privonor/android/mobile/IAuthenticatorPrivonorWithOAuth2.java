/*
 * Decides whether an authentication token has expired and remembers how that expiry should be
 * resolved, as one of four scenarios: OAuth2 refresh, social claims decay, social token refresh,
 * or relogin. hasAuthTokenExpired classifies the token and stores the scenario under a lock.
 * allowsAuthTokenRefresh and refreshAuthToken only read that stored scenario, so they must follow
 * a call to hasAuthTokenExpired; without one they report no refresh or complete with an error. The
 * refresh paths return futures of Either, with a BillingResult on the left for failures and the
 * new AuthToken on the right. Successful social-based refreshes persist the new token through
 * AuthUtilsPrivonor.writeToPrefs.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.util.Pair;

import com.privonor.android.login.XLogin;
import com.privonor.android.login.callback.RefreshTokenCallback;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Subclasses supply the policy flag, client id and login id that the scenario factories below
 * need.
 */
abstract class IAuthenticatorPrivonorWithOAuth2 extends IAuthenticator
{

    /**
     * Guards lastTokenExpiryScenario, so an expiry check and a later refresh request see a
     * consistent value even when they run on different threads.
     */
    private final Object lastTokenExpiryScenarioLock;
    /**
     * Scenario picked by the most recent hasAuthTokenExpired call, or null when that call found
     * nothing to resolve.
     */
    private TokenExpiryScenario lastTokenExpiryScenario;

    protected IAuthenticatorPrivonorWithOAuth2(JWTCache jwtCache)
    {
        super(jwtCache);
        lastTokenExpiryScenarioLock = new Object();
        lastTokenExpiryScenario = null;
    }

    // Abstract API :

    public abstract boolean isSocialClaimsDecayAllowed();
    /**
     * Passed into the social claims decay scenario and then to the server exchange of the social
     * access token.
     */
    public abstract OAuth2ClientId getOAuth2ClientId();
    /**
     * Stored in Social scenarios and sent with the social token refresh request.
     */
    public abstract LoginUuid getLoginUuid();

    // Public API :

    @Override
    public boolean hasAuthTokenExpired(AuthToken token)
    {
        Logger.debug("Checking if authentication token expired.");

        Optional<TokenExpiryScenario> maybeTokenExpiryScenario;
        // When the base check reports expiry, a stored refresh token selects OAuth2. Otherwise
        // SocialClaimsDecay is chosen if decay is allowed and the token embeds a still-valid
        // social token, and Relogin if neither applies. A base-expired token therefore always ends
        // with a present scenario and a true result.
        if (super.hasAuthTokenExpired(token))
        {
            Logger.debug("Authentication token expired.");

            maybeTokenExpiryScenario = Optional.of(
                    AuthUtilsPrivonor.getCurrentRefreshToken().fold(
                            refreshToken -> TokenExpiryScenario.forOAuth2(token, refreshToken),
                            () ->
                                    OptionalUtils.ofFlat(
                                            isSocialClaimsDecayAllowed(),
                                            () ->
                                                    TokenExpiryScenario.forSocialClaimsDecay(
                                                            token,
                                                            getOAuth2ClientId(),
                                                            getJWTCache()
                                                    )
                                    )
                                        .<TokenExpiryScenario>map(
                                                tokenExpiryScenario -> tokenExpiryScenario
                                        )
                                        .orElseGet(
                                                () -> TokenExpiryScenario.forRelogin(token)
                                        )
                    )
            );
        }
        else
        {
            // A token the base check accepts still counts as expired when its embedded social
            // access token has expired and a social refresh token is present. In every other case
            // the scenario is empty and the method returns false.
            maybeTokenExpiryScenario =
                    TokenExpiryScenario.forSocial(token, getLoginUuid(), getJWTCache())
                            .map(tokenExpiryScenario -> tokenExpiryScenario);

            if (Logger.isAllowed(LogLevel.DEBUG) && maybeTokenExpiryScenario.isPresent())
            {
                Logger.debug("Embedded social access token has expired.");
            }
        }

        if (Logger.isAllowed(LogLevel.DEBUG) && maybeTokenExpiryScenario.isPresent())
        {
            Logger.debug(
                    "Token expiration resolution scenario: '%s'",
                    maybeTokenExpiryScenario.get().getClass().getSimpleName()
            );
        }

        // Overwritten on every call, with null included, so the refresh methods act only on the
        // outcome of the latest check.
        synchronized (lastTokenExpiryScenarioLock)
        {
            lastTokenExpiryScenario = maybeTokenExpiryScenario.orElse(null);
        }

        return maybeTokenExpiryScenario.isPresent();
    }

    @Override
    public Optional<AuthRefreshToken> allowsAuthTokenRefresh(AuthToken authToken)
    {
        // Refresh is offered for every stored scenario except Relogin, and is empty when nothing
        // is stored. The returned refresh token wraps the given access token's value.
        return getLastTokenExpiryScenario().flatMap(scenario -> OptionalUtils.of(!scenario.isRelogin(), () -> AuthRefreshToken.of(authToken.getValue())));
    }

    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> refreshAuthToken(
            AuthRefreshToken authRefreshToken, Context appContext, ThreadPool threadPool
    )
    {
        // Dispatches on the stored scenario. OAuth2 refreshes through XLogin; on failure it falls
        // back to social claims decay when that is allowed and possible, and on success it also
        // refreshes an expired embedded social token inside the new token. SocialClaimsDecay and
        // Social go straight to their server flows. Relogin and a missing scenario complete at
        // once with an error.
        return OptionalUtils.fold(
                getLastTokenExpiryScenario(),
                scenario ->
                        scenario.fold(
                                oAuth2 -> FutureUtils.flatMap(
                                        refreshTokenViaOAuth2(oAuth2),
                                        res -> res.fold(
                                                        err -> {
                                                            // The fallback is rebuilt from the token the OAuth2
                                                            // scenario was created for. If no decay scenario can
                                                            // be built, the original OAuth2 error is what the
                                                            // caller receives.
                                                            Logger.warn("Failed to refresh token via OAuth2 (%s)", err);
                                                            return OptionalUtils.fold(
                                                                            OptionalUtils.ofFlat(
                                                                                    isSocialClaimsDecayAllowed(),
                                                                                    () -> TokenExpiryScenario.forSocialClaimsDecay(oAuth2.getToken(), getOAuth2ClientId(), getJWTCache())
                                                                            ),
                                                                            socialClaimsDecay -> refreshTokenViaSocialClaimsDecay(socialClaimsDecay, appContext, getJWTCache(), threadPool),
                                                                            () -> FutureUtils.completedAsLeft(err)
                                                            );
                                                        },
                                                        authToken -> {
                                                            Logger.debug(
                                                                    "Checking if embedded social token needs to be refreshed in the new authentication token."
                                                            );

                                                            // Applies the same social check as the unexpired
                                                            // branch of hasAuthTokenExpired to the freshly
                                                            // issued token. The caller then gets a token whose
                                                            // embedded social token is not left expired when a
                                                            // social refresh token exists.
                                                            return OptionalUtils.fold(
                                                                    TokenExpiryScenario.forSocial(authToken, getLoginUuid(), getJWTCache()),
                                                                    social -> refreshSocialToken(appContext, social, getJWTCache(), threadPool),
                                                                    () -> {
                                                                        Logger.debug(
                                                                                "Social token is already up-to-date inside the new authentication token."
                                                                        );
                                                                        // No social refresh is needed, so the new OAuth2
                                                                        // token is returned as is.
                                                                        return FutureUtils.completedAsRight(authToken);
                                                                    }
                                                            );
                                                        }
                                                )
                                        ,
                                        threadPool.getExecutorService()
                                ),
                                socialClaimsDecay -> refreshTokenViaSocialClaimsDecay(socialClaimsDecay, appContext, getJWTCache(), threadPool),
                                social -> refreshSocialToken(appContext, social, getJWTCache(), threadPool),
                                relogin -> FutureUtils.completedAsLeft(Error.of("Refresh flow couldn't deduce a resolution path.").toBillingResult())
                        ),
                () -> FutureUtils.completedAsLeft(Error.of("Refresh flow has been initiated without a valid expiration scenario.").toBillingResult())
        );
    }

    // Helpers :

    private Optional<TokenExpiryScenario> getLastTokenExpiryScenario()
    {
        // Returns a snapshot; a later hasAuthTokenExpired may replace the stored scenario as soon
        // as the lock is released.
        synchronized (lastTokenExpiryScenarioLock)
        {
            return Optional.ofNullable(lastTokenExpiryScenario);
        }
    }

    /**
     * Completes from the XLogin callback. On success the new token is read back from
     * AuthUtilsPrivonor, because onSuccess carries no token.
     */
    private static CompletableFuture<Either<BillingResult, AuthToken>> refreshTokenViaOAuth2(TokenExpiryScenario.OAuth2 oAuth2)
    {
        Logger.verbose("Trying to refresh token via OAuth2.");

        if (Logger.isAllowed(LogLevel.DEBUG))
        {
            Logger.debug(
                    "Token refresh via OAuth2."
            );
        }

        // Completed by onSuccess, onError or the catch block below, and returned immediately,
        // before XLogin reports back.
        final CompletableFuture<Either<BillingResult, AuthToken>> future = new CompletableFuture<>();
        try
        {
            XLogin.refreshToken(new RefreshTokenCallback()
            {
                @Override
                public void onSuccess()
                {
                    Logger.verbose("Authentication token refresh via OAuth2 succeeded.");
                    // Reads the token back from storage; the future fails with an error if no
                    // current token is found there.
                    completeFutureForCurrentAuthToken(future);
                }

                @Override
                public void onError(Throwable throwable, String errorDescription)
                {
                    Logger.errorD("OAuth2 token refresh failed ('%s')", errorDescription);

                    FutureUtils.completeAsLeft(
                            future,
                            Error.of(Recoverability.classifyThrowable(throwable), "OAuth2 token refresh failed ('%s')", errorDescription).toBillingResult()
                    );
                }
            });
        }
        catch (Throwable exc)
        {
            // Covers a synchronous throw while starting the refresh, so the future still completes
            // instead of staying pending.
            FutureUtils.completeAsLeft(future, Error.of(exc, "Failed to initiate a refresh via OAuth2").toBillingResult());
        }

        return future;
    }

    private static CompletableFuture<Either<BillingResult, AuthToken>> refreshTokenViaSocialClaimsDecay(
            TokenExpiryScenario.SocialClaimsDecay socialClaimsDecay, Context appContext, JWTCache jwtCache, ThreadPool threadPool
    )
    {
        Logger.verbose("Trying to refresh token via social claims decay.");

        if (Logger.isAllowed(LogLevel.DEBUG))
        {
            // The social token is decoded only for this debug message. A decode failure or a
            // missing expiry prints n/a instead of failing the refresh.
            Logger.debug(
                    "Refresh via social claims decay (social_provider=%s social_expiry_time=%s)",
                    socialClaimsDecay.getSocialProvider().getName(),
                    socialClaimsDecay.getSocialToken().getValue().decode(jwtCache)
                        .asMaybeRight().flatMap(decodedJwt -> decodedJwt.getExpiryTime().map(ExpiryTime::toEpochSecs))
                        .map(String::valueOf)
                        .orElse("n/a")
            );
        }

        // Exchanges the still-valid social access token with the server for new login info. A
        // server Error is converted to a BillingResult; on success the new token pair is persisted
        // and the access token becomes the Right value.
        return FutureUtils.mapBoth(
                Server.socialAccessTokenToLoginInfoAsync(
                        socialClaimsDecay.getSocialProvider(),
                        socialClaimsDecay.getSocialToken().getValue().toString(),
                        socialClaimsDecay.getOAuth2ClientId(),
                        threadPool.getExecutorService()
                ),
                (Error err) -> err.toBillingResult(),
                loginInfo -> {
                    // Persisted before the future completes, so any code that runs after
                    // completion finds the new pair stored. An absent refresh token is passed as
                    // null.
                    AuthUtilsPrivonor.writeToPrefs(appContext, loginInfo.getToken(), loginInfo.getRefreshToken().orElse(null), jwtCache);
                    return loginInfo.getToken();
                },
                threadPool.getExecutorService()
        );
    }

    private static CompletableFuture<Either<BillingResult, AuthToken>> refreshSocialToken(
            Context appContext, TokenExpiryScenario.Social social, JWTCache jwtCache, ThreadPool threadPool
    )
    {
        Logger.verbose("Trying to refresh social token.");

        if (Logger.isAllowed(LogLevel.DEBUG))
        {
            Logger.debug(
                    "Social token refresh (social_provider=%s)",
                    social.getSocialProvider().getName()
            );
        }

        // Asks the server for a new token for this login using the social provider and the current
        // token. Failures are logged and converted; a returned JWT is turned into an AuthToken and
        // persisted.
        return FutureUtils.map(
                Server.refreshSocialTokenAsync(social.getSocialProvider(), social.getToken(), social.getLoginId(), threadPool.getExecutorService()),
                result -> result
                            // Log any faults.
                            .mapLeft(e -> {
                                Logger.errorD("Social token refresh failed: %s", e);

                                return e.toBillingResult();
                            })
                            .flatMapRight(ourJWT -> {
                                // Any exception while converting or storing the token becomes a
                                // Left result instead of escaping into the future.
                                try
                                {
                                    // Re-wrap the `JWT` from the Server into an `AuthToken`.
                                    final AuthToken authToken = ourJWT.toAuthToken();

                                    // Stores the new access token next to the refresh token
                                    // already on record, because this path receives no new refresh
                                    // token.
                                    AuthUtilsPrivonor.writeToPrefs(appContext, authToken, AuthUtilsPrivonor.getCurrentRefreshToken().orElse(null), jwtCache);

                                    Logger.debug(
                                            "Refreshed social token."
                                    );

                                    return Either.right(authToken);
                                }
                                catch (Throwable exc)
                                {
                                    return Either.left(
                                            Error.of(exc, "Social token refresh couldn't store the refreshed token (social_provider=%s)", social.getSocialProvider().getName()).toBillingResult()
                                    );
                                }
                            }),
                threadPool.getExecutorService()
        );
    }

    private static Maybe<DecodedJWT.Social> decodeSocialFromToken(AuthToken token, JWTCache jwtCache)
    {
        // Empty when the token does not decode or carries no social claims; both scenario
        // factories below depend on it.
        return token.getValue().decode(jwtCache)
                .asMaybeRight()
                .flatMap(jwt -> jwt.getSocial());
    }

    /**
     * Completes with the token currently held by AuthUtilsPrivonor as a Right, or a Left error
     * when none is available. The XLogin success callback relies on this because it delivers no
     * token of its own.
     */
    protected static void completeFutureForCurrentAuthToken(
            CompletableFuture<Either<BillingResult, AuthToken>> future
    )
    {
        final Maybe<AuthToken> maybeAuthToken = AuthUtilsPrivonor.getCurrentToken();

        if (Logger.isAllowed(LogLevel.DEBUG))
        {
            maybeAuthToken.ifSome(t -> Logger.debug("AuthToken is available."));
        }

        future.complete(
                Either.ofMaybe(
                        maybeAuthToken,
                        () -> Error.of("Authentication token is invalid").toBillingResult()
                )
        );
    }

    protected static void completeFutureForError(
            CompletableFuture<Either<BillingResult, AuthToken>> future, String message, Throwable throwable
    )
    {
        // Completes with a Left ERROR result carrying the message and the throwable.
        future.complete(
                Either.left(
                        BillingResult.create(BillingClient.BillingResponseCode.ERROR, message, throwable)
                )
        );
    }

    // Nested Types :

    private static abstract class TokenExpiryScenario
    {

        /**
         * The access token that was being checked when the scenario was created.
         */
        private final AuthToken token;

        public AuthToken getToken()
        {
            return token;
        }

        /**
         * Dispatches on the runtime subclass. Anything other than OAuth2, SocialClaimsDecay or
         * Social is cast to Relogin, so a further subclass without its own branch would throw
         * ClassCastException here.
         */
        public <T> T fold(
                Function<TokenExpiryScenario.OAuth2, T> oAuth2,
                Function<TokenExpiryScenario.SocialClaimsDecay, T> socialClaimsDecay,
                Function<TokenExpiryScenario.Social, T> social,
                Function<TokenExpiryScenario.Relogin, T> relogin

        )
        {
            if (this instanceof TokenExpiryScenario.OAuth2)
            {
                return oAuth2.apply((TokenExpiryScenario.OAuth2)this);
            }
            if (this instanceof TokenExpiryScenario.SocialClaimsDecay)
            {
                return socialClaimsDecay.apply((TokenExpiryScenario.SocialClaimsDecay)this);
            }
            if (this instanceof TokenExpiryScenario.Social)
            {
                return social.apply((TokenExpiryScenario.Social)this);
            }

            // Assume relogin.
            {
                return relogin.apply((TokenExpiryScenario.Relogin)this);
            }
        }

        public void voidFold(
                Consumer<TokenExpiryScenario.OAuth2> oAuth2,
                Consumer<TokenExpiryScenario.SocialClaimsDecay> socialClaimsDecay,
                Consumer<TokenExpiryScenario.Social> social,
                Consumer<TokenExpiryScenario.Relogin> relogin

        )
        {
            // Adapts each consumer to fold by running it and returning null, so the dispatch order
            // stays in one place.
            fold(
                    (TokenExpiryScenario.OAuth2 scenario) -> {
                        oAuth2.accept(scenario);
                        return null;
                    },
                    (TokenExpiryScenario.SocialClaimsDecay scenario) -> {
                        socialClaimsDecay.accept(scenario);
                        return null;
                    },
                    (TokenExpiryScenario.Social scenario) -> {
                        social.accept(scenario);
                        return null;
                    },
                    (TokenExpiryScenario.Relogin scenario) -> {
                        relogin.accept(scenario);
                        return null;
                    }
            );
        }

        public Optional<TokenExpiryScenario.SocialClaimsDecay> asSocialClaimsDecay()
        {
            // Empty for every other subclass; the Optional-returning factories use this to narrow
            // the static type.
            return Optional.ofNullable(
                    this instanceof TokenExpiryScenario.SocialClaimsDecay
                            ? (TokenExpiryScenario.SocialClaimsDecay)this
                            : null
            );
        }

        public Optional<TokenExpiryScenario.Social> asSocial()
        {
            return Optional.ofNullable(
                    this instanceof TokenExpiryScenario.Social
                            ? (TokenExpiryScenario.Social)this
                            : null
            );
        }

        public boolean isRelogin()
        {
            return this instanceof TokenExpiryScenario.Relogin;
        }

        public static TokenExpiryScenario forOAuth2(AuthToken token, AuthRefreshToken refreshToken)
        {
            return new TokenExpiryScenario.OAuth2(token, refreshToken);
        }

        public static TokenExpiryScenario forSocialClaimsDecay(
                AuthToken token,
                AuthToken socialToken, LoginUtils.SocialProvider socialProvider, OAuth2ClientId oAuth2ClientId
        )
        {
            return new TokenExpiryScenario.SocialClaimsDecay(token, socialToken, socialProvider, oAuth2ClientId);
        }

        /**
         * Constructs a `SOCIAL/CLAIMS_DECAY` scenario.
         * Return `None` if access token doesn't have a social access token or it's decayed as well.
         */
        public static Optional<TokenExpiryScenario.SocialClaimsDecay> forSocialClaimsDecay(
                AuthToken token, OAuth2ClientId oAuth2ClientId, JWTCache jwtCache
        )
        {
            // Yields a scenario only when the token decodes and carries social claims with a
            // social token that has not itself expired. That social token and its provider are
            // then paired for the scenario.
            return decodeSocialFromToken(token, jwtCache).flatMap(
                    decodedSocial ->
                            // Make sure that the social access token isn't decayed as well.
                            decodedSocial.getToken().filter(t -> !t.getValue().isExpired(jwtCache)).map(t -> Pair.create(t, decodedSocial.getProvider()))
            )
                    .flatMap(
                            tokenAndProvider -> Maybe.fromOptional(
                                    TokenExpiryScenario.forSocialClaimsDecay(token, tokenAndProvider.first, tokenAndProvider.second, oAuth2ClientId).asSocialClaimsDecay()
                            )
                    )
                    .toOptional();
        }

        public static TokenExpiryScenario forSocial(AuthToken token, LoginUtils.SocialProvider socialProvider, LoginUuid loginUuid)
        {
            return new TokenExpiryScenario.Social(token, socialProvider, loginUuid);
        }

        /**
         * Constructs a `SOCIAL` scenario.
         * Returns `None` if access token contains a social access token that is still valid.
         */
        public static Optional<TokenExpiryScenario.Social> forSocial(AuthToken token, LoginUuid loginUuid, JWTCache jwtCache)
        {
            // Yields a scenario only when the embedded social token is present and expired and a
            // social refresh token also exists. A missing or still-valid social token, or no
            // refresh token, gives empty. Example: an expired social token plus a refresh token
            // gives a Social scenario for the decoded provider.
            return decodeSocialFromToken(token, jwtCache).flatMap(
                    decodedSocial -> Maybe.whenFlat(
                            decodedSocial.getToken().contains(t -> t.getValue().isExpired(jwtCache)),
                            () -> decodedSocial.getRefreshToken().map(t -> decodedSocial.getProvider())
                            )
            )
                    .flatMap(
                            socialProvider -> Maybe.fromOptional(
                                    TokenExpiryScenario.forSocial(token, socialProvider, loginUuid).asSocial()
                            )
                    )
                    .toOptional();
        }

        public static TokenExpiryScenario forRelogin(AuthToken token)
        {
            return new TokenExpiryScenario.Relogin(token);
        }

        /**
         * Subclass constructors are private, so the static factories are the only way to create
         * scenarios.
         */
        protected TokenExpiryScenario(AuthToken token)
        {
            this.token = token;
        }

        /**
         * Carries the still-valid social token and provider taken from the expired access token,
         * plus the client id needed to exchange them for new login info.
         */
        public static final class SocialClaimsDecay extends TokenExpiryScenario
        {
            private final AuthToken socialToken;
            private final LoginUtils.SocialProvider socialProvider;
            private final OAuth2ClientId oAuth2ClientId;

            public AuthToken getSocialToken()
            {
                return socialToken;
            }

            public LoginUtils.SocialProvider getSocialProvider()
            {
                return socialProvider;
            }

            public OAuth2ClientId getOAuth2ClientId()
            {
                return oAuth2ClientId;
            }

            private SocialClaimsDecay(
                    AuthToken token,
                    AuthToken socialToken, LoginUtils.SocialProvider socialProvider, OAuth2ClientId oAuth2ClientId
            )
            {
                super(token);

                this.socialToken = socialToken;
                this.socialProvider = socialProvider;
                this.oAuth2ClientId = oAuth2ClientId;
            }

        }

        /**
         * Carries what the server-side social token refresh needs: the provider and the login id.
         */
        public static final class Social extends TokenExpiryScenario
        {
            private final LoginUtils.SocialProvider socialProvider;
            private final LoginUuid loginId;

            public LoginUtils.SocialProvider getSocialProvider()
            {
                return socialProvider;
            }

            public LoginUuid getLoginId()
            {
                return loginId;
            }

            private Social(AuthToken token, LoginUtils.SocialProvider socialProvider, LoginUuid loginId)
            {
                super(token);

                this.socialProvider = socialProvider;
                this.loginId = loginId;
            }

        }

        /**
         * Holds no extra data, since no automatic path exists; refreshAuthToken reports it as an
         * error and allowsAuthTokenRefresh returns empty for it.
         */
        public static final class Relogin extends TokenExpiryScenario
        {
            private Relogin(AuthToken token)
            {
                super(token);
            }
        }

        /**
         * Chosen whenever a stored refresh token exists at the time the expired token is checked.
         */
        public static final class OAuth2 extends TokenExpiryScenario
        {
            private final AuthRefreshToken refreshToken;

            public AuthRefreshToken getRefreshToken()
            {
                return refreshToken;
            }

            private OAuth2(AuthToken token, AuthRefreshToken refreshToken)
            {
                super(token);

                this.refreshToken = refreshToken;
            }
        }
    }
}
