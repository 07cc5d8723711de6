package com.privonor.android.mobile;

import android.content.Context;

import com.privonor.android.login.XLogin;

import java.util.concurrent.CompletableFuture;

/**
 * Authenticates with the token the Login SDK holds for the configured Login project and OAuth2
 * client. The user logs in beforehand through {@link LoginPrivonorWidget}; without a stored token,
 * authentication fails.
 */
final class AuthenticatorPrivonorWithOAuth2 extends IAuthenticatorPrivonorWithOAuth2
{
    private final LoginUuid loginUuid;
    private final OAuth2ClientId oAuth2ClientId;

    AuthenticatorPrivonorWithOAuth2(JWTCache jwtCache, LoginUuid loginUuid, OAuth2ClientId oAuth2ClientId)
    {
        super(jwtCache);

        this.loginUuid = loginUuid;
        this.oAuth2ClientId = oAuth2ClientId;
    }

    /**
     * The OAuth2 client ID is always configured here, so an expired token's still-valid social
     * token can be traded for new login info.
     */
    @Override
    public boolean isSocialClaimsDecayAllowed()
    {
        return true;
    }

    @Override
    public OAuth2ClientId getOAuth2ClientId()
    {
        return oAuth2ClientId;
    }

    @Override
    public LoginUuid getLoginUuid()
    {
        return loginUuid;
    }

    /**
     * Initialises the Login SDK with this project's config and reads its current token. Like the
     * login widget, the XLogin calls run on the main thread.
     */
    @Override
    public CompletableFuture<Either<BillingResult, AuthToken>> acquireAuthToken(Context context, ThreadPool threadPool)
    {
        final CompletableFuture<Either<BillingResult, AuthToken>> future = new CompletableFuture<>();
        try
        {
            MainThreadScheduler.schedule(() -> {
                try
                {
                    XLogin.init(context, AuthUtilsPrivonor.buildLoginConfig(loginUuid, oAuth2ClientId));
                    completeFutureForCurrentAuthToken(future);
                }
                catch (Throwable exc)
                {
                    completeFutureForError(future, "Failed to read the authentication token from the Login SDK", exc);
                }
            });
        }
        catch (Throwable exc)
        {
            completeFutureForError(future, "Failed to schedule reading the authentication token from the Login SDK", exc);
        }

        return future;
    }
}
